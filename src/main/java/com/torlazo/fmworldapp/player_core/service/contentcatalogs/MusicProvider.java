/*
 * Holds a catalogue of Radio objects, fetched once from the remote API and extended through the
 * static addRadio. Two parallel lists share positions: the radios and their ids as strings, which
 * serve as duplicate keys. A three-value state gates the catalogue. retrieveMediaAsync requests
 * the radios, the synchronized retrieveMedia loads them and sets INITIALIZED, and the callback
 * reports the outcome; until then searchRadio returns nothing. Other methods read the lists to
 * build browse items for "__ROOT__" and playable metadata with the first stream URL, answer voice
 * searches by radio name, and reorder the lists so favourites come first.
 */
package com.torlazo.fmworldapp.player_core.service.contentcatalogs;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import com.torlazo.fmworldapp.http.API;
import com.torlazo.fmworldapp.http.new_request.ApiUtils;
import com.torlazo.fmworldapp.objects.api.AppObject;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.player_core.utils.MusicProviderSource;
import com.torlazo.fmworldapp.service.MediaIDHelper;
import com.torlazo.fmworldapp.utils.VoiceSearchParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Response;

public class MusicProvider {

    private static final String TAG = "MUSIC_PROVIDER";
    /**
     * INITIALIZING lasts only inside the synchronized retrieveMedia; the other methods test for
     * INITIALIZED.
     */
    enum State {
        NON_INITIALIZED, INITIALIZING, INITIALIZED
    }
    /**
     * Same order as mMusicList; buildListsByPref rebuilds it after reordering so positions keep
     * matching.
     */
    private final ArrayList<String> mMusicListById;
    private final ArrayList<Radio> mMusicList;
    /**
     * volatile lets the unsynchronized check in retrieveMediaAsync see the state written inside
     * synchronized retrieveMedia.
     */
    private volatile State mCurrentState = State.NON_INITIALIZED;
    // Last provider created: it receives the radios a MusicProviderSource adds.
    private static MusicProvider sInstance;

    public MusicProvider() {
        Log.d(TAG,"mMusicProvider Costruct");
        mMusicListById = new ArrayList<>();
        mMusicList = new ArrayList<>();
        // Constructing another provider redirects later addRadio calls to it; earlier instances
        // keep their lists.
        sInstance = this;
    }

    // Adds a radio to the current provider's catalogue.
    public static void addRadio(Radio radio) {
        MusicProvider provider = sInstance;
        if (provider != null && radio != null) {
            // Locks the same monitor as the synchronized methods, so an addition cannot interleave
            // with retrieveMedia or buildListsByPref.
            synchronized (provider) {
                // Duplicates are detected by id string; for example a second radio with id 7 is
                // ignored when "7" is already listed.
                if (!provider.mMusicListById.contains(String.valueOf(radio.getId()))) {
                    provider.mMusicListById.add(String.valueOf(radio.getId()));
                    provider.mMusicList.add(radio);
                }
            }
        }
    }

    public void retrieveMediaAsync(final Callback callback) {
        Log.d(TAG,"retrieveMediaAsync");
        // Once initialized there is no new request; the callback fires synchronously on the
        // caller's thread.
        if (mCurrentState == State.INITIALIZED) {
            // Already initialized, so call back immediately.
            if (callback != null) {
                Log.d(TAG,"callback != null");
                // On current thread.
                callback.onMusicCatalogReady(true);
            }
            Log.d(TAG,"return retrieveMediaAsync");
            return;
        }

        Log.d(TAG,"Request Radio");
        // Asks for the radio listing with page argument 0 and the app token; enqueue returns at
        // once and the result arrives in one of the two methods below.
        Call<AppObject> call = ApiUtils.getRetrofitClient().getRadioInPage(API.getAppToken(), 0);
        call.enqueue(new retrofit2.Callback<AppObject>() {
            @Override
            public void onResponse(Call<AppObject> call, Response<AppObject> response) {
                // A response without a body, such as an error status, is reported as failure
                // without touching the lists.
                if (response.body() != null) {
                    Log.d(TAG,"Request Radio body != null");
                    retrieveMedia(response.body().getResults().getApp().getRadios());

                    if (callback != null) {
                        Log.d(TAG,"Request Radio callback != null");
                        // Reports the state after retrieveMedia, so true both when this response
                        // filled the catalogue and when an earlier one already had.
                        callback.onMusicCatalogReady(mCurrentState == State.INITIALIZED);
                    }
                } else if (callback != null) {
                    callback.onMusicCatalogReady(false);
                }
            }

            @Override
            public void onFailure(Call<AppObject> call, Throwable t) {
                Log.d(TAG,"Request Radio failed");
                if (callback != null) {
                    callback.onMusicCatalogReady(false);
                }

            }
        });


    }

