/*
 * getNotification records the latest metadata, state and token and then builds the notification. A
 * cover cache keyed by media id serves the metadata icon first and starts one download per id.
 * When a download finishes, the notification is redrawn only if it still shows that station and
 * the manager is not destroyed. Every button, including dismiss and cancel, is a broadcast
 * carrying a media key event. Its request code equals the key code, so each PendingIntent stays
 * distinct. The fixed notification id makes each notify replace the previous notification.
 */
package com.torlazo.fmworldapp.player_core.service.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.player_core.service.MediaPlaybackService;
import com.torlazo.fmworldapp.player_core.service.contentcatalogs.MusicLibrary;
import com.torlazo.fmworldapp.ui.MainActivity;

import java.util.HashMap;

/**
 * Costruisce la notifica del player (MediaStyle) con i comandi play / pausa.
 * I comandi arrivano alla MediaSession del servizio attraverso il MediaButtonReceiver.
 * La copertina della radio viene scaricata in background e la notifica aggiornata.
 */
public class MediaNotificationManager {

    private static final String TAG = "MediaNotificationManager";

    /**
     * A fixed id used by every notify and cancel here, so each update replaces the single
     * notification instead of adding another. It is public so that other code can post or cancel
     * under the same id.
     */
    public static final int NOTIFICATION_ID = 412;

    /**
     * The channel id used on Android O and later. An existing channel with this id is reused, not
     * recreated.
     */
    private static final String CHANNEL_ID = "com.torlazo.fmworldapp.player.channel";
    /**
     * The request code of the content intent only. Media button intents use their key code as the
     * request code instead.
     */
    private static final int REQUEST_CODE = 501;

    private final MediaPlaybackService mService;

    /**
     * Built once in the constructor. buildNotification picks one of these two actions depending on
     * whether playback is running.
     */
    private final NotificationCompat.Action mPlayAction;
    private final NotificationCompat.Action mPauseAction;
    private final NotificationManager mNotificationManager;

    // copertine già scaricate per id della radio
    private final HashMap<String, Bitmap> mAlbumArts = new HashMap<>();
    /**
     * The last inputs to getNotification. They are kept so that a finished cover download can
     * rebuild the same notification.
     */
    private MediaMetadataCompat mLastMetadata;
    private PlaybackStateCompat mLastState;
    private MediaSessionCompat.Token mLastToken;
    /**
     * Set by onDestroy. After that, finished downloads still fill the cache but no longer post a
     * notification.
     */
    private boolean mDestroyed = false;

    /**
     * A single-method callback that receives a downloaded bitmap.
     */
    public interface ImageCallbacks {
        void onImageLoaded(Bitmap bitmap);
    }

