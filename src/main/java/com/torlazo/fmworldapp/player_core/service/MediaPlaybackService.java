/*
 * Runs the media browser service that owns the media session, the player adapter and the playback
 * notification. Transport commands from a controller arrive at MediaSessionCallback. On the phone
 * it resolves metadata from the static MusicLibrary. In car UI mode it resolves metadata from
 * MusicProvider through a lazily built QueueManager. The player reports back through
 * MediaPlayerListener, whose ServiceManager moves the service into and out of the foreground as
 * the state turns playing, paused or stopped. mPreparedMedia is the state shared between the
 * prepare and play callbacks; when it is null, onPlay prepares first, and each successful play
 * opens a statistics session.
 */
package com.torlazo.fmworldapp.player_core.service;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.torlazo.fmworldapp.http.API;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.manager.sessionManager.SessionManager;
import com.torlazo.fmworldapp.player_core.MediaSession2Compat;
import com.torlazo.fmworldapp.player_core.service.contentcatalogs.MusicLibrary;
import com.torlazo.fmworldapp.player_core.service.notification.MediaNotificationManager;
import com.torlazo.fmworldapp.player_core.service.players.MediaPlayerAdapter;
import com.torlazo.fmworldapp.player_core.utils.QueueManager;
import com.torlazo.fmworldapp.service.MediaIDHelper;
import com.torlazo.fmworldapp.player_core.service.contentcatalogs.MusicProvider;
import com.torlazo.fmworldapp.utils.CoolFunctions;
import com.torlazo.fmworldapp.utils.FirebaseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides a MediaBrowser through a service. It exposes the media library to a browsing
 * client, through the onGetRoot and onLoadChildren methods. It also creates a MediaSession and
 * exposes it through its MediaSession.Token, which allows the client to create a MediaController
 * that connects to and send control commands to the MediaSession remotely. In car mode the
 * catalogue comes from the MusicProvider, otherwise from the MusicLibrary.
 */
public class MediaPlaybackService extends MediaBrowserServiceCompat {

    private static final String TAG = MediaPlaybackService.class.getSimpleName();

