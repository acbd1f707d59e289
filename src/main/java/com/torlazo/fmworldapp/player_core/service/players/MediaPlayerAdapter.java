/*
 * playFromMedia resolves a stream url and hands it to playStream. playStream either resumes the
 * same prepared stream, or releases everything and prepares a new MediaPlayer asynchronously,
 * which starts in onPrepared only if the state is still buffering. mState holds the last published
 * state. setNewState turns it into a PlaybackStateCompat with the actions allowed in that state
 * plus a favourite custom action. A MetadataRetriever runs alongside each stream and passes on its
 * stream title. Completion, errors and bad data sources all end in stop, which releases the player
 * and publishes STATE_STOPPED.
 */
package com.torlazo.fmworldapp.player_core.service.players;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.http.API;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.metadata.MetadataRetriever;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.objects.api.Stream;
import com.torlazo.fmworldapp.player_core.service.PlaybackInfoListener;
import com.torlazo.fmworldapp.player_core.service.PlayerAdapter;
import com.torlazo.fmworldapp.player_core.service.contentcatalogs.MusicLibrary;
import com.torlazo.fmworldapp.player_core.utils.MusicProviderSource;

import java.util.ArrayList;

/**
 * Riproduce lo streaming della radio con android.media.MediaPlayer e comunica
 * lo stato di riproduzione al PlaybackInfoListener del servizio.
 * L'URL dello streaming arriva dal metadato ("__SOURCE__", catalogo per l'auto)
 * oppure dalla MusicLibrary (id della radio -> url del primo stream).
 */
public final class MediaPlayerAdapter extends PlayerAdapter {

    private static final String TAG = "MediaPlayerAdapter";

    // azione personalizzata (auto) per aggiungere / togliere la radio dalle preferite
    public static final String CUSTOM_ACTION_FAVORITE = "com.torlazo.fmworldapp.FAVORITE";

    private final Context mContext;
    private final PlaybackInfoListener mPlaybackInfoListener;
    /**
     * Null before the first stream, after release, and when the url was null.
     */
    private MediaPlayer mMediaPlayer;
    private MediaMetadataCompat mCurrentMedia;
    /**
     * The url loaded in mMediaPlayer. playStream compares against it to decide between resuming
     * and reloading.
     */
    private String mStreamUrl;
    /**
     * True only after onPrepared for the current player. start on an unprepared MediaPlayer is
     * invalid, so every play path checks this flag.
     */
    private boolean mPrepared;
    /**
     * The last state passed to setNewState. onPrepared reads it to tell whether a pause arrived
     * during buffering.
     */
    private int mState = PlaybackStateCompat.STATE_NONE;
    // titolo in onda letto dai metadati ICY dello streaming, ogni METADATA_INTERVAL ms
    private static final int METADATA_INTERVAL = 10000;
    /**
     * One retriever per stream; release stops it and drops it.
     */
    private MetadataRetriever mMetadataRetriever;

    public MediaPlayerAdapter(Context context, PlaybackInfoListener listener) {
        // Keeps the application context rather than the one passed, so the adapter does not hold
        // on to an activity.
        mContext = context.getApplicationContext();
        mPlaybackInfoListener = listener;
    }

    /**
     * Stores the metadata first, so that the retriever id, the favourite action and
     * getCurrentRadio all refer to this station. A source url in the metadata takes precedence
     * over the library lookup by media id.
     */
    @Override
    public void playFromMedia(MediaMetadataCompat metadata, Context context) {
        mCurrentMedia = metadata;
        String mediaId = metadata.getDescription().getMediaId();

        String url = metadata.getString(MusicProviderSource.CUSTOM_METADATA_TRACK_SOURCE);
        // Falls back to MusicLibrary by media id. If that also gives null, playStream publishes
        // STOPPED.
        if (url == null) {
            url = MusicLibrary.getMusicFilename(mediaId);
        }
        playStream(url);
    }

