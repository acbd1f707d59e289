/*
 * Shows search results as NearRadioItem rows, each with a favorite toggle and a play button for
 * one Radio. The constructor registers the adapter with MainActivity for player events. Every
 * event redraws all rows, so each row's play state is re-read from isPlayingSpecificRadio.
 * pushToAdapter appends results as a range insert, and clear empties the list.
 */
package com.torlazo.fmworldapp.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torlazo.fmworldapp.http.API;
import com.torlazo.fmworldapp.interfaces.PlayerStateChangedListener;
import com.torlazo.fmworldapp.interfaces.RadioAdapterListener;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.ui.MainActivity;
import com.torlazo.fmworldapp.views.NearRadioItem;
import com.torlazo.fmworldapp.views.RadioCellItem;

import java.util.ArrayList;

public class FilteredRadioAdapter extends RecyclerView.Adapter<FilteredRadioAdapter.ViewHolder> implements PlayerStateChangedListener {

    ArrayList<Radio> radioCellItems = new ArrayList<>();
    int counter_position = -1;
    boolean particularRow = false;
    Context context;

    private int lastPosition = -1;

    RadioAdapterListener callback;
    RadioCellItem clickedItem;

    public class ViewHolder extends RecyclerView.ViewHolder {
        protected NearRadioItem nearRadioItem;

        public ViewHolder(NearRadioItem nearRadioItem) {
            super(nearRadioItem);
            this.nearRadioItem = nearRadioItem;
        }

        /**
         * Each bind resets every part of the row, including both click listeners, so a recycled
         * view shows nothing of its previous radio.
         */
        public void bind(Radio radio) {
            // Search rows carry no frequency, so the field is cleared.
            nearRadioItem.setFrequency(null);
            nearRadioItem.setText(radio.getName());
            setViewFavoriteButton(radio);
            nearRadioItem.isPlayableRadio(radio);
            setViewPlayButton(radio);
            nearRadioItem.setImageRadio(radio);

            nearRadioItem.setFavoriteButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setFavoriteRadio(radio);
                }
            });

            nearRadioItem.setPlayButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The RadioAdapterListener is told about the tap before playback is toggled.
                    callback.searchedRadioClicked(radio);

                    setPlayButton(radio);
                }
            });
        }

        /**
         * Sets favorite radio.
         *
         * @param radio the radio
         */
        private void setFavoriteRadio(Radio radio) {
            if (radio != null) {
                // This toggles the favorite by writing the opposite of the current state through
                // API, then redraws the icon from API's updated state.
                API.setFavorite(radio, !API.isFavorite(radio), FilteredRadioAdapter.this.context);

                setViewFavoriteButton(radio);
            } else {
                Toast.makeText(FilteredRadioAdapter.this.context, "Purtroppo si è verificato un problema", Toast.LENGTH_SHORT).show();
            }
        }

        private void setPlayButton(Radio radio) {
            if (radio != null) {
                // This expects at least one stream; get(0) throws IndexOutOfBoundsException on an
                // empty list.
                if (radio.getStreams().get(0) != null) {
                    MainActivity.getInstance("FilteredRadioAdapter").toggleRadio(radio);
                }
            } else {
                Toast.makeText(FilteredRadioAdapter.this.context, "Purtroppo si è verificato un problema", Toast.LENGTH_SHORT).show();
            }
        }

        private void setViewFavoriteButton(Radio radio) {
            if (API.isFavorite(radio)) {
                nearRadioItem.setFavoriteButton(true);
            } else {
                nearRadioItem.setFavoriteButton(false);
            }
        }

        private void setViewPlayButton(Radio radio) {
            // The play icon shows as active only while MainActivity reports this radio playing;
            // otherwise it shows as inactive.
            if (MainActivity.getInstance("FilteredRadioAdapter").isPlayingSpecificRadio(radio)) {
                nearRadioItem.setButtonPlay(true);
            } else {
                if (!radio.getStreams().isEmpty() && radio.getStreams().get(0).getUrl() != null) {
                    nearRadioItem.setButtonPlay(false);
                } else {
                    nearRadioItem.setButtonPlay(false);
                }
            }
        }
    }

    public FilteredRadioAdapter(ArrayList<Radio> radioCellItems, RadioAdapterListener callback, Context context) {
        this.context = context;
        this.radioCellItems = radioCellItems;
        this.callback = callback;
        // Registration happens in the constructor, so an adapter receives player updates from
        // creation onward.
        MainActivity.getInstance("FilteredRadioAdapter").registerForPlayerUpdates(this);
    }

    @NonNull
    @Override
    public FilteredRadioAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        NearRadioItem v = new NearRadioItem(parent.getContext());
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull FilteredRadioAdapter.ViewHolder holder, int position) {
        holder.bind(radioCellItems.get(position));
    }

    @Override
    public int getItemCount() {
        return radioCellItems.size();
    }

    /**
     * Push to adapter.
     *
     * @param items the items
     */
    public void pushToAdapter(ArrayList<Radio> items) {
        // The new rows are announced as a range that starts at the old size; for example, 10
        // existing rows plus 5 items gives notifyItemRangeInserted(10, 5).
        int startingPos = radioCellItems.size();
        radioCellItems.addAll(items);
        notifyItemRangeInserted(startingPos, items.size());
    }

    /**
     * Clear.
     */
    public void clear(){
        this.radioCellItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Update view.
     */
    private void updateView() {
        // A full refresh is used because any row's play icon may change when the player state
        // changes.
        notifyDataSetChanged();
    }

    @Override
    public void onPlayerError(String error) {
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
    public void onPlayerRealtime(boolean realtime) {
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
}
