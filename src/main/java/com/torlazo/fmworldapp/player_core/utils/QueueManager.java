/*
 * Builds a playback queue from the MusicProvider's root children and tracks which item is current.
 * The queue can be the whole root list positioned at a chosen radio id, or only the root items
 * that match the radios a search returns, in search order. The queue list and the current index
 * are shared state, and each change goes through setCurrentQueue or setCurrentQueueIndex, which
 * report it to the listener. updateMetadata reads the current item, asks the provider for its
 * metadata, and passes the result or an error to the listener. Each queue id is the item's
 * position, 0 to n-1.
 */
package com.torlazo.fmworldapp.player_core.utils;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.player_core.service.contentcatalogs.MusicProvider;
import com.torlazo.fmworldapp.service.MediaIDHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Coda di riproduzione per l'auto: le radio del MusicProvider (tutto il catalogo
 * o i risultati di una ricerca vocale) e la radio corrente della coda.
 */
public class QueueManager {

    private final MusicProvider mMusicProvider;
    private final Resources mResources;
    private final MetadataUpdateListener mListener;

    private List<MediaSessionCompat.QueueItem> mPlayingQueue;
    /**
     * Can be -1 when setQueueFromMusic did not find its radio, and stays in range once a skip
     * succeeds.
     */
    private int mCurrentIndex;

    public QueueManager(MusicProvider musicProvider, Resources resources,
                        MetadataUpdateListener listener) {
        this.mMusicProvider = musicProvider;
        this.mResources = resources;
        this.mListener = listener;

        mPlayingQueue = new ArrayList<>();
        mCurrentIndex = 0;
    }

    public MediaSessionCompat.QueueItem getCurrentMusic() {
        // Covers an empty queue and the -1 left by an unmatched setQueueFromMusic; callers then
        // get null.
        if (mCurrentIndex < 0 || mCurrentIndex >= mPlayingQueue.size()) {
            return null;
        }
        return mPlayingQueue.get(mCurrentIndex);
    }

    // coda = tutto il catalogo, a partire dalla radio scelta
    public void setQueueFromMusic(String mediaId) {
        List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        int index = -1;
        // Drops any category prefix, so "rock|42" and "42" both look for the root item with media
        // id "42".
        String musicId = MediaIDHelper.extractMusicIDFromMediaID(mediaId);
        for (MediaBrowserCompat.MediaItem item : mMusicProvider.getChildren("__ROOT__", mResources)) {
            // The index is overwritten on each match, so if the id repeats, the last match becomes
            // current.
            if (item.getMediaId() != null && item.getMediaId().equals(musicId)) {
                index = queue.size();
            }
            // The size before the add is the new item's position, so the queue ids run 0, 1, 2 and
            // so on.
            queue.add(new MediaSessionCompat.QueueItem(item.getDescription(), queue.size()));
        }
        // The queue is replaced even when no item matched, and the index is then -1.
        setCurrentQueue(mResources.getString(R.string.app_name), queue, index);
    }

    // coda = radio trovate dalla ricerca; false se non ne è stata trovata nessuna
    public boolean setQueueFromSearch(String query, Bundle extras) {
        // Radios missing from the catalog are dropped, and for each radio only the first catalog
        // item with that id is queued.
        List<Radio> radios = mMusicProvider.getRadioFromSearch(query, extras);
        List<MediaBrowserCompat.MediaItem> catalog = mMusicProvider.getChildren("__ROOT__", mResources);

        List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        if (radios != null) {
            for (Radio radio : radios) {
                if (radio == null) {
                    continue;
                }
                for (MediaBrowserCompat.MediaItem item : catalog) {
                    if (String.valueOf(radio.getId()).equals(item.getMediaId())) {
                        queue.add(new MediaSessionCompat.QueueItem(item.getDescription(), queue.size()));
                        break;
                    }
                }
            }
        }
        // No match leaves the old queue and index untouched.
        if (queue.isEmpty()) {
            return false;
        }
        setCurrentQueue(query, queue, 0);
        return true;
    }

    // coda = tutto il catalogo, a partire da una radio a caso
    public void setRandomQueue() {
        Radio radio = mMusicProvider.getRadioRandom();
        // With no random radio, nothing changes and the listener is not called.
        if (radio != null) {
            setQueueFromMusic(String.valueOf(radio.getId()));
        }
    }

    public boolean skipQueuePosition(int amount) {
        if (mPlayingQueue.isEmpty()) {
            return false;
        }
        // With 5 items: 4+1=5 wraps to 0; 2+7=9 becomes 4; 0-1=-1 is clamped to 0, as is any
        // larger step back.
        int index = mCurrentIndex + amount;
        if (index < 0) {
            // indietro dalla prima radio si resta sulla prima
            index = 0;
        } else {
            // avanti dall'ultima si ricomincia dalla prima
            index %= mPlayingQueue.size();
        }
        setCurrentQueueIndex(index);
        return true;
    }

    public void updateMetadata() {
        MediaSessionCompat.QueueItem currentMusic = getCurrentMusic();
        if (currentMusic == null) {
            mListener.onMetadataRetrieveError();
            return;
        }
        String musicId = MediaIDHelper.extractMusicIDFromMediaID(
                currentMusic.getDescription().getMediaId());
        MediaMetadataCompat metadata = mMusicProvider.getMetadata(null, musicId, currentMusic);
        if (metadata == null) {
            mListener.onMetadataRetrieveError();
            return;
        }
        mListener.onMetadataChanged(metadata);
    }

    /**
     * Out-of-range values are ignored without a callback, so the listener only hears about valid
     * positions.
     */
    private void setCurrentQueueIndex(int index) {
        if (index >= 0 && index < mPlayingQueue.size()) {
            mCurrentIndex = index;
            mListener.onCurrentQueueIndexUpdated(mCurrentIndex);
        }
    }

    private void setCurrentQueue(String title, List<MediaSessionCompat.QueueItem> newQueue, int index) {
        // The caller's list is kept as given and is the same list the listener receives.
        mPlayingQueue = newQueue;
        mCurrentIndex = index;
        mListener.onQueueUpdated(title, newQueue);
        // The listener hears the new queue before the index, and hears no index when it is -1.
        if (index >= 0) {
            mListener.onCurrentQueueIndexUpdated(index);
        }
    }

    public interface MetadataUpdateListener {
        void onMetadataChanged(MediaMetadataCompat metadata);

        void onMetadataRetrieveError();

        void onCurrentQueueIndexUpdated(int queueIndex);

        void onQueueUpdated(String title, List<MediaSessionCompat.QueueItem> newQueue);
    }
}
