/*
 * Shows Frequency entries as FrequencyItem rows that can be searched by radio name or frequency
 * text. Full and visible lists are kept apart, with the same Filter-based swap used for cities.
 * Each bind builds a one-stream Radio from the frequency's fields, so the Radio-based calls on
 * API, MainActivity and the RadioAdapterListener can be reused. Play, stop, pause and loading
 * events redraw all rows; error, realtime and metadata events are ignored.
 */
package com.torlazo.fmworldapp.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.torlazo.fmworldapp.http.API;
import com.torlazo.fmworldapp.interfaces.PlayerStateChangedListener;
import com.torlazo.fmworldapp.interfaces.RadioAdapterListener;
import com.torlazo.fmworldapp.objects.api.Frequency;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.objects.api.Stream;
import com.torlazo.fmworldapp.ui.MainActivity;
import com.torlazo.fmworldapp.utils.FirebaseManager;
import com.torlazo.fmworldapp.views.FrequencyItem;

import java.util.ArrayList;
import java.util.List;

public class FreqListAdapter extends RecyclerView.Adapter<FreqListAdapter.FreqViewHolder> implements Filterable, PlayerStateChangedListener {

    private static final String TAG = FreqListAdapter.class.getSimpleName();

    /**
     * This is the full set the filter searches, created in the constructor so the lazily built
     * filter always has a list object to hold.
     */
    private List<Frequency> listItems;
    /**
     * This is the list actually displayed. publishResults replaces it with a copy of each filter
     * result.
     */
    private List<Frequency> filteredListItems;

    private FreqListAdapter.OnFrequencyClickListener listener;
    private FreqListAdapter.SimpleFilter simpleFilter;
    Context context;

    public RadioAdapterListener callback;

    public FreqListAdapter(RadioAdapterListener callback, Context context) {
        this.context = context;
        this.callback = callback;
        listItems = new ArrayList<>();
        filteredListItems = new ArrayList<>();
        // Registration with MainActivity starts in the constructor, so player events can reach the
        // adapter as soon as it exists.
        MainActivity.getInstance("FreqListAdapter").registerForPlayerUpdates(this);
    }

    @Override
    public int getItemCount() {
        return filteredListItems.size();
    }

    @Override
    public void onBindViewHolder(FreqListAdapter.FreqViewHolder holder, int position) {
        holder.bind(filteredListItems.get(position), listener);
    }

