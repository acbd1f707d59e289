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

        public void bind(Radio obj) {
            nearRadioItem.setFrequency(null);
            nearRadioItem.setText(obj.getName());
            setViewFavoriteButton(obj);
            nearRadioItem.isPlayableRadio(obj);
            setViewPlayButton(obj);
            nearRadioItem.setImageRadio(obj);

            nearRadioItem.setFavoriteButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setFavoriteRadio(obj);
                }
            });

            nearRadioItem.setPlayButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.searchedRadioClicked(obj);

                    setPlayButton(obj);
                }
            });
        }

        /**
         * Sets favorite radio.
         *
         * @param objj the obj
         */
        private void setFavoriteRadio(Radio objj) {
            if (objj != null) {
                API.setFavorite(objj, !API.isFavorite(objj), FilteredRadioAdapter.this.context);

                setViewFavoriteButton(objj);
            } else {
                Toast.makeText(FilteredRadioAdapter.this.context, "Purtroppo si è verificato un problema", Toast.LENGTH_SHORT).show();
            }
        }

        private void setPlayButton(Radio obj) {
            if (obj != null) {
                if (obj.getStreams().get(0) != null) {
                    MainActivity.getInstance("FilteredRadioAdapter").toggleRadio(obj);
                }
            } else {
                Toast.makeText(FilteredRadioAdapter.this.context, "Purtroppo si è verificato un problema", Toast.LENGTH_SHORT).show();
            }
        }

        private void setViewFavoriteButton(Radio obj) {
            if (API.isFavorite(obj)) {
                nearRadioItem.setFavoriteButton(true);
            } else {
                nearRadioItem.setFavoriteButton(false);
            }
        }

        private void setViewPlayButton(Radio obj) {
            if (MainActivity.getInstance("FilteredRadioAdapter").isPlayingSpecificRadio(obj)) {
                nearRadioItem.setButtonPlay(true);
            } else {
                if (!obj.getStreams().isEmpty() && obj.getStreams().get(0).getUrl() != null) {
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
    public void onPlayerMetadata(String radioName, String songTitle, String songArtist) {
        updateView();
    }

    @Override
    public void onPlayerMetadataImage(String radioName, Bitmap image) {
        updateView();
    }
}
