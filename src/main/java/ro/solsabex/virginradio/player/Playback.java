/*
 * Wraps an ExoPlayer instance for PlayerService and ties it to audio focus, the headphone-unplug
 * broadcast and a Wi-Fi lock. play and pause adjust focus, the noisy receiver and resources.
 * configMediaPlayerState then uses mAudioFocus and mPlayOnFocusGain to decide whether to start,
 * duck or pause the player. onPlayerStateChanged translates ExoPlayer states into
 * PlaybackStateCompat values held in mState and reports them to the Callback. stop releases the
 * player entirely, and the next play rebuilds it through createMediaPlayerIfNeeded.
 */
package ro.solsabex.virginradio.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioListener;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

/**
 * Manages the actual media playback.
 */
public class Playback implements AudioManager.OnAudioFocusChangeListener,
        Player.EventListener {

    private static final String TAG = "Playback";

    /**
     * The ducked volume is 20% of normal and is used while another app holds transient focus that
     * allows ducking.
     */
    private static final float VOLUME_DUCK = 0.2f;
    private static final float VOLUME_NORMAL = 1.0f;

    /**
     * Internal focus levels, separate from the AudioManager codes; configMediaPlayerState branches
     * on these values.
     */
    private static final int AUDIO_NO_FOCUS_NO_DUCK = 0;
    private static final int AUDIO_NO_FOCUS_CAN_DUCK = 1;
    private static final int AUDIO_FOCUSED = 2;

    private final PlayerService mService;
    private final WifiManager.WifiLock mWifiLock;
    /**
     * A PlaybackStateCompat value written by player events, stop and setState. It stays STATE_NONE
     * until the first of these.
     */
    private int mState = PlaybackStateCompat.STATE_NONE;
    /**
     * The position in ms to seek to when playback starts again; 0 means the start of the stream.
     */
    private volatile long mCurrentPosition;
    private Uri mCurrentUri;

    private int mAudioFocus = AUDIO_NO_FOCUS_NO_DUCK;
    private SimpleExoPlayer mPlayer;
    private Callback mCallback;
    private AudioManager mAudioManager;
    private IntentFilter mAudioNoisyIntentFilter =
            new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    /**
     * Set when play is requested, or when focus is lost without ducking while playing. It is
     * cleared once configMediaPlayerState has handled a pending start with focus held.
     */
    private boolean mPlayOnFocusGain;

    /**
     * Makes registration and unregistration each happen once, because unregistering a receiver
     * that is not registered throws.
     */
    private volatile boolean mAudioNoisyReceiverRegistered;

    private BroadcastReceiver mAudioNoisyReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Pauses only if actually playing, and sends ACTION_PAUSE to the service
                    // rather than calling pause() directly.
                    if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                        Log.d(TAG, "Headphones disconnected.");
                        if (isPlaying()) {
                            Intent i = new Intent(context, PlayerService.class);
                            i.setAction(PlayerService.ACTION_PAUSE);
                            mService.startService(i);
                        }
                    }
                }
            };

    public Playback(PlayerService service) {
        mService = service;
        mAudioManager = (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);

        WifiManager wifiManager = (WifiManager) service.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        // A full-mode Wi-Fi lock. It is acquired when a stream is prepared or started and released
        // by relaxResources and stop.
        mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "sample_lock");

        // The player exists from construction, so the audio session id reaches the service before
        // play is ever called.
        initPlayer();
    }

    public void start() {

    }

    /**
     * notifyListeners decides whether the Callback hears STATE_STOPPED, which is sent before the
     * player is torn down. Afterwards mPlayer stays null until the next play.
     */
    public void stop(boolean notifyListeners) {
        mState = PlaybackStateCompat.STATE_STOPPED;
        if (notifyListeners && mCallback != null) {
            mCallback.onPlaybackStatusChanged(mState);
        }
        // Clearing this first stops a later focus gain from restarting playback.
        mPlayOnFocusGain = false;
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.setPlayWhenReady(false);
        }

        mCurrentPosition = 0;

        giveUpAudioFocus();
        unregisterAudioNoisyReceiver();
        relaxResources(true);
        // relaxResources(true) above already releases a held lock, so this check normally finds it
        // free.
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    public void setState(int state) {
        this.mState = state;
    }

    public int getState() {
        return mState;
    }

    public boolean isConnected() {
        return true;
    }

    /**
     * The player counts as playing only when it is READY with playWhenReady set, so buffering
     * counts as not playing.
     */
    public boolean isPlaying() {
        return mPlayer != null && mPlayer.getPlaybackState() == Player.STATE_READY &&
                mPlayer.getPlayWhenReady();
    }

    public long getCurrentStreamPosition() {
        // While no player exists (after stop), this returns the last saved position.
        return mPlayer != null ? mPlayer.getCurrentPosition() : mCurrentPosition;
    }

    public long getDuration() {
        return mPlayer != null ? mPlayer.getDuration() : 0;
    }

    public void play(Uri uri) {
        // A null uri resumes the current stream, while a different uri resets the saved position
        // to 0. For example, play(a) while a is playing returns at once, but play(b) starts b from
        // 0.
        boolean mediaHasChanged = uri != null && !uri.equals(mCurrentUri);
        if (mediaHasChanged) {
            mCurrentPosition = 0;
            mCurrentUri = uri;
        }

        if (!mediaHasChanged && isPlaying()) {
            return;
        }

        // Focus is requested and the receiver registered before preparing, so
        // configMediaPlayerState at the end sees the current focus.
        mPlayOnFocusGain = true;
        tryToGetAudioFocus();
        registerAudioNoisyReceiver();
        // relaxResources(false) keeps the player but drops foreground status and releases the
        // Wi-Fi lock, which is acquired again below once a source is prepared.
        relaxResources(false);

        // Every call with a current uri builds a new source and calls prepare again, including a
        // resume of the same uri.
        if (mCurrentUri != null) {
            createMediaPlayerIfNeeded();
            final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            final DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(
                    mService, Util.getUserAgent(mService, "ro.solsabex.virginradio"),
                    bandwidthMeter);

            final DefaultExtractorsFactory defaultExtractorsFactory = new DefaultExtractorsFactory();
            final ExtractorMediaSource extractorMediaSource = new ExtractorMediaSource(
                    mCurrentUri, defaultDataSourceFactory, defaultExtractorsFactory, null, null
            );

            mPlayer.prepare(extractorMediaSource);
            mWifiLock.acquire();
        } else System.err.println("Current URI is nullllllllllll");

        // With focus this starts playback. Without focus it calls pause() but leaves
        // mPlayOnFocusGain true, so a later focus gain starts playback.
        configMediaPlayerState();
    }

    public void pause() {
        if (mPlayer != null) {
            // Only a playing player saves its position; a buffering or idle one keeps the earlier
            // mCurrentPosition.
            if (isPlaying())
                mCurrentPosition = mPlayer.getCurrentPosition();
            mPlayer.setPlayWhenReady(false);
        }

        // Keeps the player but drops foreground status and the Wi-Fi lock, then gives up focus and
        // the noisy receiver.
        relaxResources(false);
        giveUpAudioFocus();
        unregisterAudioNoisyReceiver();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    private void tryToGetAudioFocus() {
        Log.d(TAG, "tryToGetAudioFocus");
        if (mAudioFocus != AUDIO_FOCUSED) {
            int result = mAudioManager.requestAudioFocus(
                    this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);

            // A denied request leaves mAudioFocus as it was.
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocus = AUDIO_FOCUSED;
            }
        }
    }

    private void giveUpAudioFocus() {
        Log.d(TAG, "giveUpAudioFocus");
        if (mAudioFocus == AUDIO_FOCUSED) {
            // If abandoning is not granted, mAudioFocus stays AUDIO_FOCUSED.
            if (mAudioManager.abandonAudioFocus(this) ==
                    AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocus = AUDIO_NO_FOCUS_NO_DUCK;
            }
        }
    }

    /**
     * Without any focus, it pauses if playing or waiting to play. With focus or duck permission,
     * it sets the ducked or full volume. If a start is pending and the player is not already
     * playing, it sets playWhenReady, registers the receiver, ensures the Wi-Fi lock and seeks to
     * the saved position when that differs. For example, a saved 45000 ms against a player at 0
     * causes seekTo(45000).
     */
    private void configMediaPlayerState() {
        Log.d(TAG, "configMediaPlayerState. mAudioFocus=" + mAudioFocus);
        try {
            if (mAudioFocus == AUDIO_NO_FOCUS_NO_DUCK) {
                if (mState == PlaybackStateCompat.STATE_PLAYING || mPlayOnFocusGain) {
                    pause();
                }
            } else { // we have audio focus:
                if (mPlayer == null) {
                    return; // player is null! we should always have a player at this point.
                }

                if (mAudioFocus == AUDIO_NO_FOCUS_CAN_DUCK) {
                    mPlayer.setVolume(VOLUME_DUCK); // we'll be relatively quiet
                } else {
                    mPlayer.setVolume(VOLUME_NORMAL); // we can be loud
                }

                if (mPlayOnFocusGain) {
                    if (mPlayer != null && !isPlaying()) {
                        mPlayer.setPlayWhenReady(true);
                        registerAudioNoisyReceiver();
                        if (!mWifiLock.isHeld()) {
                            mWifiLock.acquire();
                        }
                        if (mCurrentPosition != mPlayer.getCurrentPosition()) {
                            // we're at a different position that where either
                            // we paused last or we're playing from an unspecified
                            // position (which is represented by zero):
                            Log.d(TAG, "configMediaPlayerState startMediaPlayer. seeking to "
                                    + mCurrentPosition);
                            mPlayer.seekTo(mCurrentPosition);
                        }
                    }
                    // Cleared even when the player was already playing, so each pending request is
                    // handled once.
                    mPlayOnFocusGain = false;
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(TAG, "onAudioFocusChange. focusChange=" + focusChange);
        // Every loss records the new focus level. Only a non-duck loss while in STATE_PLAYING
        // marks playback to resume on regain, while a ducking loss keeps playing at VOLUME_DUCK.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            mAudioFocus = AUDIO_FOCUSED;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {

            boolean canDuck = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
            mAudioFocus = canDuck ? AUDIO_NO_FOCUS_CAN_DUCK : AUDIO_NO_FOCUS_NO_DUCK;

            if (mState == PlaybackStateCompat.STATE_PLAYING && !canDuck) {
                mPlayOnFocusGain = true;
            }
        } else {
            Log.e(TAG, "onAudioFocusChange: Ignoring unsupported focusChange: " + focusChange);
        }

        // Runs for every change, including unsupported ones, so volume and play state follow the
        // current focus.
        configMediaPlayerState();
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups,
                                TrackSelectionArray trackSelections) {
        System.out.println("Playback.onTracksChanged: " + trackGroups);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        System.out.println("Playback.onLoadingChanged: " + isLoading);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        System.out.println("Playback.onPlayerStateChanged: " + playWhenReady + ", "
                + playbackState);
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                // Buffering while not set to play is reported as paused.
                mState = playWhenReady ? PlaybackStateCompat.STATE_BUFFERING
                        : PlaybackStateCompat.STATE_PAUSED;
                break;
            case Player.STATE_ENDED:
                // The end of the stream reports completion first, and then the stopped status
                // below.
                mState = PlaybackStateCompat.STATE_STOPPED;
                if (mCallback != null) {
                    mCallback.onCompletion();
                }
                break;
            case Player.STATE_IDLE:
                mState = PlaybackStateCompat.STATE_NONE;
                break;
            case Player.STATE_READY:
                mState = playWhenReady ? PlaybackStateCompat.STATE_PLAYING
                        : PlaybackStateCompat.STATE_PAUSED;
                // Running the focus logic again on READY applies the right volume and pauses if
                // focus was lost in the meantime.
                configMediaPlayerState();
                break;
        }

        // Every player state change is reported after mState has been updated.
        if (mCallback != null) {
            mCallback.onPlaybackStatusChanged(mState);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        System.err.println("Playback.onPlayerError: " + error.getMessage());
        error.printStackTrace();

        if (mCallback != null) {
            mCallback.onError("MediaPlayer error " + error.getMessage());
        }
    }

    /**
     * Passing true releases the player, and stopForeground(true) also removes the notification.
     * Passing false keeps both and only drops foreground status.
     */
    private void relaxResources(boolean releaseMediaPlayer) {
        Log.d(TAG, "relaxResources. releaseMediaPlayer=" + releaseMediaPlayer);

        mService.stopForeground(releaseMediaPlayer);

        if (releaseMediaPlayer) {
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }
        }

        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    private void registerAudioNoisyReceiver() {
        if (!mAudioNoisyReceiverRegistered) {
            mService.registerReceiver(mAudioNoisyReceiver, mAudioNoisyIntentFilter);
            mAudioNoisyReceiverRegistered = true;
        }
    }

    private void unregisterAudioNoisyReceiver() {
        if (mAudioNoisyReceiverRegistered) {
            mService.unregisterReceiver(mAudioNoisyReceiver);
            mAudioNoisyReceiverRegistered = false;
        }
    }

    /**
     * Registers this object for player events and sends the audio session id to the service now
     * and on each later change.
     */
    private void initPlayer() {
        mPlayer = ExoPlayerFactory.newSimpleInstance(mService);
        mPlayer.addListener(this);
        mPlayer.addAudioListener(new AudioListener() {
            @Override
            public void onAudioSessionIdChanged(int sessionId) {
                mService.sendAudioSessionId(sessionId);
            }
        });

        mService.sendAudioSessionId(mPlayer.getAudioSessionId());
    }

    public int getAudioSessionId() {
        // Returns -1 while no player exists.
        return mPlayer != null ? mPlayer.getAudioSessionId() : -1;
    }

    private void createMediaPlayerIfNeeded() {
        // mPlayer becomes null only through relaxResources(true), reached from stop, so this
        // rebuilds the player on the next play.
        if (mPlayer == null) {
            initPlayer();
        }
    }

    /**
     * Implemented by the owner to hear about the end of the stream, each reported mState value and
     * player errors.
     */
    interface Callback {
        void onCompletion();

        void onPlaybackStatusChanged(int state);

        void onError(String error);
    }
}