    private MediaNotificationManager mMediaNotificationManager;
    private MediaSession2Compat mSession;
    private MediaSessionCallback mCallback;
    private PlayerAdapter mPlayback;
    /**
     * Set when the service first sends itself a start intent on a playing state, and cleared when
     * playback stops, so the intent is sent once per playing run.
     */
    private boolean mServiceInStartedState;
    /**
     * Holds the service itself; the inner classes use it for car mode checks, Firebase events and
     * statistics session calls.
     */
    private Context context;
    /**
     * Created only in car UI mode, either in onCreate or lazily by onLoadChildren and
     * isReadyToPlay; the phone path uses MusicLibrary and leaves this null.
     */
    MusicProvider mMusicProvider; // carrello Brani
    /**
     * Built lazily by checkQueueManager on the first car mode command; code that reads
     * mQueueManager directly calls checkQueueManager first in the same method.
     */
    QueueManager mQueueManager; // manager della coda


    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "FM-World lanciato");

        context = this;

        // Costruisco la sessione
        mSession = new MediaSession2Compat(this, "MusicService");
        // setto i diversi media callback
        mCallback = new MediaSessionCallback();
        mSession.setCallback(mCallback);
        // These flags route media buttons and transport controls from the system to mCallback.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Publishing the token lets browser clients build a MediaController bound to this session.
        setSessionToken(mSession.getSessionToken());
        // creo una istanza della MediaNotificationManager
        mMediaNotificationManager = new MediaNotificationManager(this);
        // istanziamo il player collegandolo al suo listener
        mPlayback = new MediaPlayerAdapter(this, new MediaPlayerListener());
        Log.d(TAG, "FM-World is in Car mode: " + CoolFunctions.isCarUiMode(context));
        // In car mode the catalogue load starts at once with no callback, so later browse or play
        // requests may find it already initialized.
        if (CoolFunctions.isCarUiMode(context)) {
            // creo l'istanza del musicProvider
            mMusicProvider = new MusicProvider();
            mMusicProvider.retrieveMediaAsync(null /* Callback */);

        }
        Log.d(TAG, "onCreate: MusicService creating MediaSession, and MediaNotificationManager");
    }

    /**
     * Creates the QueueManager on first use with whatever mMusicProvider holds at that moment, and
     * returns the same instance afterwards. Its listener pushes metadata, the queue list and its
     * title into the session. Retrieval errors and index changes are only logged.
     */
    private QueueManager checkQueueManager() {
        if (mQueueManager == null) {
            mQueueManager = new QueueManager(mMusicProvider, getResources(),
                    new QueueManager.MetadataUpdateListener() {
                        @Override
                        public void onMetadataChanged(MediaMetadataCompat metadata) {
                            Log.d("queueM", "onMetadataChanged");
                            mSession.setMetadata(metadata);
                        }

                        @Override
                        public void onMetadataRetrieveError() {
                            Log.d("queueM", "onMetadataRetrieveError");
                        }

                        @Override
                        public void onCurrentQueueIndexUpdated(int queueIndex) {
                            Log.d("queueM", "onCurrentQueueIndexUpdated");
                        }

                        @Override
                        public void onQueueUpdated(String title,
                                                   List<MediaSessionCompat.QueueItem> newQueue) {

                            mSession.setQueue(newQueue);
                            mSession.setQueueTitle(title);
                        }
                    });
        }
        return mQueueManager;
    }

    /**
     * True only when MusicLibrary has a non-null, non-empty playing queue; the phone skip commands
     * check it so they never move through an empty or absent queue.
     */
    private boolean checkMusicManager() {
        if (MusicLibrary.getPlayingQueue() != null && MusicLibrary.getPlayingQueue().size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // The user dismissed the app from the task switcher; stop playback and clean up any
        // service state
        stopSelf();
    }

    /**
     * Releases the notification manager, then the player, then the session; each step is
     * null-checked so teardown does not depend on which objects were created.
     */
    @Override
    public void onDestroy() {
        // Rilascio del MediaNotification
        if (mMediaNotificationManager != null) {
            mMediaNotificationManager.onDestroy();
        }
        // Stop del media player
        if (mPlayback != null) {
            mPlayback.stop();
        }
        // rilascio della sessione e rilascio di tutte le risorse legate
        if (mSession != null) {
            mSession.release();
        }
        Log.d(TAG, "onDestroy: MediaPlayerAdapter stopped, and MediaSession released");
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Any client gets the same root id with no extras, whatever its package, uid or hints.
        return new BrowserRoot("__ROOT__", null);
    }

    /**
     * Outside car UI mode the browse tree is always empty. In car mode an __EMPTY_ROOT__ parent
     * also yields an empty list. Otherwise, children come straight from MusicProvider when its
     * catalogue is loaded, or the result is detached and filled once the async retrieval calls
     * back.
     */
    @Override
    public void onLoadChildren(String parentMediaId,
                               final Result<List<MediaBrowserCompat.MediaItem>> result) {
        if (!CoolFunctions.isCarUiMode(context)) {
            Log.d("yyyy", "is in car");
            result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
        } else {
            if (mMusicProvider == null) {
                mMusicProvider = new MusicProvider();
            }

            if ("__EMPTY_ROOT__".equals(parentMediaId)) {

                result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());

            } else if (mMusicProvider.isInitialized()) {
                result.sendResult(mMusicProvider.getChildren(parentMediaId, getResources()));
            } else {
                // The framework requires either sendResult or detach before this method returns;
                // detach allows the result to be sent later from the callback.
                result.detach();
                mMusicProvider.retrieveMediaAsync(new MusicProvider.Callback() {
                    @Override
                    public void onMusicCatalogReady(boolean success) {
                        // Sent whether or not success is true, so the client receives whatever
                        // getChildren returns at that point.
                        result.sendResult(
                                mMusicProvider.getChildren(parentMediaId, getResources()));
                    }
                });
            }
        }
    }

    /**
     * Receives player reports and mirrors them into the session, DataManager and the service's
     * foreground state.
     */
    public class MediaPlayerListener extends PlaybackInfoListener {

        private final ServiceManager mServiceManager;

        MediaPlayerListener() {
            mServiceManager = new ServiceManager();
        }

        @Override
        public void onPlaybackStateChange(PlaybackStateCompat state) {
            // notifica il cambio di stato al session Manager
            mSession.setPlaybackState(state);

            // Mi gestisco lo stato in base a questo state
            switch (state.getState()) {
                case PlaybackStateCompat.STATE_PLAYING:
                    mServiceManager.moveServiceToStartedState(state);
                    break;
                case PlaybackStateCompat.STATE_PAUSED:
                    mServiceManager.updateNotificationForPause(state);
                    break;
                case PlaybackStateCompat.STATE_STOPPED:
                    mServiceManager.moveServiceOutOfStartedState(state);
                    break;
                default:

            }
        }

        @Override
        public void onMetadataChange(String metadata) {
            Log.d("TEST_META", "Metadati Service: " + metadata);
            // Metadata arrives as a plain string and is passed to the session wrapper and to
            // DataManager as well.
            mSession.setMetadata(metadata);
            DataManager.getInstance().updateMetadata(metadata);
        }

        /*
        Classe privata per lo start/stop service
         */
        class ServiceManager {

            /**
             * Builds the notification for the current media and, on the first playing state,
             * starts this service so it keeps running after clients unbind. It then promotes the
             * service to the foreground with that notification.
             */
            private void moveServiceToStartedState(PlaybackStateCompat state) {
                Notification notification =
                        mMediaNotificationManager.getNotification(
                                mPlayback.getCurrentMedia(), state, getSessionToken());

                if (!mServiceInStartedState) {
                    ContextCompat.startForegroundService(
                            MediaPlaybackService.this,
                            new Intent(MediaPlaybackService.this, MediaPlaybackService.class));

                    mServiceInStartedState = true;
                }
                // notifica Foreground
                startForeground(MediaNotificationManager.NOTIFICATION_ID, notification);
            }

            /**
             * Leaves the foreground but keeps the notification (false). It then reposts the paused
             * notification under the same id, so it replaces the playing one instead of adding a
             * second.
             */
            private void updateNotificationForPause(PlaybackStateCompat state) {
                // tolgo il servizio dallo stato Foreground
                stopForeground(false);
                Notification notification =
                        mMediaNotificationManager.getNotification(
                                mPlayback.getCurrentMedia(), state, getSessionToken());
                mMediaNotificationManager.getNotificationManager()
                        .notify(MediaNotificationManager.NOTIFICATION_ID, notification);
            }

            /**
             * Removes the notification (true) and stops the service. Resetting the flag means the
             * next PLAYING state sends a new start intent.
             */
            private void moveServiceOutOfStartedState(PlaybackStateCompat state) {
                // tolgo il servizio dallo stato Foreground e gli dico che può essere killato
                stopForeground(true);
                stopSelf();
                mServiceInStartedState = false;
            }
        }
    }

    /*
    classe per la gestione della callback del MediaSession
     */
    public class MediaSessionCallback extends MediaSessionCompat.Callback {
        /**
         * Metadata resolved by the prepare methods and consumed by onPlay; play-from and skip
         * commands clear it so that onPlay resolves the new item.
         */
        private MediaMetadataCompat mPreparedMedia;

        /**
         * Resolves mPreparedMedia for the current item. On the phone it looks up DataManager's
         * current radio id in MusicLibrary; in car mode it uses the QueueManager's current queue
         * item. If mPreparedMedia is still null afterwards, including from an earlier call, the
         * session is deactivated.
         */
        @Override
        public void onPrepare() {
            super.onPrepare();
            Log.d(TAG, "onPrepare");

            if (!CoolFunctions.isCarUiMode(context)) {
                if (DataManager.getInstance().getCurrentRadio() != null && DataManager.getInstance().getCurrentRadio().getId() != null) {
                    // Example: with the catalogue loaded but radio 42 absent from MusicLibrary,
                    // the method returns here and leaves mPreparedMedia and the session untouched.
                    if (isReadyToPlay() && MusicLibrary.getMediaItemFromId(String.valueOf(DataManager.getInstance().getCurrentRadio().getId())) == null) {
                        return;
                    } else {
                        MediaBrowserCompat.MediaItem item =
                                MusicLibrary.getMediaItemFromId(String.valueOf(DataManager.getInstance().getCurrentRadio().getId()));
                        if (item != null &&
                                item.getDescription() != null &&
                                item.getDescription().getMediaId() != null) {
                            String id = item.getDescription().getMediaId();
                            mPreparedMedia = MusicLibrary.getMetadata(MediaPlaybackService.this, id);
                        }
                    }
                }
            } else {
                // With the provider loaded but no current queue item, it returns without changing
                // mPreparedMedia or the session.
                if (isReadyToPlay() && checkQueueManager().getCurrentMusic() == null) {
                    return;
                } else {
                    MediaSessionCompat.QueueItem item =
                            checkQueueManager().getCurrentMusic();
                    if (item != null &&
                            item.getDescription() != null &&
                            item.getDescription().getMediaId() != null) {
                        // The queue item's media id goes through MediaIDHelper to get the id that
                        // MusicProvider looks up, together with the queue item itself.
                        String mediaId = MediaIDHelper.extractMusicIDFromMediaID(
                                item.getDescription().getMediaId());
                        mPreparedMedia = mMusicProvider.getMetadata(MediaPlaybackService.this,
                                mediaId, mQueueManager.getCurrentMusic());
                    }
                }
            }

            // controllo il metadato
            if (mPreparedMedia == null) {
                // Nothing to play.
                mSession.setActive(false);
                return;
            }

            // Metadata is set before activation, so the session carries the new item when it
            // becomes active.
            mSession.setMetadata(mPreparedMedia);

            if (!mSession.isActive()) {
                mSession.setActive(true);
            }
        }

        /**
         * The phone path reads metadata straight from MusicLibrary. The car path first rebuilds
         * the queue around mediaId, so the QueueManager's current item is that media when metadata
         * is fetched.
         */
        @Override
        public void onPrepareFromMediaId(String mediaId, Bundle extras) {
            super.onPrepareFromMediaId(mediaId, extras);
            Log.d(TAG, "onPreparedFromMediaId");
            if (!CoolFunctions.isCarUiMode(context)) {
                mPreparedMedia =
                        MusicLibrary.getMetadata(MediaPlaybackService.this, mediaId);

            } else {
                checkQueueManager().setQueueFromMusic(mediaId);
                mPreparedMedia = mMusicProvider.getMetadata(MediaPlaybackService.this, mediaId, mQueueManager.getCurrentMusic());
            }
            // controllo il metadato
            if (mPreparedMedia == null) {
                // Nothing to play.
                mSession.setActive(false);
                return;
            }

            mSession.setMetadata(mPreparedMedia);

            if (!mSession.isActive()) {
                mSession.setActive(true);
            }
        }

        /**
         * Does nothing until the catalogue is loaded. If nothing is prepared, it prepares from the
         * current item. It logs a Firebase event marked favourite or not, then starts playback and
         * a statistics session. If preparation gave no media id, any open statistics session is
         * closed instead.
         */
        @Override
        public void onPlay() {
            super.onPlay();
            Log.d(TAG, "onPlay");

            if (!isReadyToPlay()) {
                // catalogue not loaded yet
                return;
            }

            if (mPreparedMedia == null) {
                onPrepare();
            }

            /*
            codice per firebase
             */
            int radio_id = -1;
            if (mPreparedMedia != null && mPreparedMedia.getDescription() != null && mPreparedMedia.getDescription().getMediaId() != null) {
                // The media id is read as the numeric radio id; radio_id stays -1 when there is
                // none, and that skips the analytics event.
                radio_id = Integer.parseInt(mPreparedMedia.getDescription().getMediaId());
            }

            if (radio_id != -1) {
                if (API.isFavoriteByID(radio_id)) {
                    // registra su Firebase lo streaming di una radio preferita
                    FirebaseManager.getInstance(context).LogEvents(FirebaseManager.FIREBASE_KEY.RadioPlay_favorite, (String) mPreparedMedia.getDescription().getTitle());
                } else {
                    // registra su Firebase lo streaming di una radio
                    FirebaseManager.getInstance(context).LogEvents(FirebaseManager.FIREBASE_KEY.RadioPlay, (String) mPreparedMedia.getDescription().getTitle());

                }
            }
            // riproduco il file preparato
            if (mPreparedMedia != null
                    && mPreparedMedia.getDescription() != null
                    && mPreparedMedia.getDescription().getMediaId() != null) {
                // startNewSession reads mPreparedMedia, so it runs only inside this null check.
                mPlayback.playFromMedia(mPreparedMedia, context);
                // Avvio la sessione per la statistica
                startNewSession();
            } else {
                // Fermo la sessione di statistica
                stopSession();
            }
        }

        /**
         * Clears mPreparedMedia so that onPlay cannot replay an earlier item. On the phone it
         * prepares and plays only if MusicLibrary knows mediaId. In car mode the queue is rebuilt
         * around mediaId, and onPlay's own onPrepare resolves metadata from the queue's current
         * item.
         */
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.d(TAG, "onPlayFromMediaId");

            if (!isReadyToPlay()) {
                // catalogue not loaded yet
                return;
            }
            mPreparedMedia = null;
            if (!CoolFunctions.isCarUiMode(context)) {

                if (MusicLibrary.getMediaItemFromId(mediaId) == null) {
                    Log.d(TAG, "Nessuna traccia Riproducibile");
                } else {
                    if (mPreparedMedia == null) {
                        onPrepareFromMediaId(mediaId, extras);
                    }
                    onPlay();
                }
            } else {

                // il mediaId univoco è solo l'id di quella radio
                checkQueueManager().setQueueFromMusic(mediaId);

                if (mQueueManager.getCurrentMusic() == null) {
                    Log.d(TAG, "Nessuna traccia Riproducibile");
                } else {
                    onPlay();
                }
            }
        }

        /**
         * In car mode the catalogue is reloaded before searching, and a search with no match falls
         * back to a random queue before playing; nothing happens if the provider is null. On the
         * phone the item MusicLibrary returns for the query is prepared and played, and a null
         * result does nothing.
         */
        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            Log.d("onPlayFromSearch", query);
            mPreparedMedia = null;
            if (CoolFunctions.isCarUiMode(context)) {

                if (mMusicProvider != null)
                    mMusicProvider.retrieveMediaAsync(new MusicProvider.Callback() {
                        @Override
                        public void onMusicCatalogReady(boolean success) {
                            if (!success) {
                                Log.d(TAG, "Error could not load catalog");
                            }

                            // Ensures mQueueManager exists before it is dereferenced below.
                            checkQueueManager();

                            if (mQueueManager.setQueueFromSearch(query, extras)) {
                                mQueueManager.updateMetadata();
                                onPlay();
                            } else {

                                mQueueManager.setRandomQueue();
                                mQueueManager.updateMetadata();
                                onPlay();
                                Log.d(TAG, "Error could not load catalog");
                            }
                        }
                    });
            } else {

                MediaBrowserCompat.MediaItem item =
                        MusicLibrary.getMediaItemFromQuery(query);

                if (item != null) {
                    onPrepareFromMediaId(item.getMediaId(), extras);
                    onPlay();
                }
            }
        }

        /**
         * In car mode it moves the QueueManager position by +1 and plays only when the move
         * succeeded. On the phone it moves MusicLibrary's queue and points DataManager's current
         * radio at the new item's numeric id. It then clears mPreparedMedia.
         */
        @Override
        public void onSkipToNext() {
            super.onSkipToNext();

            if (CoolFunctions.isCarUiMode(context)) {
                checkQueueManager();

                Log.d(TAG, "skipToNext");
                if (mQueueManager.skipQueuePosition(1)) {
                    mPreparedMedia = null;
                    mQueueManager.updateMetadata();
                    onPlay();
                } else {
                    Log.d(TAG, "Cannot skip");
                }

            } else {
                if (checkMusicManager() && isReadyToPlay()) {
                    MusicLibrary.skipQueuePosition(1);
                    if (MusicLibrary.getCurrentMusicItem() != null) {
                        // onPrepare reads the current radio from DataManager, so updating it here
                        // is what makes onPlay pick up the new item.
                        setCurrentRadio(Integer.parseInt(MusicLibrary.getCurrentMusicItem().getDescription().getMediaId()));

                        mPreparedMedia = null;
                        onPlay();
                    }
                }
            }
        }

        /**
         * Looks up the radio in DataManager and makes it current, but only on the phone path and
         * once the catalogue is ready. Exceptions are logged, and a failed lookup leaves the
         * current radio unchanged.
         */
        private void setCurrentRadio(int radioId) {
            if (!CoolFunctions.isCarUiMode(context)) {
                if (isReadyToPlay()) {
                    DataManager dataManager = DataManager.getInstance();
                    try {
                        dataManager.setCurrentRadio(dataManager.getRadioById(radioId));
                    } catch (Exception e) {
                        Log.e(TAG, "Set current Radio da service: " + e.getMessage());
                    }
                }
            }
        }

        /**
         * Same flow as onSkipToNext with a step of -1; whether a move before the first item is
         * refused is decided by QueueManager and MusicLibrary.
         */
        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            if (CoolFunctions.isCarUiMode(context)) {
                checkQueueManager();
                Log.d(TAG, "skipToPrev");
                if (mQueueManager.skipQueuePosition(-1)) {
                    mPreparedMedia = null;
                    mQueueManager.updateMetadata();
                    onPlay();
                } else {
                    Log.d(TAG, "Cannot skip");
                }
            } else {

                if (checkMusicManager() && isReadyToPlay()) {
                    MusicLibrary.skipQueuePosition(-1);
                    if (MusicLibrary.getCurrentMusicItem() != null) {

                        setCurrentRadio(Integer.parseInt(MusicLibrary.getCurrentMusicItem().getDescription().getMediaId()));

                        mPreparedMedia = null;
                        onPlay();
                    }
                }
            }
        }

        /**
         * The statistics session is closed only if audio was playing; the player is paused either
         * way.
         */
        @Override
        public void onPause() {
            Log.d(TAG, "onPause");
            if (mPlayback.isPlaying()) {
                stopSession();
            }
            mPlayback.pause();
        }

        /**
         * Like onPause, but it also stops the player and deactivates the session.
         */
        @Override
        public void onStop() {
            Log.d(TAG, "onStop");
            if (mPlayback.isPlaying()) {
                stopSession();
            }
            mPlayback.stop();
            mSession.setActive(false);
        }

        /**
         * Any custom action, whatever its name, toggles the favourite flag in the player. When the
         * provider exists, the browse lists are also rebuilt from preferences.
         */
        @Override
        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);
            Log.d("test", "wow");
            // Quando salvo / tolgo dalla preferenza lo streaming,
            // mi ricostruisco la lista
            mPlayback.setFavorite();
            if (mMusicProvider != null) {
                mMusicProvider.buildListsByPref();
            }
        }

        /**
         * In car mode, readiness is MusicProvider's initialized flag, and the provider is created
         * if it is missing. On the phone, readiness is a non-empty MusicLibrary item list.
         */
        private boolean isReadyToPlay() {
            if (CoolFunctions.isCarUiMode(context)) {
                if (mMusicProvider == null) {
                    mMusicProvider = new MusicProvider();
                }
                return mMusicProvider.isInitialized();
            } else {
                return !(MusicLibrary.getMediaItems().size() == 0);
            }
        }

        // Avvia una sessione di streaming,
        // per la statistica e la Map degli ascoltatori
        private void startNewSession() {
            // Reports the prepared radio's numeric id and title as a new audio session, tagged by
            // car UI or phone; onPlay calls this only after checking that the media id is present.
            int current_radio_id = Integer.parseInt(mPreparedMedia.getDescription().getMediaId());
            String current_radio_name = String.valueOf(mPreparedMedia.getDescription().getTitle());

            if (CoolFunctions.isCarUiMode(context)) {
                SessionManager.sendNewSession(context, current_radio_id, "audio", current_radio_name, "android_auto");
            } else {
                SessionManager.sendNewSession(context, current_radio_id, "audio", current_radio_name, "android_phone");
            }
        }

        // stoppa la sessione in caso di pause/stop per le statistiche
        private void stopSession() {
            SessionManager.closeSession(context);
        }
    }
}
