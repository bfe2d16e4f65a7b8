/*
 * Runs the app's audio playback as a media browser service that owns a media session and a
 * Playback object. Requests come in through session callbacks, start intents and Playback
 * callbacks, and all of them lead to play, pause or stop. After each change the service publishes
 * a playback state, metadata and a notification. mStateBuilder, mLastState and mMetadata are
 * shared by the update methods. onCreate must build the session and the playback before
 * updatePlaybackState runs, because that method reads both. Player-data broadcasts change the
 * metadata only while the current metadata is live.
 */
package ro.solsabex.virginradio.player;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.collection.SparseArrayCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import java.util.Collections;
import java.util.List;

import ro.solsabex.virginradio.activity.SplashActivity;
import ro.solsabex.virginradio.model.PlaybackData;
import ro.solsabex.virginradio.model.PlayerData;
import ro.solsabex.virginradio.util.Utils;

public class PlayerService extends MediaBrowserServiceCompat implements Playback.Callback {

    public static final String EVENT_AUDIO_SESSION_ID = "audioSessionId";
    public static final String KEY_AUDIO_SESSION_ID = "audioSessionId";

    public static final String COMMAND_INIT_PODCAST = "command_init_podcast";

    public static final String EXTRA_DURATION = "duration";

    public static final String KEY_METADATA = "metadata";

    public static final String ACTION_PLAY = "ro.solsabex.virginradio.PLAY";
    public static final String ACTION_PAUSE = "ro.solsabex.virginradio.PAUSE";
    public static final String ACTION_STOP = "ro.solsabex.virginradio.STOP";
    public static final String ACTION_CLOSE = "ro.solsabex.virginradio.CLOSE";

    /**
     * Reused for every update, so updateMetadata can rebuild the last published state for the
     * notification without querying Playback again.
     */
    private final PlaybackStateCompat.Builder mStateBuilder = new PlaybackStateCompat.Builder();

    /**
     * Maps state codes to readable names. In this class it is only read to log state changes.
     */
    public static final SparseArrayCompat<String> STATUSES = new SparseArrayCompat<>();

    static {
        STATUSES.put(PlaybackStateCompat.STATE_BUFFERING, "BUFFERING");
        STATUSES.put(PlaybackStateCompat.STATE_CONNECTING, "CONNECTING");
        STATUSES.put(PlaybackStateCompat.STATE_ERROR, "ERROR");
        STATUSES.put(PlaybackStateCompat.STATE_NONE, "NONE");
        STATUSES.put(PlaybackStateCompat.STATE_PAUSED, "PAUSED");
        STATUSES.put(PlaybackStateCompat.STATE_PLAYING, "PLAYING");
        STATUSES.put(PlaybackStateCompat.STATE_STOPPED, "STOPPED");
    }

    private MediaNotificationManager mMediaNotificationManager;
    private MediaSessionCompat mMediaSession;
    /**
     * -1 matches no PlaybackStateCompat state, so the first updatePlaybackState always counts as a
     * change and refreshes the notification.
     */
    private int mLastState = -1;
    private MediaMetadataCompat mMetadata;
    private CurrentSongTask mCurrentSongTask;
    private Playback mPlayback;

    /**
     * Starts the service first, so the session exists by the time the returned browser connects.
     * The caller must still call connect on it.
     */
    public static MediaBrowserCompat createMediaBrowser(Context context,
                                                        MediaBrowserCompat.ConnectionCallback callback) {

        checkAndStartService(context);
        return new MediaBrowserCompat(context, new ComponentName(context,
                PlayerService.class), callback, null);
    }

    /**
     * Starts the service only when it is missing from the running-service list, so repeated calls
     * don't send extra start commands.
     */
    public static void checkAndStartService(Context context) {
        if (!isMyServiceRunning(context, PlayerService.class)) {
            ContextCompat.startForegroundService(context, new Intent(context, PlayerService.class));
        }
    }

    /**
     * Compares class names against every entry the ActivityManager reports and returns false when
     * no name matches.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the duration extra that updatePlaybackState stores. It returns 0 when the state has no
     * extras.
     */
    public static long getDuration(PlaybackStateCompat state) {
        Bundle extras = state.getExtras();
        return extras != null ? extras.getLong(EXTRA_DURATION) : 0L;
    }

