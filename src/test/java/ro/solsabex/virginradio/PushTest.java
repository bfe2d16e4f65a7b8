/*
 * Drives OneSignal push callbacks through AppState and checks where the app lands: a pushed
 * article, a pushed podcast, and a DJ's chat conversation. Each push is built as an OSNotification
 * or OSNotificationOpenResult whose additionalData is a JSON payload. An opened push, and a
 * received one while the app is in focus, is expected to start SplashActivity; that intent is
 * passed through splashToMain to MainActivity, either as its launch intent or as a new intent.
 * Every test binds the player service first, and chat pushes carry the message ids that SERVER
 * returns for DJ messages.
 */
package ro.solsabex.virginradio;

import android.content.Intent;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import ro.solsabex.virginradio.activity.MainActivity;
import ro.solsabex.virginradio.activity.SplashActivity;
import ro.solsabex.virginradio.fragment.ArticleDetailsFragment;
import ro.solsabex.virginradio.fragment.chat.ChatMessagesFragment;
import ro.solsabex.virginradio.model.notifications.ChatNotificationData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppHarness {

    /**
     * Opens an article push (type 200, id 102) before MainActivity exists, so the push arrives
     * with the launch intent. It then opens a podcast push (type 300, id 402) while the activity
     * runs. The Config installs MediaSessionService's System classes as shadows, so the session's
     * playback states can be read from SystemSession.STATES.
     */
    @Test
    @Config(shadows = {MediaSessionService.SystemSession.class, MediaSessionService.SystemController.class,
        MediaSessionService.SystemControls.class})
    public void articleAndPodcastPushesOpenTheirContent() throws JSONException {
        bindPlayerService();
        // The push is opened with no activity running; nextStarted pops the SplashActivity intent
        // it started, and that intent becomes MainActivity's launch intent.
        AppState.instance().notificationOpened(opened(new JSONObject().put("type", "200").put("id", "102")));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, splashToMain(nextStarted())).setup();
        // Idling 100 ms lets posted fragment transactions run before mainContainer is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Fragment article = main.get().getSupportFragmentManager().findFragmentById(R.id.mainContainer);
        assertTrue(article instanceof ArticleDetailsFragment);
        TextView headline = article.getView().findViewById(R.id.textHeadline);
        waitFor(() -> headline.getText().toString().equals("Virgin Radio Live: line-up-ul complet al concertului de vară"));

        // a second on, the player has started the live stream
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SwitchCompat live = main.get().findViewById(R.id.switchPodcast);
        assertTrue(live.isChecked());
        // Clearing the recorded states means the later STATE_PLAYING check can only be met by the
        // podcast, not by the live stream that is already playing.
        MediaSessionService.SystemSession.STATES.clear();
        open(main, new JSONObject().put("type", "300").put("id", "402"));
        // The live switch is expected to be off straight after the podcast push is opened, before
        // any further idling.
        assertFalse(live.isChecked());
        TextView podcast = main.get().findViewById(R.id.playerContent).findViewById(R.id.textPlayerHeadline);
        assertEquals("Morning Show – vineri", podcast.getText().toString());
        // The session must report STATE_PLAYING and the small track view must show the podcast
        // title, both in the same check.
        await(() -> MediaSessionService.SystemSession.STATES.contains(PlaybackState.STATE_PLAYING)
            && "Morning Show – vineri".equals(((TextView) main.get().findViewById(R.id.textSmallTrack)).getText().toString()));
    }

    @Test
    public void chatPushOpensTheConversationAndBringsItForward() throws JSONException {
        bindPlayerService();
        // No pushed intent here: the user is created first so chat can open, then back leaves the
        // chat, so the opened push has to bring the conversation back itself.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, splashToMain(null)).setup();
        ChatTest.createUser(main.get(), "Ion");
        main.get().onBackPressed();
        String first = SERVER.djMessage("2", "Cine ne ascultă din Cluj?");
        open(main, chat("2", first));
        waitFor(() -> conversation(main) != null);
        RecyclerView messages = conversation(main).getView().findViewById(R.id.message_recycler_view);
        waitFor(() -> messages.getAdapter().getItemCount() > 0);
        // The push carries the id that SERVER gave the DJ message, and that message must show at
        // adapter position 0.
        assertEquals("Cine ne ascultă din Cluj?", newest(messages));

        String second = SERVER.djMessage("2", "Salutări tuturor!");
        // A push received in focus for the DJ already on screen still starts SplashActivity with a
        // ChatNotificationData extra. Routing that intent into the running activity must update
        // the same messages list captured above.
        AppState.instance().notificationReceived(received(chat("2", second), true));
        Intent forward = nextStarted();
        assertEquals("2", ((ChatNotificationData) forward.getSerializableExtra("notification_data")).djId);
        main.newIntent(splashToMain(forward));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> newest(messages).equals("Salutări tuturor!"));

        // peekNextStartedActivity leaves the queue unchanged, so an identical result before and
        // after proves that neither push below started an activity: one is for DJ 1 while DJ 2's
        // conversation is open, and the other arrives with the app out of focus.
        Intent last = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        AppState.instance().notificationReceived(received(chat("1", "1"), true));
        AppState.instance().notificationReceived(received(chat("2", second), false));
        assertSame(last, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void chatPushForAnotherDjSwitchesTheOpenConversation() throws JSONException {
        bindPlayerService();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, splashToMain(null)).setup();
        ChatTest.createUser(main.get(), "Dan");
        // The conversation at list position 1 is opened first; the opened push for DJ 1 must then
        // leave a conversation on screen for which isFragmentForSameDj("1") holds.
        ChatTest.openDj(main.get(), R.id.dj_recycler_view, 1);
        open(main, chat("1", SERVER.djMessage("1", "Cine câștigă biletele?")));
        waitFor(() -> conversation(main).isFragmentForSameDj("1"));
        RecyclerView messages = conversation(main).getView().findViewById(R.id.message_recycler_view);
        waitFor(() -> messages.getAdapter().getItemCount() > 0 && newest(messages).equals("Cine câștigă biletele?"));
        // the replaced conversation's exit animation ends
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        AppState.instance().notificationReceived(received(chat("1", SERVER.djMessage("1", "Ultima întrebare!")), true));
        // An in-focus push for the DJ on screen still starts SplashActivity carrying that DJ's id.
        assertEquals("1", ((ChatNotificationData) nextStarted().getSerializableExtra("notification_data")).djId);
        // A single back press must reach the screen titled title_chat.
        main.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.get().getString(R.string.title_chat), ((Toolbar) main.get().findViewById(R.id.toolbar)).getTitle().toString());
    }

    /**
     * Looks the conversation up by its tag, so it gives null while none is shown; the cast throws
     * if another fragment type holds that tag.
     */
    private static ChatMessagesFragment conversation(ActivityController<MainActivity> main) {
        return (ChatMessagesFragment) main.get().getSupportFragmentManager().findFragmentByTag(ChatMessagesFragment.TAG);
    }

    /**
     * Reads the text of the item at adapter position 0, which these tests treat as the newest
     * message.
     */
    private static String newest(RecyclerView messages) {
        return ((TextView) item(messages, 0).findViewById(R.id.text_message)).getText().toString();
    }

    /** Opens a push while MainActivity runs: SplashActivity, then Android hands its intent to the running MainActivity. */
    private static void open(ActivityController<MainActivity> main, JSONObject data) {
        AppState.instance().notificationOpened(opened(data));
        // The next started activity must be SplashActivity; its intent is delivered as a new
        // intent, as a running MainActivity would receive it, and 100 ms of idling lets the
        // resulting work run.
        main.newIntent(splashToMain(nextStarted()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * getNextStartedActivity removes the intent from the queue. The method fails unless that
     * intent targets SplashActivity, and a null intent throws NullPointerException.
     */
    private static Intent nextStarted() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * The payload of a chat push: the DJ id and the message id, both as strings.
     */
    private static JSONObject chat(String djId, String messageId) throws JSONException {
        return new JSONObject().put("dj_id", djId).put("message_id", messageId);
    }

    /**
     * Wraps a payload in a received OSNotification. inFocus sets isAppInFocus, which the tests
     * above use to decide whether a received push should start SplashActivity.
     */
    private static OSNotification received(JSONObject data, boolean inFocus) {
        OSNotification notification = new OSNotification();
        notification.payload = new OSNotificationPayload();
        notification.payload.additionalData = data;
        notification.isAppInFocus = inFocus;
        return notification;
    }

    /**
     * An opened push reuses received with isAppInFocus set to false.
     */
    private static OSNotificationOpenResult opened(JSONObject data) {
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = received(data, false);
        return result;
    }
}
