/*
 * Keeps a process-wide, static catalogue of media items that playback and notification code read.
 * createMediaMetadataCompat fills four structures for each media id: the metadata map, the art-URL
 * map, the file-name map and the ordered playing queue. Lookups by id or query walk the queue,
 * browse lists come from the map, and mCurrentIndex marks the current queue entry;
 * getMediaItemFromId and skipQueuePosition are the methods that move it. Notification art is
 * downloaded on an AsyncTask and handed to a callback, with the launcher logo used whenever no
 * bitmap results.
 */
package com.torlazo.fmworldapp.player_core.service.contentcatalogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.player_core.service.notification.MediaNotificationManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class MusicLibrary {
    private static final String TAG = "MUSIC_LIBRARY";

    /**
     * Metadata keyed by media id; as a ConcurrentHashMap its iteration order is not insertion
     * order, so getMediaItems and getMediaItemRandom see entries in hash order.
     */
    private static final ConcurrentHashMap<String, MediaMetadataCompat> music = new ConcurrentHashMap<>();
    /**
     * Holds the albumArtUrl argument of createMediaMetadataCompat, which getAlbumBitmapUrl
     * downloads.
     */
    private static final HashMap<String, String> albumRes = new HashMap<>();
    private static final HashMap<String, String> musicFileName = new HashMap<>();
    /**
     * Insertion-ordered copy of every created item; mCurrentIndex indexes into it, and it can hold
     * an id more than once.
     */
    private static final ArrayList<MediaMetadataCompat> mPlayingQueue = new ArrayList<>();
    private static int mCurrentIndex = 0;
    private static String getAlbumArtUri(String albumArtName) {
        // For example "cover" becomes the URI ending in "/drawable/cover".
        return "android.resource://com.torlazo.fmworldapp/drawable/" + albumArtName;
    }

    public static String getMusicFilename(String mediaId) {
        return musicFileName.containsKey(mediaId) ? musicFileName.get(mediaId) : null;
    }
    /**
     * The mediaId argument is not used: the name comes from whatever radio DataManager currently
     * holds, or null if there is none.
     */
    public static String getSingleMusicFilename(String mediaId) {
        Radio radio = DataManager.getInstance().getCurrentRadio();
        if (radio != null)
        {
            return radio.getName();
        }
        else
        {
            return null;
        }
    }
    private static String getAlbumRes(String mediaId) {
        return albumRes.containsKey(mediaId) ? albumRes.get(mediaId) : null;
    }
    public static Bitmap getAlbumBitmap(Context context, String mediaId) {
        // The mediaId argument is not used: every call decodes the same launcher logo resource.
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_launcher_activity);
    }

    public static void getAlbumBitmapUrl(Context context, String mediaId, MediaNotificationManager.ImageCallbacks imageCallback) {
        // An id with no stored URL passes null, which makes doInBackground return null so the
        // callback still gets the logo.
        getBitmapFromURL(context, getAlbumRes(mediaId),imageCallback);
    }

    public static void getBitmapFromURL(Context context, String src, MediaNotificationManager.ImageCallbacks imageCallback) {

        // AsyncTask.execute must be called on the main thread; the result arrives later through
        // the callback, not as a return value.
        new ImageRetriver(context, src, imageCallback).execute();
    }
    static class ImageRetriver extends AsyncTask<Void, Bitmap, Bitmap> {

        Context context;
        String src;
        MediaNotificationManager.ImageCallbacks callback;

        public ImageRetriver(Context context, String src, MediaNotificationManager.ImageCallbacks resultListener) {
            this.context = context;
            this.src = src;
            this.callback = resultListener;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // Skips the network for a missing URL; onPostExecute then substitutes the logo.
            if (src == null || src.isEmpty()) {
                return null;
            }
            Bitmap result = null;
            try {
                URL url = new URL(src);
                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null for data it cannot decode, which also ends in the logo
                // fallback.
                result = BitmapFactory.decodeStream(input);

            } catch (IOException e) {
                // Connection or read errors are swallowed and treated the same as an undecodable
                // image.
                return null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // onPostExecute runs on the main thread, so the callback always receives a non-null
            // bitmap there.
            if (bitmap == null)
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_launcher_activity);

            callback.onImageLoaded(bitmap);
        }
    }
    public static List<MediaBrowserCompat.MediaItem> getMediaItems() {
        List<MediaBrowserCompat.MediaItem> result = new ArrayList<>();
        // Every entry is offered as playable; nothing is marked browsable.
        for (MediaMetadataCompat metadata : music.values()) {
            result.add(
                    new MediaBrowserCompat.MediaItem(metadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        return result;
    }

    public static MediaBrowserCompat.MediaItem getMediaItemFromId(String mediaId) {
        int index = 0;
        for (MediaMetadataCompat m : mPlayingQueue) {
            if (m.getDescription().getMediaId().equals(mediaId)) {
                // Side effect: a successful lookup makes this queue position the current one,
                // which skipQueuePosition then moves from.
                mCurrentIndex = index;

                return new MediaBrowserCompat.MediaItem(m.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
            }
            index++;
        }
        return null;
    }

    public static MediaBrowserCompat.MediaItem getMediaItemFromQuery(String query) {
        for (MediaMetadataCompat m : mPlayingQueue) {
            // Case-sensitive substring match on the title; the first match in queue order wins,
            // e.g. "FM" matches "Rock FM".
            if (m.getDescription().getTitle().toString().contains(query)) {//use contains, not equals
                return new MediaBrowserCompat.MediaItem(m.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
            }
        }
        return null;
    }
    public static MediaBrowserCompat.MediaItem getMediaItemRandom() {
        Random mRandom = new Random();
        List<String> keys = new ArrayList<>(music.keySet());
        // With an empty map nextInt(0) throws IllegalArgumentException, so callers need at least
        // one item.
        String randomKey = keys.get(mRandom.nextInt(keys.size()));
        return new MediaBrowserCompat.MediaItem(music.get(randomKey).getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    public static MediaMetadataCompat getMetadata(Context context, String mediaId) {
        // Copies the five string keys and the duration from the stored entry into a new item that
        // also carries the logo bitmap; other stored keys such as the art URIs are not copied.
        MediaMetadataCompat metadataWithoutBitmap = music.get(mediaId);
        Bitmap albumArt = getAlbumBitmap(context, mediaId);

        // Since MediaMetadataCompat is immutable, we need to create a copy to set the album art.
        // We don't set it initially on all items so that they don't take unnecessary memory.
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        for (String key :
                new String[]{
                        MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                        MediaMetadataCompat.METADATA_KEY_ALBUM,
                        MediaMetadataCompat.METADATA_KEY_ARTIST,
                        MediaMetadataCompat.METADATA_KEY_GENRE,
                        MediaMetadataCompat.METADATA_KEY_TITLE
                }) {
            builder.putString(key, metadataWithoutBitmap.getString(key));
        }
        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION,
                metadataWithoutBitmap.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt);
        return builder.build();
    }

    /**
     * Moves the current position by amount and reports whether it moved. For example, index 4 in a
     * queue of 5 with amount 1 gives 5 % 5 = 0 (wraps to the start), while index 1 with amount -3
     * gives -2, clamped to 0.
     */
    public static boolean skipQueuePosition(int amount) {
        try {
            int index = mCurrentIndex + amount;
            if (index < 0) {
                // skip backwards before the first song will keep you on the first song
                index = 0;
            } else {
                // skip forwards when in last song will cycle back to start of the queue
                index %= mPlayingQueue.size();
            }
            // After clamping and wrapping, this check fails only when the queue is empty and the
            // sum was negative.
            if (!isIndexPlayable(index, mPlayingQueue)) {
                Log.e(TAG, "Cannot increment queue index by " + amount +
                        ". Current=" + mCurrentIndex + " queue length=" + mPlayingQueue.size());
                return false;
            }
            mCurrentIndex = index;
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    public static boolean isIndexPlayable(int index, ArrayList<MediaMetadataCompat> queue) {
        // Also false for a null queue, so callers can pass a queue that may be null.
        return (queue != null && index >= 0 && index < queue.size());
    }
    public static void createMediaMetadataCompat(String mediaId, String title,
                                                 String artist, String album, String genre, long duration, TimeUnit durationUnit, String musicFilename,
                                                 String albumArtResName, String albumArtUrl) {
        // Duration is stored in milliseconds whatever unit is given; for example 3 with MINUTES
        // becomes 180000. Both art URIs point at the drawable resource name, while albumArtUrl
        // goes only to albumRes.
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, TimeUnit.MILLISECONDS.convert(duration, durationUnit))
                .putString(MediaMetadataCompat.METADATA_KEY_GENRE, genre)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, getAlbumArtUri(albumArtResName))
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, getAlbumArtUri(albumArtResName))
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
        MediaMetadataCompat metadata = metadataBuilder.build();
        // Reusing a media id overwrites the three maps but appends a second queue entry.
        music.put(mediaId, metadata);
        albumRes.put(mediaId, albumArtUrl);
        musicFileName.put(mediaId, musicFilename);
        mPlayingQueue.add(metadata);
    }

    public static void clearCurrentMediaItems() {
        // albumRes and musicFileName are left as they were, and mCurrentIndex is not reset;
        // getCurrentMusicItem's range check covers the stale index.
        music.clear();
        mPlayingQueue.clear();
    }

    public static ConcurrentHashMap<String, MediaMetadataCompat> getMusic() {
        // Returns the live static map, so changes made by callers alter the catalogue itself.
        return music;
    }

    public static ArrayList<MediaMetadataCompat> getPlayingQueue() {
        // Returns the live queue; adding or removing entries can shift what mCurrentIndex points
        // at.
        return mPlayingQueue;
    }

    public static MediaMetadataCompat getCurrentMusicItem() {
        // Null for an empty queue or an index outside the queue rather than an exception.
        return (mPlayingQueue.size() == 0 || mCurrentIndex < 0 || mCurrentIndex >= mPlayingQueue.size()) ? null : mPlayingQueue.get(mCurrentIndex);
    }

    public static String getRoot() {
        return "root";
    }
}
