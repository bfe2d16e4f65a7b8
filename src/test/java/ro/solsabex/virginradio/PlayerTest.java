/*
 * Drives playback through MainActivity and a bound PlayerService, with MediaSessionService's
 * shadows linking the service's media session to its controllers. The tests start the live stream
 * from the small player and check the now-playing data in the small player, the notification and
 * the live page. They also toggle playback from the notification, switch to podcasts, play one
 * from the browse list, and react to audio-focus loss and to becoming noisy. Robolectric only
 * records started services, so their intents are handed to onStartCommand by hand, and await polls
 * because the changes arrive through posted callbacks.
 */
package ro.solsabex.virginradio;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

import ro.solsabex.virginradio.activity.MainActivity;
import ro.solsabex.virginradio.fragment.PlayerLiveFragment;
import ro.solsabex.virginradio.model.PlayerData;
import ro.solsabex.virginradio.model.PodcastGroup;
import ro.solsabex.virginradio.model.PodcastItem;
import ro.solsabex.virginradio.player.PlayerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The session, controller and transport shadows apply only to this class.
 */
@Config(shadows = {MediaSessionService.SystemSession.class, MediaSessionService.SystemController.class,
    MediaSessionService.SystemControls.class})
public class PlayerTest extends AppHarness {

    private PlayerService mService;
    private MainActivity mMain;

