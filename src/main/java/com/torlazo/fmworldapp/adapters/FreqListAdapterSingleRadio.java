/*
 * Lists the frequencies of one radio as FrequencyItem rows, each showing a frequency and a city
 * name with the row's single-radio buttons disabled. setItems replaces the list and addItems
 * appends to it; both refresh every row. This adapter has no filtering, and bind attaches no click
 * handlers.
 */
package com.torlazo.fmworldapp.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.torlazo.fmworldapp.http.API;
import com.torlazo.fmworldapp.objects.api.Frequency;
import com.torlazo.fmworldapp.objects.api.FrequencySingleRadio;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.views.FrequencyItem;

import java.util.ArrayList;
import java.util.List;

public class FreqListAdapterSingleRadio extends RecyclerView.Adapter<FreqListAdapterSingleRadio.FreqViewHolder> {

    private static final String TAG = FreqListAdapterSingleRadio.class.getSimpleName();

    /**
     * This list holds the only data source for the rows, and getItemCount and onBindViewHolder
     * both read it directly.
     */
    private List<FrequencySingleRadio> listItems = new ArrayList<>();

    private FreqListAdapterSingleRadio.OnFrequencyClickListener listener;

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    @Override
    public void onBindViewHolder(FreqListAdapterSingleRadio.FreqViewHolder holder, int position) {
        holder.bind(listItems.get(position), listener);
    }

    @Override
    public FreqListAdapterSingleRadio.FreqViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrequencyItem v = new FrequencyItem(parent.getContext());
        return new FreqListAdapterSingleRadio.FreqViewHolder(v);
    }

    public void addItems(List<FrequencySingleRadio> items) {
        // Appended items are announced with a full refresh, not a range insert.
        listItems.addAll(items);
        notifyDataSetChanged();
    }

    public void setItems(List<FrequencySingleRadio> items) {
        // The list is cleared and refilled in place, so every reference to listItems stays
        // current.
        listItems.clear();
        listItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Update view.
     */
    private void updateView() {
        notifyDataSetChanged();
    }

    public void setOnFrequencyClickListener(FreqListAdapterSingleRadio.OnFrequencyClickListener listener) {
        this.listener = listener;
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
    public static class FreqViewHolder extends RecyclerView.ViewHolder {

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

        public void bind(FrequencySingleRadio item, FreqListAdapterSingleRadio.OnFrequencyClickListener listener) {
            // Each row shows the frequency text and the city name in place of a radio name.
            listItem.setFrequency(item.getFrequency());
            listItem.setText(item.getCity_name());

            // The disable flag is set on every bind, so recycled rows always come back with these
            // buttons disabled.
            listItem.disableForSingleRadioButton(true);
        }

        private void setFavoriteButton(int id) {
        }

        private void setPlayButton(Radio radio) {
        }

        private void setViewFavoriteButton(int id) {
            // The favorite icon follows API.isFavoriteByID for the given id.
            if (API.isFavoriteByID(id)) {
                listItem.setFavoriteButton(true);
            } else {
                listItem.setFavoriteButton(false);
            }
        }

        private void setViewPlayButton(Radio radio) {
        }
    }
}
