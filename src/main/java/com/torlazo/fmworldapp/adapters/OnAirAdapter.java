/*
 * Shows one RecyclerView cell per radio with the current song, artist, cover art and station logo,
 * plus play and favourite buttons. The constructor registers the adapter for MainActivity's player
 * updates. Every player callback then rebinds all rows through notifyDataSetChanged, so each play
 * icon is recomputed from isPlayingSpecificRadio. Binding reads now-playing data through
 * getMetadata, which falls back from the track to the program to the station image. A tap on a
 * cell makes the radio current in DataManager and plays it, the play button toggles it, and the
 * favourite button sends the song text to SpotifyManager and reports the outcome in an alert.
 */
package com.torlazo.fmworldapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.http.spotify_request.spotify_object.PlaylistSpotifyObject;
import com.torlazo.fmworldapp.http.spotify_request.spotify_object.tracks_for_playlist.Track;
import com.torlazo.fmworldapp.interfaces.PlayerStateChangedListener;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.manager.SpotifyManager;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.player_core.utils.RadioInAppState;
import com.torlazo.fmworldapp.ui.MainActivity;
import com.torlazo.fmworldapp.ui.SpotifyHelperActivity;

import java.util.ArrayList;

public class OnAirAdapter extends RecyclerView.Adapter<OnAirAdapter.ViewHolder> implements PlayerStateChangedListener {

    /**
     * Used for inflating rows and for Glide, and cast to Activity or MainActivity inside the click
     * and Spotify callbacks.
     */
    Context context;

    /**
     * The constructor stores the caller's list reference, so changes the caller makes to that list
     * appear after the next notify.
     */
    private ArrayList<Radio> radios = new ArrayList<Radio>();

    public OnAirAdapter(Context context, ArrayList<Radio> radios ) {
        this.context = context;
        this.radios = radios;
        // Once registered, the adapter receives every player event, and each event ends in
        // updateView.
        MainActivity.getInstance("onAirAdapter").registerForPlayerUpdates(this);
    }

    @NonNull
    @Override
    public OnAirAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The theme flag is read only when a holder is created, so holders that already exist keep
        // the layout they were inflated with.
        View view = DataManager.getInstance().isDarkThemeActive() ? LayoutInflater.from(context).inflate(R.layout.cell_onair_dark, parent, false)
                : LayoutInflater.from(context).inflate(R.layout.cell_onair, parent, false);

        TextView songLabel = view.findViewById(R.id.title_song);
        TextView artistLabel = view.findViewById(R.id.artist);
        TextView radioLabel = view.findViewById(R.id.radio_name);
        ImageView coverImage = view.findViewById(R.id.image_cover);
        ImageView radioImage = view.findViewById(R.id.radio_image);
        ImageView playButton = view.findViewById(R.id.play_button);
        ImageView favoriteButton = view.findViewById(R.id.favorite_button);

