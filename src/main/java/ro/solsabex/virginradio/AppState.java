/*
 * Holds app-wide state as a singleton set in onCreate, starts Firebase and OneSignal, and turns
 * notification events into launches of SplashActivity carrying a NotificationData extra.
 * getNetworkData fires eleven requests at once and a background LatchThread waits on a shared
 * CountDownLatch that every reply counts down. Each content reply's "data" value is stored by
 * reflection into the annotated field whose type matches it. The thread then sets loaded and posts
 * RequestsDoneEvent, while any content failure interrupts it and posts RequestFailedEvent instead.
 * The getters return null until their request has been answered.
 */
package ro.solsabex.virginradio;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ro.solsabex.virginradio.activity.SplashActivity;
import ro.solsabex.virginradio.event.RequestFailedEvent;
import ro.solsabex.virginradio.event.RequestsDoneEvent;
import ro.solsabex.virginradio.model.ArtistGroup;
import ro.solsabex.virginradio.model.ContactData;
import ro.solsabex.virginradio.model.ContestData;
import ro.solsabex.virginradio.model.HomeItem;
import ro.solsabex.virginradio.model.HomeSliderItem;
import ro.solsabex.virginradio.model.HomeVideoItem;
import ro.solsabex.virginradio.model.PlayerData;
import ro.solsabex.virginradio.model.PodcastGroup;
import ro.solsabex.virginradio.model.PodcastItem;
import ro.solsabex.virginradio.model.ScheduleItem;
import ro.solsabex.virginradio.model.VotesPlaceholdersData;
import ro.solsabex.virginradio.model.chat.ChatDjItem;
import ro.solsabex.virginradio.model.notifications.ChatNotificationData;
import ro.solsabex.virginradio.model.notifications.NotificationData;
import ro.solsabex.virginradio.model.voting.VotingSessionData;
import ro.solsabex.virginradio.network.NetworkManager;
import ro.solsabex.virginradio.network.voting.VotingNetworkManager;
import ro.solsabex.virginradio.network.voting.VotingResponseCallback;
import ro.solsabex.virginradio.storage.ChatUserStorage;

