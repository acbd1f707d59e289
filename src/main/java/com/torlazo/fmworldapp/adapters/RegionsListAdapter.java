/*
 * Shows regions as SimpleListItem rows, each displaying the region name, and narrows them with a
 * case-insensitive substring filter on that name. It keeps two lists: listItems holds every
 * region, and filteredListItems holds what is displayed, which is the list that counting and
 * binding read. Calling filter runs the lazily created SimpleFilter, whose publishResults swaps in
 * a copy of the matches and notifies the adapter. A tap on a row reports its Region to the
 * OnRegionClickListener.
 */
package com.torlazo.fmworldapp.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.torlazo.fmworldapp.objects.api.Region;
import com.torlazo.fmworldapp.views.SimpleListItem;

import java.util.ArrayList;
import java.util.List;

public class RegionsListAdapter extends RecyclerView.Adapter<RegionsListAdapter.SimpleViewHolder> implements Filterable {

    private static final String TAG = RegionsListAdapter.class.getSimpleName();
    /**
     * SimpleFilter keeps a reference to this very list object, so addItems and setItems change it
     * in place with clear and addAll instead of replacing it.
     */
    private List<Region> listItems = new ArrayList<Region>();
    /**
     * Replaced with a new list each time filter results are published.
     */
    private List<Region> filteredListItems = new ArrayList<Region>();
    /**
     * Created on the first getFilter call and reused afterwards, which keeps its reference to
     * listItems.
     */
    private SimpleFilter simpleFilter;
    private OnRegionClickListener listener;

    @Override
    public int getItemCount() {
        return filteredListItems.size();
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int position) {
        holder.bind(filteredListItems.get(position), listener);
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SimpleViewHolder(new SimpleListItem(parent.getContext()));
    }

    @Override
    public Filter getFilter() {
        if (simpleFilter == null) {
            simpleFilter = new SimpleFilter(this, listItems);
        }

        return simpleFilter;
    }

    /**
     * New items are appended to the displayed list without reapplying the current filter, so they
     * show even if they do not match the filter text.
     */
    public void addItems(List<Region> items) {
        filteredListItems.addAll(items);
        listItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Resets the displayed list to the full list, which drops the effect of any earlier filter.
     */
    public void setItems(List<Region> items) {
        this.listItems.clear();
        this.listItems.addAll(items);

        this.filteredListItems.clear();
        this.filteredListItems.addAll(items);

        notifyDataSetChanged();
    }

    public void filter(String regionToFilter) {
        getFilter().filter(regionToFilter);
    }

    public void setOnRegionClickListener(OnRegionClickListener listener) {
        this.listener = listener;
    }

    public interface OnRegionClickListener {
        void onRegionClick(Region value);
    }

    /**
     * Simple view holder that extends RecyclerView's ViewHolder. Only work as a wrapper for
     * the custom text view.
     */
    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        protected SimpleListItem listItem;

        public SimpleViewHolder(SimpleListItem view) {
            super(view);
            this.listItem = view;
        }

        /**
         * The listener is captured when the row is bound, so a listener set later reaches only
         * rows bound after that. When the listener is null, a tap does nothing.
         */
        public void bind(final Region item, final OnRegionClickListener listener) {
            listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onRegionClick(item);
                    }
                }
            });

            listItem.setText(item.getName());
        }
    }

    /**
     * Simple template of the filtering. Just need to create your own conditional filtering logic
     * in case you need to use this.
     */
    private static class SimpleFilter extends Filter {

        private final RegionsListAdapter adapter;
        private final List<Region> originalList;
        private final List<Region> filteredList;

        private SimpleFilter(RegionsListAdapter adapter, List<Region> originalList) {
            this.adapter = adapter;
            this.originalList = originalList;
            this.filteredList = new ArrayList<>();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The same filteredList is reused on every run, so it is cleared first to drop the
            // previous matches.
            filteredList.clear();
            final FilterResults results = new FilterResults();

            // An empty constraint restores every region.
            if (constraint.length() == 0) {
                filteredList.addAll(originalList);
            } else {
                // The pattern and each name are lowercased and trimmed, so " lom " matches
                // "Lombardia".
                final String filterPattern = constraint.toString().toLowerCase().trim();

                for (final Region item : originalList) {
                    if (item.getName().toLowerCase().trim().contains(filterPattern)) {
                        filteredList.add(item);
                    }
                }
            }

            results.values = filteredList;
            results.count = filteredList.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The results are copied, so the adapter never shares the list that the next filtering
            // run will clear.
            adapter.filteredListItems = new ArrayList<>((List<Region>) results.values);
            adapter.notifyDataSetChanged();
        }
    }
}
