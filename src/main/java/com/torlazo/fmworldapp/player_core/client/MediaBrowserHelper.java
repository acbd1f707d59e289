/*
 * Manages one connection to a media browser service across a client's lifecycle. onStart builds
 * and connects the browser. The connection callback then creates the controller, pushes the
 * current metadata and playback state to every registered callback, runs the onConnected hook and
 * subscribes to the root. Three inner callbacks share the helper's mutable browser, controller and
 * callback list. Transport controls work only between a completed connection and onStop or a
 * suspension; both of those drop the controller and report a null playback state.
 */
package com.torlazo.fmworldapp.player_core.client;

import android.content.ComponentName;
import android.content.Context;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Collega un client (l'Activity) al MediaBrowserServiceCompat indicato: si connette in onStart,
 * crea il MediaControllerCompat sulla sessione del servizio, si iscrive ai figli della root
 * e inoltra i cambi di stato e di metadati ai callback registrati.
 */
public class MediaBrowserHelper {

    private static final String TAG = MediaBrowserHelper.class.getSimpleName();

    private final Context mContext;
    /**
     * The service class that the ComponentName built in onStart points at.
     */
    private final Class<? extends MediaBrowserServiceCompat> mMediaBrowserServiceClass;

    /**
     * Holds the client callbacks that receive forwarded metadata, playback, queue and
     * session-destroyed events. registerCallback appends without checking for duplicates, so a
     * callback added twice is notified twice.
     */
    private final List<MediaControllerCompat.Callback> mCallbackList = new ArrayList<>();

    private final MediaBrowserConnectionCallback mMediaBrowserConnectionCallback;
    /**
     * The same instance is registered in onConnected and unregistered in onStop. This is why it is
     * created once in the constructor and not per connection.
     */
    private final MediaControllerCallback mMediaControllerCallback;
    private final MediaBrowserSubscriptionCallback mMediaBrowserSubscriptionCallback;

    /**
     * Null until onStart and again after onStop. onStart uses the null value to decide whether to
     * create and connect a new browser.
     */
    private MediaBrowserCompat mMediaBrowser;
    /**
     * Set only in the connection callback's onConnected. It is null before that, after onStop and
     * after a suspension, and getTransportControls checks for this.
     */
    private MediaControllerCompat mMediaController;

    public MediaBrowserHelper(Context context,
                              Class<? extends MediaBrowserServiceCompat> serviceClass) {
        mContext = context;
        mMediaBrowserServiceClass = serviceClass;

        mMediaBrowserConnectionCallback = new MediaBrowserConnectionCallback();
        mMediaControllerCallback = new MediaControllerCallback();
        mMediaBrowserSubscriptionCallback = new MediaBrowserSubscriptionCallback();
    }

    /**
     * Creates and connects a browser only when none exists, so repeated onStart calls without
     * onStop do not open a second connection.
     */
    public void onStart() {
        if (mMediaBrowser == null) {
            mMediaBrowser = new MediaBrowserCompat(
                    mContext,
                    new ComponentName(mContext, mMediaBrowserServiceClass),
                    mMediaBrowserConnectionCallback,
                    null);
            // Connecting is asynchronous: the result arrives in MediaBrowserConnectionCallback, so
            // getTransportControls keeps throwing until onConnected has run.
            mMediaBrowser.connect();
        }
        // Logged on every call, including when a browser already existed and nothing new was
        // created.
        Log.d(TAG, "onStart: Creating MediaBrowser, and connecting");
    }

    /**
     * Tears down in a fixed order. First the controller callback is unregistered so no late events
     * are forwarded, then the browser is disconnected and cleared so the next onStart builds a new
     * one, and finally a null playback state is reported.
     */
    public void onStop() {
        if (mMediaController != null) {
            mMediaController.unregisterCallback(mMediaControllerCallback);
            mMediaController = null;
        }
        // The isConnected guard means that a browser whose connection never completed is dropped
        // without a disconnect call.
        if (mMediaBrowser != null && mMediaBrowser.isConnected()) {
            mMediaBrowser.disconnect();
        }
        mMediaBrowser = null;
        // Every registered callback receives onPlaybackStateChanged(null), so clients show no
        // playback after disconnecting.
        resetState();
        Log.d(TAG, "onStop: Releasing MediaController, Disconnecting from MediaBrowser");
    }

    /**
     * Chiamato quando la connessione al servizio è pronta e il MediaController è stato creato.
     */
    protected void onConnected(@NonNull MediaControllerCompat mediaController) {
    }

    /**
     * Chiamato quando arrivano i figli della root del servizio.
     */
    protected void onChildrenLoaded(@NonNull String parentId,
                                    @NonNull List<MediaBrowserCompat.MediaItem> children) {
    }

    /**
     * Requires a completed connection with no onStop or suspension since. Otherwise it logs and
     * throws IllegalStateException rather than returning null.
     */
    public MediaControllerCompat.TransportControls getTransportControls() {
        if (mMediaController == null) {
            Log.d(TAG, "getTransportControls: MediaController is null!");
            throw new IllegalStateException("MediaController is null!");
        }
        return mMediaController.getTransportControls();
    }

    /**
     * A null callback is ignored. If the controller already exists, the new callback gets the
     * current metadata and playback state at once, each only if non-null. Before a connection
     * exists, it receives them from onConnected instead.
     */
    public void registerCallback(MediaControllerCompat.Callback callback) {
        if (callback != null) {
            mCallbackList.add(callback);

            // se già connesso aggiorno subito il nuovo callback
            if (mMediaController != null) {
                final MediaMetadataCompat metadata = mMediaController.getMetadata();
                if (metadata != null) {
                    callback.onMetadataChanged(metadata);
                }
                final PlaybackStateCompat playbackState = mMediaController.getPlaybackState();
                if (playbackState != null) {
                    callback.onPlaybackStateChanged(playbackState);
                }
            }
        }
    }

    // lo stato torna "nessuna riproduzione" quando il servizio non è più raggiungibile
    private void resetState() {
        // Callbacks must not call registerCallback while being notified: the list is iterated
        // directly, and adding to it mid-loop throws ConcurrentModificationException.
        for (MediaControllerCompat.Callback callback : mCallbackList) {
            callback.onPlaybackStateChanged(null);
        }
    }

    /**
     * Turns the browser's connection events into setting up and clearing the controller.
     */
    private class MediaBrowserConnectionCallback extends MediaBrowserCompat.ConnectionCallback {

        @Override
        public void onConnected() {
            try {
                // The session token exists only once the browser is connected, which is why the
                // controller is built here and not in onStart.
                mMediaController = new MediaControllerCompat(mContext, mMediaBrowser.getSessionToken());
                mMediaController.registerCallback(mMediaControllerCallback);

                // sincronizzo subito i callback con lo stato della sessione
                mMediaControllerCallback.onMetadataChanged(mMediaController.getMetadata());
                // Metadata goes out before playback state, the same order registerCallback uses
                // for late registrants. Either value may be null and is forwarded unchanged.
                mMediaControllerCallback.onPlaybackStateChanged(mMediaController.getPlaybackState());

                // The subclass hook runs after the callbacks are synchronised, so
                // getTransportControls already works inside it.
                MediaBrowserHelper.this.onConnected(mMediaController);
            } catch (RemoteException e) {
                Log.d(TAG, "onConnected: Problem: " + e.toString());
                // Rethrown unchecked, which also skips the subscribe call below.
                throw new RuntimeException(e);
            }

            // Subscribes only after the controller is set up. The children arrive later through
            // MediaBrowserSubscriptionCallback.
            mMediaBrowser.subscribe(mMediaBrowser.getRoot(), mMediaBrowserSubscriptionCallback);
        }

        /**
         * Clears the controller, so getTransportControls throws until the next onConnected, and
         * reports no playback to every callback. mMediaBrowser is kept, so onStart does not create
         * a new browser.
         */
        @Override
        public void onConnectionSuspended() {
            mMediaController = null;
            resetState();
        }

        /**
         * Only logs: the controller stays null and the callbacks receive no state change.
         */
        @Override
        public void onConnectionFailed() {
            Log.d(TAG, "onConnectionFailed");
        }
    }

    /**
     * Forwards loaded children to the onChildrenLoaded hook, which does nothing unless a subclass
     * overrides it.
     */
    private class MediaBrowserSubscriptionCallback extends MediaBrowserCompat.SubscriptionCallback {

        @Override
        public void onChildrenLoaded(@NonNull String parentId,
                                     @NonNull List<MediaBrowserCompat.MediaItem> children) {
            MediaBrowserHelper.this.onChildrenLoaded(parentId, children);
        }
    }

    /**
     * Registered on the session controller. It passes each event to every client callback in the
     * order they were registered.
     */
    private class MediaControllerCallback extends MediaControllerCompat.Callback {

        @Override
        public void onMetadataChanged(final MediaMetadataCompat metadata) {
            for (MediaControllerCompat.Callback callback : mCallbackList) {
                callback.onMetadataChanged(metadata);
            }
        }

        @Override
        public void onPlaybackStateChanged(final PlaybackStateCompat state) {
            for (MediaControllerCompat.Callback callback : mCallbackList) {
                callback.onPlaybackStateChanged(state);
            }
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            for (MediaControllerCompat.Callback callback : mCallbackList) {
                callback.onQueueChanged(queue);
            }
        }

        // il servizio è stato distrutto: nessuno stato di riproduzione
        @Override
        public void onSessionDestroyed() {
            // The null playback state is sent before onSessionDestroyed, so clients see playback
            // stop before they learn the session is gone.
            resetState();
            for (MediaControllerCompat.Callback callback : mCallbackList) {
                callback.onSessionDestroyed();
            }
        }
    }
}
