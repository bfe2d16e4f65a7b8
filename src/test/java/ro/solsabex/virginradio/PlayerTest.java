package ro.solsabex.virginradio;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.ResultReceiver;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import ro.solsabex.virginradio.activity.MainActivity;
import ro.solsabex.virginradio.fragment.PlayerLiveFragment;
import ro.solsabex.virginradio.model.PlayerData;
import ro.solsabex.virginradio.model.PodcastGroup;
import ro.solsabex.virginradio.model.PodcastItem;
import ro.solsabex.virginradio.player.PlayerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

@Config(shadows = {PlayerTest.SystemSession.class, PlayerTest.SystemController.class, PlayerTest.SystemControls.class})
public class PlayerTest extends AppHarness {

    private PlayerService mService;
    private MainActivity mMain;

    @Before
    public void start() {
        SystemSession.SESSIONS.clear();
        SystemSession.STATES.clear();
        mService = bindPlayerService();
        mMain = Robolectric.buildActivity(MainActivity.class, splashToMain(null)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamPlaysAndPausesFromTheSmallPlayerAndFromTheNotification() throws Exception {
        PlayerData loaded = AppState.instance().getPlayerData();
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

        mMain.findViewById(R.id.btnSmallPlay).performClick();
        await(() -> playing(false));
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
        await(() -> notification() == null && text(mMain, R.id.lblSmallPlay).equals(mMain.getString(R.string.lbl_play)));

        Fragment player = content();
        PodcastGroup[] groups = AppState.instance().getPodcastGroups();
        assertEquals(groups[groups.length - 1].podcasts[0].name, text(player.getView(), R.id.textPlayerHeadline));
        player.getView().findViewById(R.id.cbBrowse).performClick();
        RecyclerView list = (RecyclerView) player.getChildFragmentManager().findFragmentById(R.id.playerFragmentPodcasts).getView();
        RecyclerView[] podcasts = new RecyclerView[1];
        await(() -> list.findViewHolderForAdapterPosition(0) != null
                && (podcasts[0] = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recyclerArtists)).getChildCount() > 0);
        PodcastItem chosen = groups[0].podcasts[0];
        assertEquals(chosen.name, text(podcasts[0].getChildAt(0), R.id.textTitle));

        SystemSession.STATES.clear();
        podcasts[0].getChildAt(0).performClick();
        // Robolectric's audio output takes the whole podcast at once, so the session's states are watched, not the button
        await(() -> SystemSession.STATES.contains(PlaybackState.STATE_PLAYING));
        assertEquals(chosen.name, text(mMain, R.id.textSmallTrack));
        assertEquals(mMain.getString(R.string.title_player_podcast), text(mMain, R.id.textSmallTitle));
        assertEquals(chosen.name, text(player.getView(), R.id.textPlayerHeadline));
        assertFalse(((CompoundButton) mMain.findViewById(R.id.switchPodcast)).isChecked());
    }

    /** The small player's button and the notification's first action both show pause while playing or buffering. */
    private boolean playing(boolean playing) {
        Notification notification = notification();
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
        return all.isEmpty() ? null : all.get(0);
    }

    /** Android's part: the action's PendingIntent starts PlayerService with its intent. */
    private void deliver(Notification.Action action) throws PendingIntent.CanceledException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.clearStartedServices();
        action.actionIntent.send();
        mService.onStartCommand(app.getNextStartedService(), 0, 1);
    }

    private static String text(Object parent, int id) {
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** Waits while the clock moves on, which ExoPlayer's playback thread needs. */
    private static void await(BooleanSupplier condition) {
        waitFor(() -> {
            if (condition.getAsBoolean()) {
                return true;
            }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /**
     * Android's media session service, which Robolectric leaves out (its TransportControls only record the calls):
     * hands a controller's commands to its session, and the session's state and metadata to the session's controllers.
     */
    @Implements(MediaSession.class)
    public static class SystemSession {
        static final Map<MediaSession.Token, SystemSession> SESSIONS = new HashMap<>();
        static final List<Integer> STATES = new ArrayList<>();
        final List<SystemController> mControllers = new ArrayList<>();
        @RealObject MediaSession mReal;
        PlaybackState mState;
        MediaMetadata mMetadata;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            SESSIONS.put(mReal.getSessionToken(), this);
            reflector(SessionReflector.class, mReal).setCallback(callback, handler);
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            mState = state;
            STATES.add(state.getState());
            for (SystemController controller : mControllers) {
                controller.post(callback -> callback.onPlaybackStateChanged(state));
            }
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            mMetadata = metadata;
            for (SystemController controller : mControllers) {
                controller.post(callback -> callback.onMetadataChanged(metadata));
            }
        }

        void dispatch(String method, ClassParameter<?>... args) {
            ClassParameter<?>[] all = new ClassParameter<?>[args.length + 1];
            all[0] = ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
                new MediaSessionManager.RemoteUserInfo(RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), Process.myUid()));
            System.arraycopy(args, 0, all, 1, args.length);
            ReflectionHelpers.callInstanceMethod(MediaSession.class, mReal, method, all);
        }

        static SystemSession of(MediaController controller) {
            return SESSIONS.get(controller.getSessionToken());
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);
    }

    @Implements(MediaController.class)
    public static class SystemController {
        @RealObject MediaController mReal;
        final Map<MediaController.Callback, Handler> mCallbacks = new LinkedHashMap<>();

        @Implementation
        protected void registerCallback(MediaController.Callback callback, Handler handler) {
            if (mCallbacks.isEmpty()) {
                SystemSession.of(mReal).mControllers.add(this);
            }
            mCallbacks.put(callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }

        @Implementation
        protected void unregisterCallback(MediaController.Callback callback) {
            mCallbacks.remove(callback);
        }

        @Implementation
        protected PlaybackState getPlaybackState() {
            return SystemSession.of(mReal).mState;
        }

        @Implementation
        protected MediaMetadata getMetadata() {
            return SystemSession.of(mReal).mMetadata;
        }

        @Implementation
        protected void sendCommand(String command, Bundle args, ResultReceiver cb) {
            SystemSession.of(mReal).dispatch("dispatchCommand", ClassParameter.from(String.class, command),
                ClassParameter.from(Bundle.class, args), ClassParameter.from(ResultReceiver.class, cb));
        }

        void post(Consumer<MediaController.Callback> call) {
            for (Map.Entry<MediaController.Callback, Handler> e : new ArrayList<>(mCallbacks.entrySet())) {
                e.getValue().post(() -> call.accept(e.getKey()));
            }
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class SystemControls {
        @RealObject MediaController.TransportControls mReal;

        private SystemSession session() {
            return SystemSession.of(ReflectionHelpers.getField(mReal, "this$0"));
        }

        @Implementation
        protected void play() {
            session().dispatch("dispatchPlay");
        }

        @Implementation
        protected void pause() {
            session().dispatch("dispatchPause");
        }

        @Implementation
        protected void stop() {
            session().dispatch("dispatchStop");
        }

        @Implementation
        protected void playFromUri(Uri uri, Bundle extras) {
            session().dispatch("dispatchPlayFromUri", ClassParameter.from(Uri.class, uri), ClassParameter.from(Bundle.class, extras));
        }
    }
}