    @Override
    public IBinder onBind(Intent intent) {
        System.out.println("PlayerService.onBind");
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        System.out.println("PlayerService.onUnbind");
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {
        System.out.println("PlayerService.onCreate");
        super.onCreate();
        initMediaSession();
        initPlayback();
        mMediaNotificationManager = new MediaNotificationManager(this);
        // Clears any notification left showing before any state has been published.
        mMediaNotificationManager.stopNotification();
        mCurrentSongTask = new CurrentSongTask(this);
        // Not exported, so this player-data action cannot be delivered from other apps. The
        // receiver is unregistered in onDestroy.
        ContextCompat.registerReceiver(this, mReceiver,
                new IntentFilter("ro.solsabex.virginradio.NEW_PLAYER_DATA"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // Publishes the first state. Because mLastState starts at -1, this also sets the
        // notification.
        updatePlaybackState(null);
    }

    @Override
    public void onDestroy() {
        System.out.println("PlayerService.onDestroy");
        // Stops the song task and the playback before the session is released, so their callbacks
        // don't reach a released session.
        mCurrentSongTask.stop();
        mPlayback.stop(true);
        mMediaNotificationManager.stopNotification();
        mMediaSession.release();
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("PlayerService.onStartCommand: " + intent);
        // The intent can be null when the system restarts a sticky service. In that case nothing
        // is dispatched.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                // Any action other than the four below is treated as a media button intent and
                // passed to the session callback.
                default:
                    MediaButtonReceiver.handleIntent(mMediaSession, intent);
                    break;

                case ACTION_PAUSE:
                    pause();
                    break;

                case ACTION_PLAY:
                    // The stream comes from the intent data and the metadata from the KEY_METADATA
                    // extra.
                    play(intent.getData(), intent.getParcelableExtra(KEY_METADATA));
                    return START_STICKY;

                case ACTION_STOP:
                    stop();
                    break;

                // Clears playback, metadata and notification, then ends the service.
                // START_NOT_STICKY stops the system from recreating it.
                case ACTION_CLOSE:
                    stop();
                    reset();
                    mMediaNotificationManager.stopNotification();
                    stopSelf();
                    return START_NOT_STICKY;

            }
        }
        return START_STICKY;
    }

    /**
     * Clearing mMetadata means the next play with the same metadata is not skipped by the equality
     * check in updateMetadata.
     */
    private void reset() {
        if (mMediaSession != null) {
            mMediaSession.setMetadata(null);
            mMetadata = null;
        }
        if (mPlayback != null) {
            mPlayback.stop(true);
        }
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid,
                                 Bundle rootHints) {
        System.out.println("PlayerService.onGetRoot: " + clientPackageName);
        // Every client gets the same root, with no check on the package or uid.
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(@NonNull final String parentId,
                               @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        System.out.println("PlayerService.onLoadChildren");
        // No browsable content is offered
        result.sendResult(Collections.emptyList());
    }

    private final MediaSessionCompat.Callback mMediaSessionCallback
            = new MediaSessionCompat.Callback() {
        @Override
        public void onPause() {
            System.out.println("PlayerService.onPause");
            PlayerService.this.pause();
        }

        @Override
        public void onPlay() {
            System.out.println("PlayerService.onPlay");
            // Passes null metadata, so updateMetadata keeps the current metadata.
            PlayerService.this.play(null, null);
        }

        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {
            System.out.println("PlayerService.onPlayFromUri: " + uri);
            MediaMetadataCompat metadata = null;
            if (extras != null) {
                // Sets the class loader so the bundle can unparcel the MediaMetadataCompat extra.
                extras.setClassLoader(getClassLoader());
                metadata = extras.getParcelable(KEY_METADATA);
            }
            PlayerService.this.play(uri, metadata);
        }

        @Override
        public void onStop() {
            System.out.println("PlayerService.onStop");
            PlayerService.this.stop();
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            System.out.println("PlayerService.onMediaButtonEvent: " + mediaButtonEvent);
            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            // Replies with the playback's audio session id and republishes the state. Other
            // commands are ignored, and cb is never called for them.
            if (COMMAND_INIT_PODCAST.equals(command)) {
                Bundle args = new Bundle();
                args.putInt(KEY_AUDIO_SESSION_ID, mPlayback.getAudioSessionId());
                cb.send(Activity.RESULT_OK, args);
                updatePlaybackState(null);
            }
        }
    };

    @Override
    public void onCompletion() {
        System.out.println("PlayerService.onCompletion");
        // A finished stream goes through the full stop: the song task is stopped and a new state
        // is published.
        stop();
    }

    @Override
    public void onPlaybackStatusChanged(final int state) {
        System.out.println("PlayerService.onPlaybackStatusChanged: " + STATUSES.get(state));
        updatePlaybackState(null);
    }

    @Override
    public void onError(String error) {
        System.out.println("PlayerService.onError: " + error);
        updatePlaybackState(error);
    }

    private void initMediaSession() {
        mMediaSession = new MediaSessionCompat(this, "Player Service");
        // The token has to be set here, so browsers that connect get a controller for this
        // session.
        setSessionToken(mMediaSession.getSessionToken());
        mMediaSession.setCallback(mMediaSessionCallback);
        // These flags route media buttons and transport controls to mMediaSessionCallback.
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        Intent activityIntent = new Intent(this, SplashActivity.class);
        // Tapping the session, for example from the notification, opens SplashActivity.
        PendingIntent pi = PendingIntent.getActivity(this, 0, activityIntent, 0);
        mMediaSession.setSessionActivity(pi);
    }

    private void initPlayback() {
        mPlayback = new Playback(this);
        mPlayback.setCallback(this);
        mPlayback.start();
    }

    /**
     * Broadcasts the id as a session event under EVENT_AUDIO_SESSION_ID to every connected
     * controller.
     */
    public void sendAudioSessionId(int audioSessionId) {
        Bundle args = new Bundle();
        args.putInt(KEY_AUDIO_SESSION_ID, audioSessionId);
        mMediaSession.sendSessionEvent(EVENT_AUDIO_SESSION_ID, args);
    }

    public void play(Uri mediaUri, MediaMetadataCompat metadata) {
        // Live metadata also starts the current-song task, which stop cancels.
        if (PlaybackData.isLive(metadata)) {
            mCurrentSongTask.start();
        }
        // The session is activated on the first play and never deactivated in this class. It is
        // only released in onDestroy.
        if (!mMediaSession.isActive()) {
            mMediaSession.setActive(true);
        }
        // Metadata is applied before playback starts, so the notification shows the new item.
        updateMetadata(metadata);
        mPlayback.play(mediaUri);
    }

    public void pause() {
        mPlayback.pause();
    }

    private void stop() {
        mCurrentSongTask.stop();
        mPlayback.stop(true);
        updatePlaybackState(null);
    }

    /**
     * Null is ignored, so playing with null metadata keeps the old metadata. Equal metadata is
     * skipped. On a change, the session and the notification get the new metadata together with
     * the last built state.
     */
    private void updateMetadata(MediaMetadataCompat metadata) {
        if (metadata != null) {
            if (!Utils.equals(metadata, mMetadata)) {
                mMetadata = metadata;
                mMediaSession.setMetadata(mMetadata);
                updateNotification(mStateBuilder.build());
            }
        }
    }

    /**
     * Position stays unknown unless playback is connected. An error message forces STATE_ERROR.
     * Speed is 1 only while playing. The notification is rebuilt only when the state code changes.
     * For example, going from PLAYING to PAUSED updates the notification once, and a second PAUSED
     * update only refreshes the session.
     */
    private void updatePlaybackState(String error) {
        long position = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
        if (mPlayback.isConnected()) {
            position = mPlayback.getCurrentStreamPosition();
        }

        // Only play/pause is advertised to controllers.
        mStateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE);
        int state = error != null ? PlaybackStateCompat.STATE_ERROR : mPlayback.getState();
        float playbackSpeed = state == PlaybackStateCompat.STATE_PLAYING ? 1 : 0;
        mStateBuilder.setErrorMessage(error);
        mStateBuilder.setState(state, position, playbackSpeed);
        Bundle extras = new Bundle();
        extras.putLong(EXTRA_DURATION, mPlayback.getDuration());
        mStateBuilder.setExtras(extras);

        PlaybackStateCompat playbackState = mStateBuilder.build();
        mMediaSession.setPlaybackState(playbackState);

        if (mLastState != state) {
            mLastState = state;
            updateNotification(playbackState);
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null or missing extra is ignored later, in updateNotification.
            PlayerData playerData = (PlayerData) intent.getSerializableExtra("EXTRA_PLAYER_DATA");
            updateNotification(playerData);
        }
    };

    /**
     * Applies player data only while the current metadata is live. The converted metadata still
     * goes through updateMetadata's equality check.
     */
    private void updateNotification(PlayerData playerData) {
        if (playerData != null && mMetadata != null && PlaybackData.isLive(mMetadata)) {
            updateMetadata(playerData.asMetadata());

        }
    }

    /**
     * Checks mLastState, not the given state. The notification is shown for playing, none,
     * buffering and paused, and removed for every other state, such as stopped, error or
     * connecting.
     */
    private void updateNotification(PlaybackStateCompat state) {
        if (mLastState == PlaybackStateCompat.STATE_PLAYING
                || mLastState == PlaybackStateCompat.STATE_NONE
                || mLastState == PlaybackStateCompat.STATE_BUFFERING
                || mLastState == PlaybackStateCompat.STATE_PAUSED) {
            mMediaNotificationManager.startNotification(state, mMetadata);
        } else {
            mMediaNotificationManager.stopNotification();
        }
    }
}
