/*
 * Shows nearest-radio entries in NearRadioItem views. On each bind the adapter turns the entry
 * into a Radio with a single Stream, fills in frequency, name, image and favourite state, and
 * attaches favourite and play listeners. The adapter registers with the main activity for player
 * events, and every event rebinds all rows. It keeps and appends to the list passed to its
 * constructor, not a copy, so the caller sees every change.
 */
package com.torlazo.fmworldapp.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.torlazo.fmworldapp.http.API;
import com.torlazo.fmworldapp.interfaces.PlayerStateChangedListener;
import com.torlazo.fmworldapp.interfaces.RadioAdapterListener;
import com.torlazo.fmworldapp.objects.api.NearestRadio;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.objects.api.Stream;
import com.torlazo.fmworldapp.ui.MainActivity;
import com.torlazo.fmworldapp.views.NearRadioItem;
import com.torlazo.fmworldapp.views.RadioCellItem;

import java.util.ArrayList;

public class ListNearRadioAdapter extends RecyclerView.Adapter<ListNearRadioAdapter.ViewHolder> implements PlayerStateChangedListener {
    RadioCellItem clickedItem;
    ArrayList<NearestRadio> radioCellItems = new ArrayList<NearestRadio>();
    RadioAdapterListener callback;
    int counter_position = -1;
    boolean particularRow = false;
    private Context context;
    private int lastPosition = -1;

    public ListNearRadioAdapter(RadioAdapterListener callback, ArrayList<NearestRadio> radioCellItems, Context context) {
        this.context = context;
        this.callback = callback;
        this.radioCellItems = radioCellItems;
        // Registers in the constructor, so every adapter instance created starts receiving the
        // player callbacks below.
        MainActivity.getInstance("ListNearRadioAdatper").registerForPlayerUpdates(this);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        NearRadioItem view = new NearRadioItem(viewGroup.getContext());

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.bind(radioCellItems.get(position));
    }

    @Override
    public int getItemCount() {
        return radioCellItems.size();
    }

    /**
     * Appends and reports only the new range, so existing rows are not rebound: with 10 items and
     * 5 pushed, start is 10 and positions 10 to 14 are inserted.
     */
    public void pushToAdapter(ArrayList<NearestRadio> list) {
        int start = radioCellItems.size();
        radioCellItems.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    /**
     * A full refresh is used because a player state change can alter how any row is shown.
     */
    private void updateView() {
        notifyDataSetChanged();
    }

    /**
     * Each player callback, whatever its arguments, ends in the same full refresh.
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
    public void onPlayerRealtime(boolean isRealTimeStream) {
        updateView();

    }

    @Override
    public void onPlayerMetadata(String metadata, String trackName, String album) {
        updateView();
    }

    @Override
    public void onPlayerMetadataImage(String imageUrl, Bitmap image) {
        updateView();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        protected NearRadioItem nearRadioItem;

        public ViewHolder(NearRadioItem view) {
            super(view);
            this.nearRadioItem = view;
        }

        public void bind(NearestRadio radio) {

            // Only the first frequency is shown; an empty frequency list makes get(0) throw.
            nearRadioItem.setFrequency(radio.getFrequency().get(0));
            nearRadioItem.setText(radio.getRadio_name());
            setViewFavoriteButton(radio.getRadio_id());

            // Builds a Radio from the entry's fields, because the item view, the image loader and
            // the favourites API all take a Radio.
            Radio radioObject = new Radio();
            radioObject.setId(radio.getRadio_id());
            radioObject.setImageUrl(radio.getImage_url());
            radioObject.setName(radio.getRadio_name());

            // The entry carries one stream URL, so the Radio gets a list with exactly one Stream.
            ArrayList<Stream> streams = new ArrayList<Stream>();
            Stream streamObj = new Stream();
            streamObj.setUrl(radio.getStream());
            streams.add(streamObj);
            radioObject.setStreams(streams);
            nearRadioItem.isPlayableRadio(radioObject);
            setViewPlayButton(radioObject);
            nearRadioItem.setImageRadio(radioObject);

            // Listeners are replaced on each bind and capture this bind's radioObject, so a
            // recycled view acts on the radio it currently shows.
            nearRadioItem.setFavoriteButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    setFavoriteRadio(radioObject);
                }
            });

            nearRadioItem.setPlayButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    setPlayButton(radioObject);
                }
            });
        }

        /**
         * Toggles by reading the stored state and inverting it, then redraws the button from a
         * fresh lookup rather than from the computed value.
         */
        private void setFavoriteRadio(Radio radio) {
            boolean isFavorite = !API.isFavoriteByID(radio.getId());
            API.setFavorite(radio, isFavorite, context);
            setViewFavoriteButton(radio.getId());
        }

        private void setPlayButton(Radio radio) {
           Stream stream = radio.getStreams().get(0);
        }

        private void setViewPlayButton(Radio radio) {

        }

        /**
         * The button is drawn from the API's stored favourite state for this id.
         */
        private void setViewFavoriteButton(int id) {
            if (API.isFavoriteByID(id)) {
                nearRadioItem.setFavoriteButton(true);
            } else {
                nearRadioItem.setFavoriteButton(false);

            }
        }
    }
}