public class AppState extends Application implements OneSignal.NotificationOpenedHandler,
                                                     OneSignal.NotificationReceivedHandler {

    /**
     * Must equal the number of requests started in getNetworkData: ten NetworkManager calls plus
     * one voting call make 11, so adding a request without raising this posts RequestsDoneEvent
     * before the last reply arrives.
     */
    private static final int LATCH_COUNTDOWN = 11;

    private static AppState sInstance;

    /**
     * Keyed by field type, so each annotated field needs a distinct type: HashMap.put would let a
     * second field of the same type replace the first.
     */
    private static final Map<Class, Field> FIELDS = getResponseFields();

    private boolean loaded;

    private CountDownLatch mLatch;

    private Thread mLatchThread;

    public final EventBus bus = new EventBus();

    @ResponseField
    private HomeItem[] mHomeData;
    @ResponseField
    private HomeSliderItem[] mHomeSliderData;
    @ResponseField
    private HomeVideoItem[] mHomeVideoData;
    @ResponseField
    private ScheduleItem[] mScheduleData;
    @ResponseField
    private ContactData mContactData;
    @ResponseField
    private ArtistGroup[] mArtistGroups;
    @ResponseField
    private PodcastGroup[] mPodcastGroups;
    @ResponseField
    private PlayerData mPlayerData;
    @ResponseField
    private ContestData mContestData;
    @ResponseField
    private VotesPlaceholdersData[] mVotesPlaceholdersData;

    /**
     * Static and set from outside this class; notificationReceived compares its id with a chat
     * notification's dj_id.
     */
    public static ChatDjItem CURRENT_CHAT_DJ = null;

    private ChatUserStorage mChatUserStorage;

    public static AppState instance() {
        return sInstance;
    }

    /**
     * For example, mHomeData, declared as HomeItem[], is stored under HomeItem[].class, which is
     * the runtime class a home reply's data array has.
     */
    private static Map<Class, Field> getResponseFields() {
        Map<Class, Field> result = new HashMap<>();
        for (Field field : AppState.class.getDeclaredFields()) {
            if (field.isAnnotationPresent(ResponseField.class))
                result.put(field.getType(), field);
        }
        return result;
    }

    @Override public void onCreate() {
        super.onCreate();

        sInstance = this;

        mChatUserStorage = new ChatUserStorage(this);

        FirebaseApp.initializeApp(this);

        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);

        OneSignal.startInit(this)
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            .setNotificationOpenedHandler(this)
            .setNotificationReceivedHandler(this)
            .init();
    }

    @Override
    public void notificationReceived(OSNotification notification) {
        // Only acts while the app is in the foreground and a chat DJ is set; other received
        // notifications are left to OneSignal's own display.
        if (notification == null || CURRENT_CHAT_DJ == null || !notification.isAppInFocus)
            return;

        NotificationData data = buildNotificationData(notification);
        // A null result fails instanceof, so notifications without additional data drop out here;
        // with dj_id "7" and CURRENT_CHAT_DJ.id "7" the splash screen is brought to the front with
        // the data.
        if (data instanceof ChatNotificationData &&
            CURRENT_CHAT_DJ.id.equals(((ChatNotificationData) data).djId)) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("notification_data", data);

            startActivity(intent);
        }
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Opening always launches the splash screen, but the extra is added only with a
        // notification, and buildNotificationData can still return null for it.
        if (result.notification != null) {
            intent.putExtra("notification_data", buildNotificationData(result.notification));
        }

        startActivity(intent);
    }

    /**
     * Returns null when there is no payload or additional data; a non-empty dj_id selects
     * ChatNotificationData, otherwise a plain NotificationData, and both get id and type.
     */
    private NotificationData buildNotificationData(OSNotification notification) {
        if (notification.payload == null || notification.payload.additionalData == null)
            return null;

        NotificationData data;

        String id = notification.payload.additionalData.optString("id");
        String type = notification.payload.additionalData.optString("type");
        String djId = notification.payload.additionalData.optString("dj_id");
        String messageId = notification.payload.additionalData.optString("message_id");
        // optString returns an empty string for a missing key
        if (djId != null && !djId.isEmpty()) {
            data = new ChatNotificationData(djId, messageId);
        } else {
            data = new NotificationData();
        }

        data.id = id;
        data.type = type;

        return data;
    }

    public ChatUserStorage getChatUserStorage() {
        return mChatUserStorage;
    }

    /**
     * The latch is created before the thread starts so its await sees the new count.
     */
    public void getNetworkData() {
        // ten content requests plus the voting session request
        mLatch = new CountDownLatch(LATCH_COUNTDOWN);
        mLatchThread = new LatchThread();
        mLatchThread.start();

        NetworkManager.votesPlaceholders(new CallbackWFailure<>());
        NetworkManager.home(new CallbackWFailure<>());
        NetworkManager.homeVideo(new CallbackWFailure<>());
        NetworkManager.homeSlider(new CallbackWFailure<>());
        NetworkManager.schedule(new CallbackWFailure<>());
        NetworkManager.contact(new CallbackWFailure<>());
        NetworkManager.artists(new CallbackWFailure<>());
        NetworkManager.podcasts(new CallbackWFailure<>());
        NetworkManager.player(new CallbackWFailure<>());
        NetworkManager.contest(new CallbackWFailure<>());

        // The voting callback counts down on error as well as on success, so a failed voting
        // session neither blocks loading nor posts RequestFailedEvent.
        VotingNetworkManager.votingSession(new VotingResponseCallback<VotingSessionData>() {
            @Override
            public void onResponse(VotingSessionData data) {
                // mLatch is read once into a local so the null check and countDown use the same
                // object.
                CountDownLatch latch = mLatch;
                if (latch != null)
                    latch.countDown();
            }

            @Override
            public void onError(Throwable t) {
                CountDownLatch latch = mLatch;
                if (latch != null)
                    latch.countDown();
            }
        });
    }

    /**
     * Rebuilt on every call from the current podcast groups; null groups, lists, items and ids are
     * skipped, and a later item with a repeated id replaces the earlier one.
     */
    private HashMap<String, PodcastItem> getPodcastsMappedById() {
        HashMap<String, PodcastItem> mapped = new HashMap<>();
        PodcastGroup[] groups = getPodcastGroups();
        if (groups != null) {
            for (PodcastGroup group : groups) {
                if (group == null || group.podcasts == null) continue;
                for (PodcastItem item : group.podcasts) {
                    if (item == null || item.id == null) continue;
                    mapped.put(item.id, item);
                }
            }
        }
        return mapped;
    }

    public PodcastItem getPodcastWithId(String id) {
        return getPodcastsMappedById().get(id);
    }

    /**
     * Interrupting makes the thread's await throw, so loaded stays false and RequestsDoneEvent is
     * not posted; each failing request posts its own RequestFailedEvent.
     */
    private void requestFailed() {
        mLatchThread.interrupt();
        bus.post(new RequestFailedEvent());
    }

    public HomeItem[] getHomeData() {
        return mHomeData;
    }

    public HomeSliderItem[] getHomeSliderData() {
        return mHomeSliderData;
    }

    public HomeVideoItem[] getHomeVideoData() {
        return mHomeVideoData;
    }

    public ScheduleItem[] getScheduleData() {
        return mScheduleData;
    }

    public ContactData getContactData() {
        return mContactData;
    }

    public ArtistGroup[] getArtistGroups() {
        return mArtistGroups;
    }

    public PodcastGroup[] getPodcastGroups() {
        return mPodcastGroups;
    }

    public PlayerData getPlayerData() {
        return mPlayerData;
    }

    public ContestData getContestData() {
        return mContestData;
    }

    /**
     * Not stored here: read from VotingNetworkManager's cache, which its votingSession call fills.
     */
    public VotingSessionData getVotingSessionData() {
        return VotingNetworkManager.getCachedSessionData();
    }

    public VotesPlaceholdersData[] getVotesPlaceholdersData() {
        return mVotesPlaceholdersData;
    }

    public boolean isLoaded() {
        return loaded;
    }

    private class LatchThread extends Thread {
        @Override
        public void run() {
            try {
                // Blocks until all eleven countdowns arrive; the event is then posted from this
                // background thread, not the main thread.
                if (mLatch != null)
                    mLatch.await();
                loaded = true;
                bus.post(new RequestsDoneEvent());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class CallbackWFailure<T> implements Callback<T> {
        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            try {
                // A null body throws on getClass below and is handled as a failure through
                // requestFailed.
                T t = response.body();
                // store the response's "data" in the @ResponseField field of the same type
                Object data = t.getClass().getField("data").get(t);
                // A null data value or a type with no matching field stores nothing, but the
                // request still counts down below.
                if (data != null) {
                    Field field = FIELDS.get(data.getClass());
                    if (field != null) {
                        // The annotated fields are private, so access is opened only for the
                        // write.
                        field.setAccessible(true);
                        field.set(AppState.this, data);
                        field.setAccessible(false);
                    }
                }

                CountDownLatch latch = mLatch;
                // Without a latch there is no load to count toward, so the reply is handled as a
                // failure.
                if (latch != null)
                    latch.countDown();
                else
                    requestFailed();
            } catch (Exception e) {
                // Logging the URL is wrapped on its own so an exception there cannot skip the
                // requestFailed call below.
                try {
                    System.out.println("CallbackWFailure.onResponse-failed: " +
                                       call.request().url());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
                requestFailed();
            }
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            try {
                System.out.println(
                    "CallbackWFailure.onFailure: " + call.request().url());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            t.printStackTrace();
            requestFailed();
        }
    }

    /**
     * Runtime retention is needed for isAnnotationPresent in getResponseFields to see the
     * annotation.
     */
    @Retention(RetentionPolicy.RUNTIME)
    private @interface ResponseField {
    }
}
