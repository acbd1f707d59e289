/*
 * Shows City names in a searchable list made of SimpleListItem rows. The adapter keeps two lists:
 * listItems holds every city, and filteredListItems holds what is currently displayed. Search goes
 * through the standard Android Filter. performFiltering builds the matches from listItems, and
 * publishResults swaps a copy into filteredListItems and refreshes the list. A tap calls the
 * OnCityClickListener, if one is set.
 */
package com.torlazo.fmworldapp.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.torlazo.fmworldapp.objects.api.City;
import com.torlazo.fmworldapp.views.SimpleListItem;

import java.util.ArrayList;
import java.util.List;

public class CitiesListAdapter extends RecyclerView.Adapter<CitiesListAdapter.SimpleViewHolder> implements Filterable {

    private static final String TAG = CitiesListAdapter.class.getSimpleName();

    /**
     * listItems is the full set the filter searches. The filter holds this same list object, so it
     * must only be changed in place.
     */
    private List<City> listItems = new ArrayList<>();
    /**
     * filteredListItems is what getItemCount and onBindViewHolder read, so it alone decides which
     * rows are visible.
     */
    private List<City> filteredListItems = new ArrayList<>();

    private OnCityClickListener listener;
    private CitiesListAdapter.SimpleFilter simpleFilter;

    @Override
    public int getItemCount() {
        return filteredListItems.size();
    }

    @Override
    public void onBindViewHolder(CitiesListAdapter.SimpleViewHolder holder, int position) {
        holder.bind(filteredListItems.get(position), listener);
    }

    @Override
    public CitiesListAdapter.SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SimpleListItem v = new SimpleListItem(parent.getContext());
        return new CitiesListAdapter.SimpleViewHolder(v);
    }

    @Override
    public Filter getFilter() {
        // The filter is created lazily and holds a reference to the listItems object, not a copy.
        if (simpleFilter == null) {
            simpleFilter = new CitiesListAdapter.SimpleFilter(this, listItems);
        }
        return simpleFilter;
    }

    public void addItems(List<City> items) {
        // Appending to both lists shows the new cities even when a search is active, because the
        // filter does not run again here.
        filteredListItems.addAll(items);
        listItems.addAll(items);
        notifyDataSetChanged();
    }

    public void setItems(List<City> items) {
        // clear and addAll are used instead of assigning a new list, so the filter's reference to
        // listItems stays current.
        listItems.clear();
        listItems.addAll(items);
        filteredListItems.clear();
        filteredListItems.addAll(items);
        notifyDataSetChanged();
    }

    public void filter(String query) {
        // Filtering runs asynchronously, so the visible rows change only later, when
        // publishResults runs.
        getFilter().filter(query);
    }

    /**
     * Sets click listener.
     *
     * @param listener the click listener
     */
    public void setOnCityClickListener(CitiesListAdapter.OnCityClickListener listener) {
        this.listener = listener;
    }

    private static class SimpleFilter extends Filter {

        private final CitiesListAdapter adapter;
        private final List<City> originalList;
        private final List<City> filteredList;

        private SimpleFilter(CitiesListAdapter adapter, List<City> originalList) {
            this.adapter = adapter;
            this.originalList = originalList;
            this.filteredList = new ArrayList<>();
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // The filter reuses a single result list, clearing it on each run.
            filteredList.clear();
            final FilterResults results = new FilterResults();

            // An empty query restores every city. A query of only spaces is not empty, but it
            // trims to "", which every name contains, so it also shows all.
            if (charSequence.length() == 0) {
                filteredList.addAll(originalList);
            } else {
                final String filterPattern = charSequence.toString().toLowerCase().trim();

                for (City city : originalList) {
                    // The match is a case-insensitive substring test on the trimmed name; for
                    // example, "rom" matches "Roma".
                    if (city.getName().toLowerCase().trim().contains(filterPattern)) {
                        filteredList.add(city);
                    }
                }
            }
            results.values = filteredList;
            results.count = filteredList.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // The results are copied because filteredList is reused and cleared by the next
            // performFiltering.
            adapter.filteredListItems = new ArrayList<>((List<City>) filterResults.values);
            adapter.notifyDataSetChanged();
        }
    }

    //// VIEW HOLDER INNER CLASS //////////////////////////////////////////////////////////////////////////////////////
    public static class SimpleViewHolder extends RecyclerView.ViewHolder {

        protected SimpleListItem listItem;

        /**
         * Instantiates a new view holder.
         *
         * @param itemView the simple list item
         */
        public SimpleViewHolder(SimpleListItem itemView) {
            super(itemView);
            listItem = itemView;
        }

        public void bind(City item, OnCityClickListener listener) {
            listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is read when the row is tapped, so a row bound before any
                    // listener was set does nothing.
                    if (listener != null) {
                        listener.onCityClick(item);
                    }
                }
            });
            listItem.setText(item.getName());
        }
    }

    //// INTERFACE FOR CLICK EVENTS //////////////////////////////////////////////////////////////////////////////////
    public interface OnCityClickListener {
        /**
         * Listener method invoked when an item in the list is clicked.
         *
         * @param item the clicked item
         */
        void onCityClick(City item);
    }
}