    /**
     * Expects mCurrentMedia to be set already, since the error log and metadataRadioId read it.
     */
    private void playStream(String url) {
        // stessa radio già pronta (es. dopo una pausa): riprendo
        if (url != null && url.equals(mStreamUrl) && mMediaPlayer != null && mPrepared) {
            // The resume path creates no new player and no new retriever. onPlay starts the player
            // only if it is not already playing.
            play();
            return;
        }

        // Every other case releases the old player and retriever first, including the same url
        // while it is still preparing. This way only one stream is loaded at a time.
        release();
        mStreamUrl = url;

        // With a null url no player exists, so later play and pause calls do nothing until a new
        // stream arrives.
        if (url == null) {
            Log.e(TAG, "Nessuno stream per la radio " + (mCurrentMedia != null ? mCurrentMedia.getDescription().getMediaId() : null));
            setNewState(PlaybackStateCompat.STATE_STOPPED);
            return;
        }

        mMediaPlayer = new MediaPlayer();
        // setAudioAttributes needs API 21; older versions get the equivalent music stream type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mMediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
        } else {
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The flag is set before the state check, so a later play can still start a stream
                // that was paused during preparation.
                mPrepared = true;
                // parte solo se nel frattempo non è stata chiesta una pausa
                if (mState == PlaybackStateCompat.STATE_BUFFERING) {
                    // For example, a pause during buffering publishes PAUSED. onPrepared then only
                    // sets the flag, and a later play starts the stream.
                    play();
                }
            }
        });
        // The listener hears about completion before stop releases the player and publishes
        // STOPPED.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // lo streaming si è interrotto
                mPlaybackInfoListener.onPlaybackCompleted();
                stop();
            }
        });
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "Errore di riproduzione " + what + "/" + extra + " su " + mStreamUrl);
                stop();
                return true;
            }
        });

        // Any exception from setDataSource goes through stop, which releases the player and
        // publishes STOPPED before a retriever is started.
        try {
            mMediaPlayer.setDataSource(url);
        } catch (Exception e) {
            Log.e(TAG, "Stream non valido: " + url, e);
            stop();
            return;
        }
        // BUFFERING is published before prepareAsync, so onPrepared finds that state and starts
        // playback.
        setNewState(PlaybackStateCompat.STATE_BUFFERING);
        mMediaPlayer.prepareAsync();

        // Starts whether or not preparation succeeds. A later stop or error ends it through
        // release.
        mMetadataRetriever = new MetadataRetriever(metadataRadioId(), url, METADATA_INTERVAL);
        mMetadataRetriever.setOnMetadataListener(new MetadataRetriever.OnMetadataListener() {
            @Override
            public void onMetadata(String url, String streamTitle, String title, String artist) {
                // Only the stream title is passed on; the title, artist and image callbacks are
                // ignored.
                mPlaybackInfoListener.onMetadataChange(streamTitle);
            }

            @Override
            public void onMetadataImageUrl(String imageUrlString) {
            }

            @Override
            public void onMetadataImage(String metadata, Bitmap bitmap) {
            }
        });
        mMetadataRetriever.start();
    }

    /**
     * Returns an empty id when no metadata is set, so the retriever always gets a non-null string.
     */
    private String metadataRadioId() {
        return mCurrentMedia != null ? mCurrentMedia.getDescription().getMediaId() : "";
    }

    /**
     * Stops the retriever before releasing the player, then resets the prepared flag and the url
     * so the next playStream builds a fresh player. It publishes no state itself.
     */
    private void release() {
        if (mMetadataRetriever != null) {
            mMetadataRetriever.stop();
            mMetadataRetriever = null;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
        mStreamUrl = null;
    }

    @Override
    public MediaMetadataCompat getCurrentMedia() {
        return mCurrentMedia;
    }

    @Override
    public boolean isPlaying() {
        // Checks the prepared flag before isPlaying, so the call never reaches an unprepared
        // player.
        return mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying();
    }

    @Override
    protected void onPlay() {
        // Starts only a prepared player that is not already playing; otherwise it publishes
        // nothing. A play during buffering is therefore left to onPrepared.
        if (mMediaPlayer != null && mPrepared && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            setNewState(PlaybackStateCompat.STATE_PLAYING);
        }
    }

    @Override
    protected void onPause() {
        // Publishes PAUSED whenever a player exists, even one still preparing. That is what stops
        // onPrepared from starting it.
        if (isPlaying()) {
            mMediaPlayer.pause();
        }
        if (mMediaPlayer != null) {
            setNewState(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    @Override
    protected void onStop() {
        // The player is released before STOPPED is published, so isPlaying already returns false
        // when listeners receive the new state.
        release();
        setNewState(PlaybackStateCompat.STATE_STOPPED);
    }

    @Override
    public void setFavorite() {
        Radio radio = getCurrentRadio();
        if (radio == null) {
            return;
        }
        // Flips the stored flag: a station currently marked favourite is removed, otherwise it is
        // added.
        API.setFavorite(radio, !API.isFavoriteByID(radio.getId()), mContext);
        // ripubblico lo stato con l'icona della preferita aggiornata
        setNewState(mState);
    }

    // la radio del metadato corrente: quella di DataManager se è la stessa, altrimenti ricostruita dal metadato
    private Radio getCurrentRadio() {
        // Returns null without metadata or a media id. Otherwise the id must be a decimal integer,
        // or parseInt throws NumberFormatException.
        if (mCurrentMedia == null || mCurrentMedia.getDescription().getMediaId() == null) {
            return null;
        }
        int id = Integer.parseInt(mCurrentMedia.getDescription().getMediaId());
        Radio current = DataManager.getInstance().getCurrentRadio();
        // Null-checks the boxed id before comparing; the == comparison then unboxes it and
        // compares values, such as 42 with 42.
        if (current != null && current.getId() != null && current.getId() == id) {
            return current;
        }
        // The rebuilt station has only an id, name, image url and one stream, whose url comes from
        // the same lookup as in playFromMedia. Its other fields stay unset.
        Radio radio = new Radio();
        radio.setId(id);
        // String.valueOf turns a null title into the text "null".
        radio.setName(String.valueOf(mCurrentMedia.getDescription().getTitle()));
        radio.setImageUrl(mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));
        String url = mCurrentMedia.getString(MusicProviderSource.CUSTOM_METADATA_TRACK_SOURCE);
        if (url == null) {
            url = MusicLibrary.getMusicFilename(mCurrentMedia.getDescription().getMediaId());
        }
        ArrayList<Stream> streams = new ArrayList<>();
        Stream stream = new Stream();
        stream.setUrl(url);
        streams.add(stream);
        radio.setStreams(streams);
        return radio;
    }

    /**
     * All state changes pass through here. It records mState, builds the full PlaybackStateCompat
     * and hands it to the listener. Calling it with the current state, as setFavorite does,
     * republishes that state with an updated favourite action.
     */
    private void setNewState(@PlaybackStateCompat.State int newPlayerState) {
        mState = newPlayerState;

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        stateBuilder.setActions(getAvailableActions());
        // streaming live: la posizione è sempre 0
        stateBuilder.setState(mState, 0, 1.0f, SystemClock.elapsedRealtime());

        // The favourite action appears only when a media id exists, and parseInt again requires
        // that id to be numeric.
        if (mCurrentMedia != null && mCurrentMedia.getDescription().getMediaId() != null) {
            boolean favorite = API.isFavoriteByID(Integer.parseInt(mCurrentMedia.getDescription().getMediaId()));
            stateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(
                    CUSTOM_ACTION_FAVORITE,
                    favorite ? "Rimuovi dai preferiti" : "Aggiungi ai preferiti",
                    favorite ? R.drawable.favorite_fill : R.drawable.favorite).build());
        }
        mPlaybackInfoListener.onPlaybackStateChange(stateBuilder.build());
    }

    /**
     * Builds the allowed-action bit mask: four actions are always set, and the switch adds the
     * ones that fit mState.
     */
    @PlaybackStateCompat.Actions
    private long getAvailableActions() {
        long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        switch (mState) {
            case PlaybackStateCompat.STATE_STOPPED:
                actions |= PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE;
                break;
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_BUFFERING:
                actions |= PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_PAUSE;
                break;
            // For example, STATE_PAUSED gives the four base actions plus PLAY and STOP, but not
            // PAUSE.
            case PlaybackStateCompat.STATE_PAUSED:
                actions |= PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_STOP;
                break;
            // Any other state, such as STATE_NONE before the first stream, allows play,
            // play/pause, stop and pause.
            default:
                actions |= PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_PAUSE;
        }
        return actions;
    }
}