        // The child views are looked up once per holder, so onBindViewHolder can bind them without
        // repeated findViewById calls.
        return new ViewHolder(view, songLabel, artistLabel, radioLabel, coverImage, radioImage, playButton, favoriteButton );
    }

    @Override
    public void onBindViewHolder(@NonNull OnAirAdapter.ViewHolder holder, int position) {
        final Radio radio = radios.get(position);
        // Rows whose radio is null or has no cover data are skipped entirely, so a recycled holder
        // keeps the texts, images and listeners from its previous binding.
        if (radio != null && radio.getCover() != null) {

            // When there is no track title, the song label shows the program name, and an empty
            // string when neither is present.
            holder.songLabel.setText(getMetadata(METADATA_TYPE.SONG, radio));
            holder.artistLabel.setText(getMetadata(METADATA_TYPE.ARTIST, radio));
            holder.radioLabel.setText(radio.getName());
            // The cover uses the track cover first, then the program cover, and otherwise the
            // station image URL.
            Glide.with(context).load(getMetadata(METADATA_TYPE.COVER, radio)).into(holder.coverImage);
            Glide.with(context).load(radio.getImageUrl()).into(holder.radioImage);

            setViewFavoriteButton(radio, holder.favoriteButton);
            setViewPlayButton(radio, holder.playButton);

            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // DataManager is updated before playRadio is called, so playback starts with
                    // this radio already set as current.
                    DataManager.getInstance().setCurrentRadio(radio);
                    DataManager.getInstance().updateCurrentArrayOfMedia(RadioInAppState.NORMAL);
                    // When the context is not a MainActivity, the tap only updates DataManager
                    // state and nothing plays.
                    if (context != null && context instanceof MainActivity) {
                        ((MainActivity) context).playRadio(radio);
                    }
                }
            });

            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The icon is not changed here; the player callback that follows the toggle
                    // triggers updateView, which rebinds the icon.
                    MainActivity.getInstance("onAirAdapter").toggleRadio(radio);
                }
            });

            holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The text sent to Spotify is the same SONG metadata shown in the label, so it
                    // can be a program name or an empty string. An expired token opens
                    // SpotifyHelperActivity, and every other outcome is reported in an alert.
                    SpotifyManager.getInstance().insertTrackInSpotify(context.getApplicationContext(), getMetadata(METADATA_TYPE.SONG, radio), new SpotifyManager.AddTrackComplexCallback() {
                        @Override
                        public void onTokenExpired() {
                            ((Activity)context).startActivity(new Intent(context, SpotifyHelperActivity.class));
                        }

                        @Override
                        public void onTrackAdded() {
                            ((MainActivity)context).showBasicAlert("Traccia Aggiunta", "La traccia è stata aggiunta alla tua playlist \"Brani che ti piacciono da FM-world\" di spotify");
                        }

                        @Override
                        public void onTrackAlreadyAdded(PlaylistSpotifyObject playlistSpotifyObject, Track track) {
                            ((MainActivity)context).showBasicAlert("Traccia già presente", "La traccia " + track.getName() + " è già presente nella tua playlist \"Brani che ti piacciono da FM-world\" di spotify");
                        }

                        @Override
                        public void onError() {
                            ((MainActivity)context).showBasicAlert("Traccia non trovata", "Purtroppo qualcosa è andato storto, riprova tra poco");
                        }
                    });
                }
            });
        }
    }

    /**
     * The play button shows pause only when MainActivity reports that this exact radio is playing.
     */
    private void setViewPlayButton(Radio radio, ImageView playButton) {
        boolean isRadioPlaying = MainActivity.getInstance("onAirAdapter").isPlayingSpecificRadio(radio);
        setButtonPlay(isRadioPlaying, playButton);
    }

    private void setViewFavoriteButton(Radio radio, ImageView imageView) {
    }

    /**
     * Selects which field getMetadata extracts from the radio's now-playing data.
     */
    enum METADATA_TYPE
    {
        SONG, ARTIST, COVER
    }

    /**
     * Requires radio.getCover() to be non-null, which onBindViewHolder checks first. If now has a
     * program but no track, SONG gives the program name, ARTIST gives "" and COVER gives the
     * program cover. If now is null, SONG and ARTIST give "" and COVER gives the station image
     * URL.
     */
    private String getMetadata(METADATA_TYPE metadata, Radio radio) {
        switch (metadata) {
            case SONG:
                if (radio.getCover().getNow() != null && radio.getCover().getNow().getTrack() != null && radio.getCover().getNow().getTrack().getTitle() != null) {
                    return removeWord(radio.getCover().getNow().getTrack().getTitle(), "@@novità@@");
                } else if (radio.getCover().getNow() != null && radio.getCover().getNow().getProgram() != null && radio.getCover().getNow().getProgram().getName() != null) {
                    return radio.getCover().getNow().getProgram().getName();
                }
                break;
            case ARTIST:
                if (radio.getCover().getNow() != null && radio.getCover().getNow().getTrack() != null && radio.getCover().getNow().getTrack().getArtist() != null) {
                    return radio.getCover().getNow().getTrack().getArtist();
                }
                break;
            case COVER:
                if (radio.getCover().getNow() != null && radio.getCover().getNow().getTrack() != null && radio.getCover().getNow().getTrack().getCover() != null) {
                    return radio.getCover().getNow().getTrack().getCover();
                } else if (radio.getCover().getNow() != null && radio.getCover().getNow().getProgram() != null && radio.getCover().getNow().getProgram().getCover() != null) {
                    return radio.getCover().getNow().getProgram().getCover();
                } else {
                    return radio.getImageUrl();
                }
        }
        return "";
    }

    public String removeWord(String value, String word) {
        if (value.contains(word))
            return value.replaceAll(word + " ", "").replaceAll(" " + word, "");
        else
            return value;
    }

    /**
     * Sets the pause icon with the description "Pausa" when playing and the play icon with "Play"
     * otherwise, so the accessibility text matches the icon.
     */
    public void setButtonPlay(boolean isPlaying, ImageView playButtonImageView){
        int imgResourceID;
        String contentDescription;

        if (isPlaying) {
            imgResourceID = R.drawable.pause_white;
            contentDescription = "Pausa";
        } else {
            imgResourceID = R.drawable.play_button;
            contentDescription = "Play";
        }

        playButtonImageView.setContentDescription(contentDescription);
        Glide.with(context).load(imgResourceID).into(playButtonImageView);
    }

    /**
     * Loads the filled favourite icon when favorited and the outline icon otherwise.
     */
    public void setFavoriteButton(boolean isFavorited, ImageView favoriteButton) {
        int imgResourceID;

        if (isFavorited) {
            imgResourceID = R.drawable.favorite_fill;
        } else {
            imgResourceID = R.drawable.favorite;
        }

        Glide.with(context).load(imgResourceID).into(favoriteButton);
    }


    @Override
    public int getItemCount() {
        return radios.size();
    }

    /**
     * Rebinds every row rather than only the affected one, because the adapter cannot tell which
     * radios a player event changed.
     */
    private void updateView() {
        notifyDataSetChanged();
    }

    /**
     * The player callbacks ignore their arguments and only request a full redraw.
     */
    @Override
    public void onPlayerError(String message) {
        updateView();
    }

    @Override
    public void onPlayerPlay() {
        updateView();
    }

    @Override
    public void onPlayerStop() {
        updateView();
    }

    @Override
    public void onPlayerPause() {
        updateView();
    }

    @Override
    public void onPlayerLoading() {
        updateView();
    }

    @Override
    public void onPlayerRealtime(boolean radio_on_air) {
        updateView();
    }

    @Override
    public void onPlayerMetadata(@Nullable String metadata, @Nullable String trackName, @Nullable String album) {
        updateView();
    }

    @Override
    public void onPlayerMetadataImage(String imageUrl, Bitmap bitmap) {
        updateView();
    }

    /**
     * Holds the child views found in onCreateViewHolder so that binding reuses them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView songLabel, artistLabel, radioLabel;
        ImageView coverImage, radioImage, playButton, favoriteButton;

        public ViewHolder(View itemView, TextView songLabel, TextView artistLabel, TextView radioLabel, ImageView coverImage,
                          ImageView radioImage, ImageView playButton, ImageView favoriteButton) {
            super(itemView);
            this.view = itemView;
            this.songLabel = songLabel;
            this.artistLabel = artistLabel;
            this.radioLabel = radioLabel;
            this.coverImage = coverImage;
            this.radioImage = radioImage;
            this.playButton = playButton;
            this.favoriteButton = favoriteButton;
        }
    }
}
