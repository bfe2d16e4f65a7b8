/*
 * Builds the media-style playback notification for PlayerService and decides whether it puts the
 * service in the foreground or only updates the posted notification. startNotification goes
 * through createNotification, which adds play/pause and stop actions that point back at the
 * service. It fills the text from metadata, sets the chronometer from the playback state and
 * starts a Glide load of the artwork. When the bitmap arrives, the same builder is rebuilt with
 * the icon and posted again under the one fixed id. mNotificationTarget tracks the pending image
 * load, so each new notification, and stopNotification, clears the previous load before it can
 * overwrite newer content.
 */
package ro.solsabex.virginradio.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.activity.SplashActivity;
import ro.solsabex.virginradio.model.PlaybackData;

/**
 * Builds and shows the playback notification for the player service.
 */
public class MediaNotificationManager {

    /**
     * The channel id must match the one passed to every Builder; on Android O and later the
     * constructor registers this channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "VirginRadio";
    private static final String NOTIFICATION_CHANNEL_NAME = "VirginRadio";

    /**
     * The same id is used by startForeground, notify and the image callback, so each post replaces
     * the previous notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 7529;
    /**
     * The three service PendingIntents share this request code but stay distinct because their
     * intents have different actions. FLAG_CANCEL_CURRENT replaces any earlier matching one.
     */
    private static final int REQUEST_CODE = 99;

    private final NotificationManagerCompat mNotificationManager;
    private final PlayerService mService;

    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;

    /**
     * The Glide target for the artwork of the last built notification, or null when no load is
     * pending.
     */
    private SimpleTarget<Bitmap> mNotificationTarget;

