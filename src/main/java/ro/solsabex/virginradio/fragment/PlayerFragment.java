/*
 * Runs the player screen, where a switch picks a live child view or a podcast child view and a
 * compact bar shows the current item with a play/pause button. Playback runs in a media session
 * reached through a MediaBrowserCompat, which connects in onStart and disconnects in onStop; user
 * actions take effect only once that connection has produced transport controls. Session callbacks
 * send playback state to the button and the podcast child, and send metadata to the compact bar
 * and the switch position. Live schedule data arrives through an app-internal broadcast and goes
 * to the live child, while podcast requests arrive through the event bus.
 */
package ro.solsabex.virginradio.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;

import ro.solsabex.virginradio.AppState;
import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.event.LastSongsEvent;
import ro.solsabex.virginradio.event.PlayPodcastEvent;
import ro.solsabex.virginradio.model.PlaybackData;
import ro.solsabex.virginradio.model.PlayerData;
import ro.solsabex.virginradio.model.PodcastItem;
import ro.solsabex.virginradio.player.PlayerService;
import ro.solsabex.virginradio.util.Utils;

public class PlayerFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Both children are created once in the constructor and reused by every replace transaction,
     * so the live data and the chosen podcast stay in place when the user flips the switch.
     */
    private final PlayerLiveFragment mLiveFragment;
    private final PlayerPodcastFragment mPodcastFragment;

    private TextView mLblLive;
    private TextView mLblPodcasts;

    private SwitchCompat mSwitchLive;

    private TextView mLblSmallPlay;
    private TextView mTxtSmallTitle;
    private TextView mTxtSmallArtist;
    private TextView mTxtSmallTrack;
    private TextView mTxtSmallTime;
    private ImageView mBtnSmallPlay;
    private ImageView mImgSmall;
    private TransitionDrawable mPlayPauseDrawable;

    private MediaBrowserCompat mMediaBrowser;
    private MediaControllerCompat.TransportControls mControls;
    private MediaControllerCompat mController;

    /**
     * Last metadata reported by the session, or null when nothing is known to be playing; it is
     * used to diff compact-bar updates and to decide whether a switch change must stop playback.
     */
    private PlaybackData mPlaybackData;

    /**
     * Mirrors the state of the button drawable, so setPlaying animates only when the value really
     * changes.
     */
    private boolean mPlaying;

    public PlayerFragment() {
        mLiveFragment = PlayerLiveFragment.newInstance();
        mPodcastFragment = PlayerPodcastFragment.newInstance();

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Start the live stream after a short delay if nothing else is playing yet
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The catch covers failures such as mSwitchLive still being null when no view has
                // been created yet.
                try {
                    Context context = getContext();
                    if (context != null && mPlaybackData == null) {
                        // Checking the switch runs onCheckedChanged, which calls stop() because
                        // mPlaybackData is null and then shows the live child.
                        mSwitchLive.setChecked(true);
                        PlayerData data = mLiveFragment.getData();
                        if (data != null) {
                            // play does nothing unless the browser has connected within the delay,
                            // so if the connection is slower the autostart is dropped.
                            play(new PlaybackData(context.getString(R.string.title_player_live), data));
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }, 1000);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mLblLive = view.findViewById(R.id.lblLive);
        mLblPodcasts = view.findViewById(R.id.lblPodcasts);

        mLblSmallPlay = view.findViewById(R.id.lblSmallPlay);
        mTxtSmallTitle = view.findViewById(R.id.textSmallTitle);
        mTxtSmallArtist = view.findViewById(R.id.textSmallArtist);
        mTxtSmallTrack = view.findViewById(R.id.textSmallTrack);
        mTxtSmallTime = view.findViewById(R.id.textSmallTime);
        mBtnSmallPlay = view.findViewById(R.id.btnSmallPlay);
        mImgSmall = view.findViewById(R.id.imgSmall);
        mSwitchLive = view.findViewById(R.id.switchPodcast);
        mSwitchLive.setOnCheckedChangeListener(this);
        // Runs the listener by hand so the label colours and the child fragment match the switch's
        // initial state; the stop() it triggers does nothing here because no controls exist yet.
        onCheckedChanged(mSwitchLive, mSwitchLive.isChecked());

        mBtnSmallPlay.setOnClickListener(this);
        // The layout must supply a TransitionDrawable; resetTransition shows its first layer,
        // which matches mPlaying being false.
        mPlayPauseDrawable = (TransitionDrawable) mBtnSmallPlay.getDrawable();
        mPlayPauseDrawable.setCrossFadeEnabled(true);
        mPlayPauseDrawable.resetTransition();

        // Fills the compact bar from the cached app state; failures such as no cached data yet are
        // only logged.
        try {
            PlayerData data = AppState.instance().getPlayerData();
            mTxtSmallTitle.setText(data.title);
            mTxtSmallArtist.setText(data.artist);
            mTxtSmallTrack.setText(data.track);
            mTxtSmallTime.setText(data.schedule);
            Glide.with(mImgSmall.getContext()).load(data.image).into(mImgSmall);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    @Override
    public void onStart() {
        System.out.println("PlayerFragment.onStart");
        super.onStart();
        // Registered as not exported, so broadcasts from other apps do not reach it; the filter
        // action must match the one the sender uses.
        ContextCompat.registerReceiver(getContext(), mReceiver, new IntentFilter("ro.solsabex.virginradio.NEW_PLAYER_DATA"), ContextCompat.RECEIVER_NOT_EXPORTED);
        AppState.instance().bus.register(this);
        // onStop sets the browser to null, so a new one is built on every start.
        mMediaBrowser = PlayerService.createMediaBrowser(getContext(), mConnectionCallback);
        mMediaBrowser.connect();
    }

    @Override
    public void onStop() {
        System.out.println("PlayerFragment.onStop");
        getContext().unregisterReceiver(mReceiver);
        AppState.instance().bus.unregister(this);
        // Drops the controller callback so session updates stop reaching a fragment that is no
        // longer visible.
        disconnectFromSession();
        super.onStop();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        System.out.println("PlayerFragment.onSwitchCheckChanged: " + isChecked);
        mLblLive.setTextColor(ContextCompat.getColor(getContext(), isChecked ? R.color.vrRed : R.color.white));
        mLblPodcasts.setTextColor(ContextCompat.getColor(getContext(), isChecked ? R.color.white : R.color.vrRed));

        // Playback stops only when nothing is known or the switch moves away from the mode being
        // played; for example, a podcast playing (isLive false) with the switch set to live (true)
        // gives a mismatch, so stop.
        if (mPlaybackData == null || mPlaybackData.isLive() != isChecked) {
            stop();
        }
        setContentFragment(isChecked);
    }

    @Override
    public void onClick(View view) {
        System.out.println("PlayerFragment.onClick");
        // Pauses while playing or buffering; otherwise plays whatever the visible mode's child
        // holds, and does nothing if that is null.
        if (isPlayingOrBuffering()) {
            pause();
        } else {
            if (mSwitchLive.isChecked()) {
                PlayerData data = mLiveFragment.getData();
                System.out.println("PlayerFragment.onClick2: " + data);
                if (data != null) play(new PlaybackData(getString(R.string.title_player_live), data));
            } else {
                PodcastItem podcast = mPodcastFragment.getPodcast();
                System.out.println("PlayerFragment.onClick3: " + podcast);
                if (podcast != null) play(new PlaybackData(getString(R.string.title_player_podcast), podcast));
            }
        }
    }

    /**
     * Delivered only while registered on the bus, between onStart and onStop.
     */
    @Subscribe
    public void onPlayPodcast(PlayPodcastEvent event) {
        System.out.println("PlayerFragment.onPlayPodcast: " + event.getPodcast());
        PodcastItem podcast = event.getPodcast();
        if (podcast != null) {
            mPodcastFragment.setPodcast(podcast);
            // Unchecking the switch runs onCheckedChanged, which stops any live stream and shows
            // the podcast child before the new play request goes out.
            if (mSwitchLive.isChecked()) mSwitchLive.setChecked(false);
            play(new PlaybackData(getString(R.string.title_player_podcast), podcast));
        }
    }

    /**
     * The refresh event is posted for every broadcast, including one with no data.
     */
    private void onPlayerData(PlayerData data) {
        if (data != null) mLiveFragment.setData(data);
        AppState.instance().bus.post(new LastSongsEvent());
    }

    private void metadataChanged(MediaMetadataCompat metadata) {
        System.out.print("PlayerFragment.metadataChanged: ");
        if (metadata != null) {
            // When earlier data exists, each view is updated only if its field changed, which
            // keeps the image from reloading on every metadata tick.
            PlaybackData data = new PlaybackData(metadata);
            System.out.println(data);
            if (mPlaybackData != null) {
                if (!Utils.equals(mPlaybackData.getTitle(), data.getTitle())) mTxtSmallTitle.setText(data.getTitle());
                if (!Utils.equals(mPlaybackData.getArtist(), data.getArtist())) mTxtSmallArtist.setText(data.getArtist());
                if (!Utils.equals(mPlaybackData.getTrack(), data.getTrack())) mTxtSmallTrack.setText(data.getTrack());
                if (!Utils.equals(mPlaybackData.getTime(), data.getTime())) mTxtSmallTime.setText(data.getTime());
                if (!Utils.equals(mPlaybackData.getImage(), data.getImage())) Glide.with(getContext()).load(data.getImage()).into(mImgSmall);
            } else {
                mTxtSmallTitle.setText(data.getTitle());
                mTxtSmallArtist.setText(data.getArtist());
                mTxtSmallTrack.setText(data.getTrack());
                mTxtSmallTime.setText(data.getTime());
                Glide.with(getContext()).load(data.getImage()).into(mImgSmall);
            }

            // Must be assigned before setChecked, so that onCheckedChanged sees a matching mode
            // and does not stop the playback that produced this metadata.
            mPlaybackData = data;
            mSwitchLive.setChecked(data.isLive());
        } else {
            // Null metadata clears the text fields but leaves the last image in place.
            System.out.println("null");
            mPlaybackData = null;
            mTxtSmallTitle.setText(null);
            mTxtSmallArtist.setText(null);
            mTxtSmallTrack.setText(null);
            mTxtSmallTime.setText(null);
        }
    }

    private void setContentFragment(boolean live) {
        // The catch covers commit failures such as the fragment's state having already been saved.
        try {
            getChildFragmentManager().beginTransaction()
                                     .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                                     .replace(R.id.playerContent, live ? mLiveFragment : mPodcastFragment)
                                     .commit();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives null, which onPlayerData skips for the live child while still
            // posting the refresh event.
            onPlayerData((PlayerData) intent.getSerializableExtra("EXTRA_PLAYER_DATA"));
        }
    };

    private void connectToSession(MediaSessionCompat.Token token) throws RemoteException {
        mController = new MediaControllerCompat(getActivity(), token);
        // The flag keeps the callback from being registered twice if onConnected fires again
        // before a clear.
        if (registered.compareAndSet(false, true)) {
            mController.registerCallback(mControllerCallback);
        }
        MediaControllerCompat.setMediaController(getActivity(), mController);
        mControls = mController.getTransportControls();
        // Feeds the current state and metadata into the callback at once, so the UI does not wait
        // for the next change.
        mControllerCallback.onPlaybackStateChanged(mController.getPlaybackState());
        mControllerCallback.onMetadataChanged(mController.getMetadata());
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // The service answers the init command with RESULT_OK and a bundle that carries
                // the audio session id for the podcast child.
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    mPodcastFragment.setAudioSessionId(resultData.getInt(PlayerService.KEY_AUDIO_SESSION_ID));
                }
            }
        };
        mController.sendCommand(PlayerService.COMMAND_INIT_PODCAST, null, receiver);
    }

    private void disconnectFromSession() {
        System.out.println("PlayerFragment.disconnectFromSession");
        // The finally block nulls the browser even when disconnect fails, so onStart always builds
        // a fresh one.
        try {
            mMediaBrowser.disconnect();
        } catch (IllegalStateException exception) {
            exception.printStackTrace();
        } finally {
            mMediaBrowser = null;
        }

        try {
            clearMediaController();
        } catch (IllegalStateException exception) {
            exception.printStackTrace();
        }
    }

    private void clearMediaController() {
        // compareAndSet resets the flag, so the next connectToSession registers the callback
        // again.
        if (mController != null && registered.compareAndSet(true, false)) {
            try { mController.unregisterCallback(mControllerCallback); } catch (Exception exception) { /* ignored */ }
            mController = null;
            mControls = null;
            MediaControllerCompat.setMediaController(getActivity(), null);
        }
    }

    /**
     * True while mControllerCallback is registered on a controller.
     */
    private AtomicBoolean registered = new AtomicBoolean(false);

    private final MediaControllerCompat.Callback mControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            System.out.println("PlayerFragment.onPlaybackStateChanged: " + state);
            if (state != null) {
                // Only STATE_PLAYING lets the podcast child advance its position, while buffering
                // still counts as playing for the button below.
                boolean playing = state.getState() == PlaybackStateCompat.STATE_PLAYING;
                mPodcastFragment.setPosition(state.getPosition(), state.getLastPositionUpdateTime(), playing);
                mPodcastFragment.setDuration(PlayerService.getDuration(state));
                // States not listed, such as connecting or skipping, leave the button as it is.
                switch (state.getState()) {
                    case PlaybackStateCompat.STATE_PLAYING:
                    case PlaybackStateCompat.STATE_BUFFERING:
                        setPlaying(true);
                        break;
                    case PlaybackStateCompat.STATE_PAUSED:
                    case PlaybackStateCompat.STATE_STOPPED:
                    case PlaybackStateCompat.STATE_NONE:
                    case PlaybackStateCompat.STATE_ERROR:
                        setPlaying(false);
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            metadataChanged(metadata);
        }

        @Override
        public void onSessionEvent(String event, Bundle extras) {
            System.out.println("PlayerFragment.onSessionEvent: " + event);
            // The audio session id can also come as a session event, besides the reply to the init
            // command.
            if (PlayerService.EVENT_AUDIO_SESSION_ID.equals(event) && extras != null) {
                mPodcastFragment.setAudioSessionId(extras.getInt(PlayerService.KEY_AUDIO_SESSION_ID));
            }
        }
    };

    /**
     * The zero-millisecond transition swaps the icon at once; the change guard matters because a
     * second reverseTransition would flip the drawable back.
     */
    private void setPlaying(boolean flag) {
        if (mPlaying != flag) {
            mPlaying = flag;
            if (mPlaying) {
                mPlayPauseDrawable.startTransition(0);
                mLblSmallPlay.setText(R.string.lbl_pause);
            } else {
                mPlayPauseDrawable.reverseTransition(0);
                mLblSmallPlay.setText(R.string.lbl_play);
            }
        }
    }

    /**
     * Does nothing until connected; with data it sends the parsed URL plus the metadata under
     * KEY_METADATA, and with null it resumes the current item.
     */
    public void play(PlaybackData data) {
        System.out.println("PlayerFragment.play: " + mControls + ", " + (data != null ? data.getUrl() : "null"));
        if (mControls != null) {
            if (data != null) {
                Bundle extras = new Bundle();
                extras.putParcelable(PlayerService.KEY_METADATA, data.asMetadata());
                mControls.playFromUri(Uri.parse(data.getUrl()), extras);
            } else mControls.play();
        }
    }

    public void pause() {
        System.out.println("PlayerFragment.pause: " + mControls);
        if (mControls != null) mControls.pause();
    }

    public void stop() {
        if (mControls != null) mControls.stop();
    }

    /**
     * Reads the controller's current state rather than mPlaying, so it does not depend on callback
     * timing.
     */
    public boolean isPlayingOrBuffering() {
        if (mController != null) {
            PlaybackStateCompat state = mController.getPlaybackState();
            return state != null && (state.getState() == PlaybackStateCompat.STATE_PLAYING || state.getState() == PlaybackStateCompat.STATE_BUFFERING);
        }
        return false;
    }

    private final MediaBrowserCompat.ConnectionCallback mConnectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            System.out.println("PlayerFragment.onConnected");
            try {
                // mMediaBrowser is assigned in onStart before connect(), so it is set when this
                // callback runs.
                connectToSession(mMediaBrowser.getSessionToken());
            } catch (RemoteException exception) {
                exception.printStackTrace();
            }
        }

        @Override
        public void onConnectionFailed() {
            System.out.println("PlayerFragment.onConnectionFailed");
        }

        @Override
        public void onConnectionSuspended() {
            System.out.println("PlayerFragment.onConnectionSuspended");
            // Drops only the controller; the browser object stays until onStop.
            clearMediaController();
        }
    };

}