    @Before
    public void start() {
        // Static state would otherwise carry sessions and states over from earlier tests.
        MediaSessionService.SystemSession.SESSIONS.clear();
        MediaSessionService.SystemSession.STATES.clear();
        mService = bindPlayerService();
        mMain = Robolectric.buildActivity(MainActivity.class, splashToMain(null)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamPlaysAndPausesFromTheSmallPlayerAndFromTheNotification() throws Exception {
        PlayerData loaded = AppState.instance().getPlayerData();
        // SERVER moves on before play, so the first now-playing answer differs from the loaded
        // track.
        SERVER.nextSong();
        mMain.findViewById(R.id.btnSmallPlay).performClick();
        await(() -> playing(true));
        assertEquals(loaded.schedule, text(mMain, R.id.textSmallTime));

        // the service's now-playing request (CurrentSongTask) answers the next song: its broadcast reaches the small
        // player and the notification through the session, and the live page through PlayerFragment
        await(() -> !text(mMain, R.id.textSmallTrack).isEmpty() && !text(mMain, R.id.textSmallTrack).equals(loaded.track));
        String track = text(mMain, R.id.textSmallTrack);
        assertEquals(track, notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(track, ((PlayerLiveFragment) content()).getData().track);

        // A second click on the same button pauses playback.
        mMain.findViewById(R.id.btnSmallPlay).performClick();
        await(() -> playing(false));
        // The first action toggles between play and pause, and the second stops: the notification
        // goes away and the track text is cleared.
        deliver(notification().actions[0]);
        await(() -> playing(true));
        deliver(notification().actions[0]);
        await(() -> playing(false));
        deliver(notification().actions[1]);
        await(() -> notification() == null && text(mMain, R.id.textSmallTrack).isEmpty());
        assertEquals(mMain.getString(R.string.lbl_play), text(mMain, R.id.lblSmallPlay));
    }

    @Test
    public void theSwitchStopsTheLiveStreamAndAPodcastFromTheListPlays() {
        mMain.findViewById(R.id.btnSmallPlay).performClick();
        await(() -> playing(true));
        mMain.findViewById(R.id.switchPodcast).performClick();
        // Switching to podcasts stops the live stream: the notification is removed and the button
        // shows play again.
        await(() -> notification() == null && text(mMain, R.id.lblSmallPlay).equals(mMain.getString(R.string.lbl_play)));

        Fragment player = content();
        PodcastGroup[] groups = AppState.instance().getPodcastGroups();
        // Before browsing, the headline shows the first podcast of the last group.
        assertEquals(groups[groups.length - 1].podcasts[0].name, text(player.getView(), R.id.textPlayerHeadline));
        player.getView().findViewById(R.id.cbBrowse).performClick();
        RecyclerView list = (RecyclerView) player.getChildFragmentManager().findFragmentById(R.id.playerFragmentPodcasts).getView();
        RecyclerView[] podcasts = new RecyclerView[1];
        // The test waits until row 0 is bound and its nested list has children. The assignment
        // inside the condition keeps that nested list, and an array is used because the lambda
        // can't assign a local.
        await(() -> list.findViewHolderForAdapterPosition(0) != null
                && (podcasts[0] = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recyclerArtists)).getChildCount() > 0);
        PodcastItem chosen = groups[0].podcasts[0];
        assertEquals(chosen.name, text(podcasts[0].getChildAt(0), R.id.textTitle));

        // Cleared, so that only the states caused by this click are checked.
        MediaSessionService.SystemSession.STATES.clear();
        podcasts[0].getChildAt(0).performClick();
        // Robolectric's audio output takes the whole podcast at once, so the session's states are watched, not the button
        await(() -> MediaSessionService.SystemSession.STATES.contains(PlaybackState.STATE_PLAYING));
        assertEquals(chosen.name, text(mMain, R.id.textSmallTrack));
        assertEquals(mMain.getString(R.string.title_player_podcast), text(mMain, R.id.textSmallTitle));
        assertEquals(chosen.name, text(player.getView(), R.id.textPlayerHeadline));
        // Playing a podcast from the list leaves the podcast switch unchecked.
        assertFalse(((CompoundButton) mMain.findViewById(R.id.switchPodcast)).isChecked());
    }

    @Test
    public void aCallPausesTheLiveStreamWhichResumesAfterItAndUnpluggedHeadphonesStillPause() {
        mMain.findViewById(R.id.btnSmallPlay).performClick();
        await(() -> MediaSessionService.SystemSession.STATES.contains(PlaybackState.STATE_PLAYING));
        // The listener comes from the last audio-focus request the service made.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) mService.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss must pause playback, and the later gain must resume it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        await(() -> playing(false));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        await(() -> playing(true));

        // the headphones are unplugged until the stream is heard between Robolectric's short buffering pauses
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Cleared so that the next recorded service start is the one the noisy broadcast causes.
        app.clearStartedServices();
        Intent[] pause = new Intent[1];
        await(() -> {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            shadowOf(Looper.getMainLooper()).idle();
            // The app answers the broadcast by starting PlayerService, which Robolectric only
            // records. The loop ends once an intent is recorded, and that intent is passed to
            // onStartCommand.
            return (pause[0] = app.getNextStartedService()) != null;
        });
        mService.onStartCommand(pause[0], 0, 1);
        await(() -> playing(false));
    }

    /** The small player's button and the notification's first action both show pause while playing or buffering. */
    private boolean playing(boolean playing) {
        Notification notification = notification();
        // The button uses the lbl_ strings and the notification action the label_ strings. A
        // missing notification makes this false.
        return text(mMain, R.id.lblSmallPlay).equals(mMain.getString(playing ? R.string.lbl_pause : R.string.lbl_play))
                && notification != null
                && notification.actions[0].title.toString().equals(mMain.getString(playing ? R.string.label_pause : R.string.label_play));
    }

    private Fragment content() {
        return mMain.getSupportFragmentManager().findFragmentById(R.id.fragmentPlayer)
                .getChildFragmentManager().findFragmentById(R.id.playerContent);
    }

    private static Notification notification() {
        List<Notification> all = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Reads the first posted notification, or null when none is posted.
        return all.isEmpty() ? null : all.get(0);
    }

    /** Android's part: the action's PendingIntent starts PlayerService with its intent. */
    private void deliver(Notification.Action action) throws PendingIntent.CanceledException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.clearStartedServices();
        // Robolectric records the service start that the PendingIntent causes. The recorded intent
        // is passed to onStartCommand with flags 0 and startId 1.
        action.actionIntent.send();
        mService.onStartCommand(app.getNextStartedService(), 0, 1);
    }

    private static String text(Object parent, int id) {
        // The parent may be an Activity or a View, and the id must resolve to a TextView.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

}