    @Override
    public FreqListAdapter.FreqViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrequencyItem v = new FrequencyItem(parent.getContext());
        return new FreqListAdapter.FreqViewHolder(v);
    }

    @Override
    public Filter getFilter() {
        if (simpleFilter == null) {
            // The filter keeps a reference to listItems, so setItems and addItems change that
            // object in place and never replace it.
            simpleFilter = new FreqListAdapter.SimpleFilter(this, listItems);
        }
        return simpleFilter;
    }

    public void addItems(List<Frequency> items) {
        // Items are appended to both lists without filtering again, so new entries appear even
        // while a query is active.
        filteredListItems.addAll(items);
        listItems.addAll(items);
        notifyDataSetChanged();
    }

    public void setItems(List<Frequency> items) {
        listItems.clear();
        listItems.addAll(items);
        filteredListItems.clear();
        filteredListItems.addAll(items);
        notifyDataSetChanged();
    }

    public void filter(String query) {
        getFilter().filter(query);
    }

    /**
     * Update view.
     */
    private void updateView() {
        notifyDataSetChanged();
    }

    public void setOnFrequencyClickListener(FreqListAdapter.OnFrequencyClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPlayerError(String error) {
    }

    @Override
    public void onPlayerPlay() {
        // A full refresh lets every row re-check whether its radio is the one now playing.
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
    }

    @Override
    public void onPlayerMetadata(String metadata, String trackName, String album) {
    }

    @Override
    public void onPlayerMetadataImage(String url, Bitmap image) {
    }

    private static class SimpleFilter extends Filter {

        private final FreqListAdapter adapter;
        private final List<Frequency> originalList;
        private final List<Frequency> filteredList;

        private SimpleFilter(FreqListAdapter adapter, List<Frequency> originalList) {
            this.adapter = adapter;
            this.originalList = originalList;
            this.filteredList = new ArrayList<>();
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // The shared result list is cleared on each run, and publishResults copies it before
            // it can be reused.
            filteredList.clear();
            final FilterResults results = new FilterResults();

            // An empty query restores the full list. Whitespace trims to "", which every name
            // contains, so it matches all.
            if (charSequence.length() == 0) {
                filteredList.addAll(originalList);
            } else {
                final String filterPattern = charSequence.toString().toLowerCase().trim();

                for (Frequency frequency : originalList) {
                    // A row matches if either the radio name or the frequency text contains the
                    // lowercased, trimmed query; for example, "101" matches a frequency string
                    // containing 101.
                    if (frequency.getRadioName().toLowerCase().trim().contains(filterPattern) ||
                            frequency.getFrequencyString().toLowerCase().trim().contains(filterPattern)) {
                        filteredList.add(frequency);
                    }
                }
            }
            results.values = filteredList;
            results.count = filteredList.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            adapter.filteredListItems = new ArrayList<>((List<Frequency>) filterResults.values);
            adapter.notifyDataSetChanged();
        }
    }

    //// INTERFACE FOR CLICK EVENTS //////////////////////////////////////////////////////////////////////////////////
    public interface OnFrequencyClickListener {
        /**
         * Listener method invoked when an item in the list is clicked.
         *
         * @param item the clicked item
         */
        void onFrequencyClick(Frequency item);
    }

    //// VIEW HOLDER INNER CLASS //////////////////////////////////////////////////////////////////////////////////////
    public class FreqViewHolder extends RecyclerView.ViewHolder {

        protected FrequencyItem listItem;

        /**
         * Instantiates a new view holder.
         *
         * @param itemView the frequency list item
         */
        public FreqViewHolder(FrequencyItem itemView) {
            super(itemView);
            listItem = itemView;
        }

        public void bind(Frequency item, FreqListAdapter.OnFrequencyClickListener listener) {
            // The frequency text and radio name are written first; the favorite state is looked up
            // by radio id.
            listItem.setFrequency(item.getFrequencyString());
            listItem.setText(item.getRadioName());

            setViewFavoriteButton(item.getRadioId());

            // A stand-alone Radio is assembled from the row's id, image URL, name and stream URL,
            // with exactly one stream, so setPlayButton's get(0) always has an element.
            Radio objRadio = new Radio();
            objRadio.setId(item.getRadioId());
            objRadio.setImageUrl(item.getImage_url());
            objRadio.setName(item.getRadioName());
            Stream streamObj = new Stream();
            streamObj.setUrl(item.getStream());
            ArrayList<Stream> streamsArray = new ArrayList();
            streamsArray.add(streamObj);
            objRadio.setStreams(streamsArray);

            listItem.isPlayableRadio(objRadio);

            setViewPlayButton(objRadio);

            // Both listeners are set on every bind, so recycled rows act on the radio they
            // currently show.
            listItem.setFavoriteButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setFavoriteButton(objRadio);
                }
            });

            listItem.setPlayButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap first notifies the callback, then toggles playback, then logs an
                    // analytics event with the radio name.
                    callback.searchedRadioClicked(objRadio);

                    setPlayButton(objRadio);

                    FirebaseManager.getInstance(context).LogEvents(FirebaseManager.FIREBASE_KEY.Frequency_radio_play, objRadio.getName());
                }
            });
        }

        private void setFavoriteButton(Radio radio) {
            // This toggles by id: it stores the inverse of API.isFavoriteByID for this radio, then
            // redraws the icon from the updated state.
            API.setFavorite(radio, !API.isFavoriteByID(radio.getId()), FreqListAdapter.this.context);
            setViewFavoriteButton(radio.getId());
        }

        private void setPlayButton(Radio radio) {
            if (radio.getStreams().get(0) != null) {
                // MainActivity decides whether this starts or stops the radio, and the registered
                // listeners then refresh the list.
                MainActivity.getInstance("FreqListAdapter").toggleRadio(radio);
            }
        }

        private void setViewFavoriteButton(int id) {
            if (API.isFavoriteByID(id)) {
                listItem.setFavoriteButton(true);
            } else {
                listItem.setFavoriteButton(false);
            }
        }

        private void setViewPlayButton(Radio radio) {
            // The playing state is decided by MainActivity.isPlayingSpecificRadio on the Radio
            // built in bind.
            if (MainActivity.getInstance("FreqListAdapter").isPlayingSpecificRadio(radio)) {
                listItem.setButtonPlay(true);
            } else {
                if (radio.getStreams().get(0).getUrl() != null) {
                    listItem.setButtonPlay(false);
                } else {
                    listItem.setButtonPlay(false);
                }

            }
        }
    }
}