    /**
     * Loads only from NON_INITIALIZED; later calls leave the lists untouched. Radios are appended
     * as given, with no id check, after any that addRadio already added.
     */
    private synchronized void retrieveMedia(List<Radio> radios) {
        Log.d(TAG,"retrieveMedia");
        try {
            if (mCurrentState == State.NON_INITIALIZED) {
                Log.d(TAG,"retrieveMedia State.NON_INITIALIZED");
                mCurrentState = State.INITIALIZING;

                for (Radio musicRow : radios) {
                    mMusicListById.add(String.valueOf(musicRow.getId()));
                    mMusicList.add(musicRow);
                }
                Log.d(TAG,"retrieveMedia mMusicList "+ mMusicList.size());

                mCurrentState = State.INITIALIZED;
                Log.d(TAG,"retrieveMedia State.INITIALIZED");
            }
        } finally {
            // If the loop throws, for example on a null list, state falls back to NON_INITIALIZED
            // so a later retrieveMediaAsync requests again; the exception still propagates.
            if (mCurrentState != State.INITIALIZED) {
                Log.d(TAG,"retrieveMedia Something bad happened State.NON_INITIALIZED");
                // Something bad happened, so we reset state to NON_INITIALIZED to allow
                // retries
                mCurrentState = State.NON_INITIALIZED;
            }
        }
    }



    public interface Callback {
        void onMusicCatalogReady(boolean success);
    }

    public boolean isInitialized() {
        return mCurrentState == State.INITIALIZED;
    }

    public Radio getRadio(String mediaId) {
        Log.d(TAG,"GetRadio from mediaID radio size: "+ mMusicList.size());
        // Linear scan comparing the radio id as a string; the first match is returned, or null.
        for(Radio radio : mMusicList)
        {
            if(String.valueOf(radio.getId()).equals(mediaId))
            {
                Log.d(TAG,"GetRadio from mediaID radio : "+radio.getName());
                return radio;
            }
        }
        return null;
    }

    public Radio getRadioRandom() {
        // mMusicList is final and never null, so the size test is the one that matters; an empty
        // catalogue yields null.
        if (mMusicList != null && mMusicList.size() != 0) {
            Random rand = new Random();
            int index = rand.nextInt(mMusicList.size());
            return mMusicList.get(index);
        }
        return null;
    }

    /**
     * Very basic implementation of a search that filter radio which title
     * containing the given query.
     *
     *
     * @param query The query to search.
     * @return The list of {@link Radio} found
     */
    private List<Radio> searchRadio(String metadataField, String query) {
        // metadataField is not read: every call matches the radio name. Both sides are lowercased
        // with the Italian locale, so "rock" matches "Radio Rock".
        if (mCurrentState != State.INITIALIZED) {
            return Collections.emptyList();
        }
        ArrayList<Radio> result = new ArrayList<Radio>();
        query = query.toLowerCase(Locale.ITALIAN);
        for (Radio radio : mMusicList) {
            String name = radio.getName();

            if (name.toLowerCase(Locale.ITALIAN).contains(query)) {
                result.add(radio);
            }
        }
        return result;
    }

    public Radio getRadioFromArtist(String artist) {
        if (mMusicList != null && mMusicList.size() != 0) {
            int i = 0;
            // Exact, case-sensitive comparison with the name; i tracks the loop so the radio
            // returned is the one that matched.
            for( Radio r : mMusicList )
            {
                if(r.getName().equals(artist))
                {
                    return mMusicList.get(i);
                }

                i++;
            }
        }
        return null;
    }

    public List<MediaBrowserCompat.MediaItem> getChildren(String mediaId, Resources resources) {
        Log.d(TAG,"GetChildren mediaId "+mediaId);
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        // Ids that MediaIDHelper does not treat as browsable get an empty list.
        if (!MediaIDHelper.isBrowseable(mediaId)) {
            Log.d(TAG,"GetChildren isBrowsable");
            return mediaItems;
        }

        // Only "__ROOT__" has children: every radio, in the current list order, as a playable
        // item. Other browsable ids get an empty list.
        if ("__ROOT__".equals(mediaId)) {
            for(Radio radio : mMusicList )
            {
                mediaItems.add(createBrowsableMediaItemForRoot(radio));
            }
        } else {
            Log.d(TAG,"Skipping unmatched mediaId: "+ mediaId);
        }
        return mediaItems;
    }