    public MediaNotificationManager(PlayerService service) {
        mService = service;
        mNotificationManager = NotificationManagerCompat.from(service);
        // Channels exist only from Android O. Low importance and a null sound keep track updates
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            channel.setLightColor(Color.RED);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setSound(null, null);

            NotificationManager notificationManager = (NotificationManager)
                    service.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        Intent pauseIntent = new Intent(service, PlayerService.class)
                .setAction(PlayerService.ACTION_PAUSE);
        mPauseIntent = PendingIntent.getService(service, REQUEST_CODE, pauseIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        Intent playIntent = new Intent(service, PlayerService.class)
                .setAction(PlayerService.ACTION_PLAY);
        mPlayIntent = PendingIntent.getService(service, REQUEST_CODE, playIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        Intent stopIntent = new Intent(service, PlayerService.class)
                .setAction(PlayerService.ACTION_CLOSE);
        mStopIntent = PendingIntent.getService(service, REQUEST_CODE, stopIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Starts from a state with no notifications from this app posted.
        mNotificationManager.cancelAll();
    }

    public void startNotification(PlaybackStateCompat state, MediaMetadataCompat metadata) {
        // Clearing the old target first stops a late artwork load for the previous metadata from
        // posting its stale builder over the new notification.
        if (mNotificationTarget != null) {
            Glide.with(mService).clear(mNotificationTarget);
            mNotificationTarget = null;
        }

        Notification notification = createNotification(state, metadata);
        if (notification != null) {
            // Playing, buffering and STATE_NONE promote the service to the foreground. Every other
            // state only posts the notification through notify and leaves foreground status as it
            // was.
            if (isPlayingOrBuffering(state) || state.getState() == PlaybackStateCompat.STATE_NONE) {
                mService.startForeground(NOTIFICATION_ID, notification);
            } else {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }
    }

    /**
     * Removes the notification and takes the service out of the foreground.
     */
    public void stopNotification() {
        if (mNotificationTarget != null) {
            Glide.with(mService).clear(mNotificationTarget);
            mNotificationTarget = null;
        }

        // cancelAll removes every notification this app posted, not just NOTIFICATION_ID.
        mNotificationManager.cancelAll();
        mService.stopForeground(true);
    }

    /**
     * Returns null for a null state; otherwise it builds a fresh builder on each call. loadBitmap
     * captures that builder, so the image callback rebuilds this same configured notification with
     * the large icon added.
     */
    private Notification createNotification(PlaybackStateCompat state,
                                            MediaMetadataCompat metadata) {
        if (state == null) {
            return null;
        }

        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(mService, NOTIFICATION_CHANNEL_ID);

        addPlayPauseAction(builder, state);
        Uri imageUri = null;
        // These fallback texts apply only when metadata is null. With metadata, each value comes
        // from the description and may itself be null.
        CharSequence title = "VirginRadio", subtitle = "Music", artist = "Music";
        if (metadata != null) {
            MediaDescriptionCompat description = metadata.getDescription();

            title = description.getTitle();
            subtitle = description.getSubtitle();
            artist = PlaybackData.getArtist(metadata);
            imageUri = description.getIconUri();
        }
        // setShowActionsInCompactView(0) shows only the first added action, the play/pause toggle,
        // in the collapsed view.
        builder.setDefaults(0)
                .setStyle(new MediaStyle()
                        .setShowActionsInCompactView(0)
                        .setShowCancelButton(true)
                        .setMediaSession(mService.getSessionToken()))
                .setColor(ContextCompat.getColor(mService, R.color.vrRed))
                .setSmallIcon(R.drawable.ic_star)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(createContentIntent())
                .setContentTitle(title)
                .setContentText(subtitle)
                .setSubText(artist)
                .setSound(null);

        setNotificationPlaybackState(builder, state);
        setDeleteIntent(builder);

        // The notification returned below has a large icon only if Glide delivered the bitmap
        // before build. Otherwise the callback adds the icon and posts the notification again
        // under the same id.
        loadBitmap(builder, imageUri);
        return builder.build();
    }

    private void loadBitmap(NotificationCompat.Builder builder, Uri imageUri) {
        // A null uri starts no load and leaves mNotificationTarget null.
        if (imageUri != null) {
            mNotificationTarget = Glide.with(mService).asBitmap().load(imageUri)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource,
                                                    Transition<? super Bitmap> transition) {
                            try {
                                builder.setLargeIcon(resource);
                                // The artwork update goes through notify, never startForeground,
                                // so it does not change foreground status. A RuntimeException from
                                // build or notify is printed and swallowed.
                                mNotificationManager.notify(NOTIFICATION_ID,
                                        builder.build());
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    private void addPlayPauseAction(NotificationCompat.Builder builder,
                                    PlaybackStateCompat state) {
        String label;
        int icon;
        PendingIntent intent;

        // Playing or buffering shows Pause and anything else shows Play. Stop is always added
        // second, which keeps the toggle at index 0 for the compact view.
        if (isPlayingOrBuffering(state)) {
            label = mService.getString(R.string.label_pause);
            icon = android.R.drawable.ic_media_pause;
            intent = mPauseIntent;
        } else {
            label = mService.getString(R.string.label_play);
            icon = android.R.drawable.ic_media_play;
            intent = mPlayIntent;
        }

        builder.addAction(new NotificationCompat.Action(icon, label, intent));
        builder.addAction(new NotificationCompat.Action(R.drawable.ic_media_stop,
                mService.getString(R.string.label_stop), mStopIntent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder,
                                              PlaybackStateCompat state) {
        if (state == null) {
            mService.stopForeground(true);
            mNotificationManager.cancelAll();
            return;
        }

        // The chronometer counts from now minus the position. For example, a position of 30000 ms
        // gives a start time 30 s ago. A negative position hides the time.
        if (isPlayingOrBuffering(state) && state.getPosition() >= 0) {
            builder.setWhen(System.currentTimeMillis() - state.getPosition())
                    .setShowWhen(true)
                    .setUsesChronometer(true);
        } else {
            builder.setWhen(0).setShowWhen(false).setUsesChronometer(false);
        }

        // The notification is ongoing only while playing or buffering, so a paused notification
        // can be swiped away, which fires the delete intent.
        builder.setOngoing(isPlayingOrBuffering(state));
    }

    /**
     * Set the intent that needs to be fired when the user deletes the notification.
     */
    private void setDeleteIntent(NotificationCompat.Builder builder) {
        Intent intent = new Intent(mService, PlayerService.class);
        intent.setAction(PlayerService.ACTION_CLOSE);

        // Request code 0 differs from the stop action's REQUEST_CODE, so this PendingIntent exists
        // alongside that one even though both send ACTION_CLOSE.
        builder.setDeleteIntent(PendingIntent.getService(mService, 0, intent, 0));
    }

    private PendingIntent createContentIntent() {
        Intent openUI = new Intent(mService, SplashActivity.class);
        // SINGLE_TOP reuses the splash activity if it is already on top instead of stacking
        // another copy.
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(mService, REQUEST_CODE, openUI,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * A null state counts as not playing, so callers may pass it unchecked.
     */
    private static boolean isPlayingOrBuffering(PlaybackStateCompat state) {
        return state != null && (state.getState() == PlaybackStateCompat.STATE_PLAYING ||
                state.getState() == PlaybackStateCompat.STATE_BUFFERING);
    }

}