    public MediaNotificationManager(MediaPlaybackService service) {
        mService = service;

        mNotificationManager =
                (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);

        // Each action wraps a broadcast PendingIntent carrying a media key. The play and pause
        // intents have different request codes, their key codes, so the system keeps them apart.
        mPlayAction =
                new NotificationCompat.Action(
                        R.drawable.play_white,
                        "Play",
                        buildMediaButtonPendingIntent(KeyEvent.KEYCODE_MEDIA_PLAY));
        mPauseAction =
                new NotificationCompat.Action(
                        R.drawable.pause_white,
                        "Pausa",
                        buildMediaButtonPendingIntent(KeyEvent.KEYCODE_MEDIA_PAUSE));

        // Cancello la notifica del player rimasta da una esecuzione precedente
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Only raises the flag; it neither cancels the notification nor clears the cover cache.
     */
    public void onDestroy() {
        mDestroyed = true;
        Log.d(TAG, "onDestroy: ");
    }

    public NotificationManager getNotificationManager() {
        return mNotificationManager;
    }

    /**
     * Metadata and state must be non-null because both are dereferenced at once. The three
     * arguments are saved first so that updateShownNotification can rebuild later.
     */
    public Notification getNotification(MediaMetadataCompat metadata,
                                        PlaybackStateCompat state,
                                        MediaSessionCompat.Token token) {
        mLastMetadata = metadata;
        mLastState = state;
        mLastToken = token;

        // Only STATE_PLAYING counts as playing. For example, during STATE_BUFFERING the
        // notification offers the play action.
        boolean isPlaying = state.getState() == PlaybackStateCompat.STATE_PLAYING;
        MediaDescriptionCompat description = metadata.getDescription();
        NotificationCompat.Builder builder =
                buildNotification(state, token, isPlaying, description);
        return builder.build();
    }

    private NotificationCompat.Builder buildNotification(PlaybackStateCompat state,
                                                         MediaSessionCompat.Token token,
                                                         boolean isPlaying,
                                                         MediaDescriptionCompat description) {

        // Il canale serve da Android O in poi
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every build; createChannel itself skips creation once the channel exists.
            createChannel();
        }

        // Before Android O, NotificationCompat ignores the channel id.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mService, CHANNEL_ID);
        // The cancel button and the delete intent both send KEYCODE_MEDIA_STOP with the same
        // request code, so they resolve to the same PendingIntent. getAlbumArt, called for the
        // large icon, may start a download here.
        builder.setStyle(
                new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(token)
                        .setShowActionsInCompactView(0)
                        // per Android L e precedenti
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(
                                buildMediaButtonPendingIntent(KeyEvent.KEYCODE_MEDIA_STOP)))
                .setSmallIcon(R.drawable.play_white)
                // Apre l'app toccando la notifica
                .setContentIntent(createContentIntent())
                .setContentTitle(description.getTitle())
                .setContentText(mService.getString(R.string.app_name))
                .setLargeIcon(getAlbumArt(description))
                // Ferma il servizio quando la notifica viene cancellata
                .setDeleteIntent(buildMediaButtonPendingIntent(KeyEvent.KEYCODE_MEDIA_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Exactly one action is added: pause while playing, play otherwise. It is index 0, the one
        // the compact view shows.
        builder.addAction(isPlaying ? mPauseAction : mPlayAction);

        return builder;
    }

    // copertina della radio: scaricata una volta, nel frattempo quella del metadato (logo)
    private Bitmap getAlbumArt(MediaDescriptionCompat description) {
        final String mediaId = description.getMediaId();
        // Without a media id there is no cache key, so the metadata icon is returned and nothing
        // is downloaded.
        if (mediaId == null) {
            return description.getIconBitmap();
        }
        // Uses containsKey rather than a null check because the cached placeholder can itself be
        // null when the metadata has no icon.
        if (mAlbumArts.containsKey(mediaId)) {
            return mAlbumArts.get(mediaId);
        }
        // The placeholder is cached before the download starts, so each media id triggers at most
        // one download per manager. The callback later overwrites the placeholder with the
        // downloaded bitmap.
        mAlbumArts.put(mediaId, description.getIconBitmap());
        // The callback may run after the station has changed or the manager has been destroyed;
        // updateShownNotification filters out both cases.
        MusicLibrary.getAlbumBitmapUrl(mService, mediaId, new ImageCallbacks() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
                mAlbumArts.put(mediaId, bitmap);
                updateShownNotification(mediaId);
            }
        });
        // Until the download arrives, this build shows the metadata icon.
        return description.getIconBitmap();
    }

    // aggiorna la notifica con la copertina solo se è ancora visibile e della stessa radio
    private void updateShownNotification(String mediaId) {
        // Skips when destroyed, when no notification has been built yet, or when the cover belongs
        // to another station. For example, a download for id 12 that finishes after a switch to id
        // 7 only fills the cache.
        if (mDestroyed || mLastMetadata == null
                || !mediaId.equals(mLastMetadata.getDescription().getMediaId())) {
            return;
        }
        // getActiveNotifications exists from Android M onward. Below that the check is skipped,
        // and the notification is posted even if it was dismissed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean shown = false;
            for (StatusBarNotification notification : mNotificationManager.getActiveNotifications()) {
                if (notification.getId() == NOTIFICATION_ID) {
                    shown = true;
                }
            }
            if (!shown) {
                return;
            }
        }
        // Rebuilds from the saved inputs under the same id, so the visible notification is
        // replaced. getNotification re-reads the cache, which now holds the downloaded bitmap.
        mNotificationManager.notify(NOTIFICATION_ID,
                getNotification(mLastMetadata, mLastState, mLastToken));
    }

    /**
     * Needs Android O; its only caller checks the version. IMPORTANCE_LOW shows the notification
     * without sound.
     */
    private void createChannel() {
        if (mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Radio in riproduzione",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Comandi della radio in ascolto");
            channel.setShowBadge(false);
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Opens MainActivity. SINGLE_TOP reuses the activity if it is already on top, and
     * FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code.
     */
    private PendingIntent createContentIntent() {
        Intent openUI = new Intent(mService, MainActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(
                mService, REQUEST_CODE, openUI, PendingIntent.FLAG_CANCEL_CURRENT | immutableFlag());
    }

    // come MediaButtonReceiver.buildMediaButtonPendingIntent, con il flag immutable richiesto da Android 12
    private PendingIntent buildMediaButtonPendingIntent(int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // The explicit component sends the broadcast only to this app's MediaButtonReceiver.
        intent.setComponent(new ComponentName(mService, MediaButtonReceiver.class));
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // The request code is the key code, so play, pause and stop each get their own
        // PendingIntent. Their intents differ only in extras, which PendingIntent matching
        // ignores.
        return PendingIntent.getBroadcast(mService, keyCode, intent, immutableFlag());
    }

    /**
     * FLAG_IMMUTABLE exists from API 23; below that no flag is added.
     */
    private static int immutableFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }
}