    /**
     * Playable metadata of the radio: title, image and stream URL ("__SOURCE__").
     * With a context it also adds the cover (logo) as a bitmap.
     */
    public MediaMetadataCompat getMetadata(Context context, String mediaId, MediaSessionCompat.QueueItem queueItem) {
        // mediaId is tried as a radio id first, then the music id extracted from the queue item's
        // media id.
        Radio radio = getRadio(mediaId);
        if (radio == null && queueItem != null && queueItem.getDescription().getMediaId() != null) {
            radio = getRadio(MediaIDHelper.extractMusicIDFromMediaID(queueItem.getDescription().getMediaId()));
        }
        if (radio == null) {
            return null;
        }
        String source = null;
        // Only the first stream is used; a radio without streams gets a null source entry.
        if (radio.getStreams() != null && radio.getStreams().size() > 0) {
            source = radio.getStreams().get(0).getUrl();
        }
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(radio.getId()))
                .putString(MusicProviderSource.CUSTOM_METADATA_TRACK_SOURCE, source)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, radio.getName())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, radio.getImageUrl())
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, radio.getImageUrl());
        // Without a context the metadata has URIs but no bitmap; with one, the bitmap is always
        // the launcher logo.
        if (context != null) {
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                    MusicLibrary.getAlbumBitmap(context, String.valueOf(radio.getId())));
        }
        return builder.build();
    }

    // Rebuilds the catalogue's order with the favourite radios first.
    public synchronized void buildListsByPref() {
        ArrayList<Radio> favorites = new ArrayList<>();
        ArrayList<Radio> others = new ArrayList<>();
        for (Radio radio : mMusicList) {
            if (API.isFavorite(radio)) {
                favorites.add(radio);
            } else {
                others.add(radio);
            }
        }
        mMusicList.clear();
        mMusicList.addAll(favorites);
        mMusicList.addAll(others);
        mMusicListById.clear();
        for (Radio radio : mMusicList) {
            mMusicListById.add(String.valueOf(radio.getId()));
        }
    }

    private MediaBrowserCompat.MediaItem createBrowsableMediaItemForRoot(Radio radio) {
        // Icon URI comes from parsing the radio's image URL; the item is flagged playable even
        // though the method name says browsable.
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(String.valueOf(radio.getId()))
                .setTitle(radio.getName())
                .setDescription(radio.getName())
                .setIconUri(Uri.parse(radio.getImageUrl()))
                .build();

        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Get radio to be played using query.
     *
     * @param query  The search query.
     * @param extras The extras Bundle.
     * @return whether a radio was found
     */
    public boolean setQueueFromSearch(final String query, final Bundle extras) {
        List<Radio> radios = getRadioFromSearch(query,extras);
        Radio radio = radios != null && !radios.isEmpty() ? radios.get(0) : null;
        return radio!= null;
    }

    public List<Radio> getRadioFromSearch(final String query, final Bundle extras) {
        VoiceSearchParams params = new VoiceSearchParams(query, extras);

        List<Radio> result = null;
        if (params.isAny) {
            // If isAny is received, we choose a radio randomly from the
            // whole radio collection.
            result = new ArrayList<>();
            // getRadioRandom returns null for an empty catalogue, so this list can hold a single
            // null.
            result.add(getRadioRandom());
            return result;
        }
        // Build the filter for the radio
        if (params.isAlbumFocus) {
            result = searchRadio(MediaMetadataCompat.METADATA_KEY_ALBUM, params.album);
        } else if (params.isGenreFocus) {
            result = searchRadio(MediaMetadataCompat.METADATA_KEY_GENRE, params.genre);
        } else if (params.isArtistFocus) {
            result = searchRadio(MediaMetadataCompat.METADATA_KEY_ARTIST, params.artist);
        } else if (params.isSongFocus) {
            result = searchRadio(MediaMetadataCompat.METADATA_KEY_TITLE, params.song);
        }

        // Finally, filter the radio based on Title or Genre.
        // If one is specified but no radio was found for it,
        // filter using the entire query as a string.

        if (params.isUnstructured || result == null) {
            result = searchRadio(MediaMetadataCompat.METADATA_KEY_TITLE, query);
            if (result.isEmpty()) {
                result = searchRadio(MediaMetadataCompat.METADATA_KEY_GENRE,
                        query);
            }
        }

        return result;
    }

}
