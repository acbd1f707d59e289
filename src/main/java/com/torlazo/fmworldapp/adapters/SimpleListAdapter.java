/*
 * Shows plain strings as SimpleListItem rows and filters them by case-insensitive substring.
 * listItems keeps every string and filteredListItems holds what is displayed; counting and binding
 * read the latter. Calling filter runs the lazily created SimpleFilter, whose publishResults
 * replaces the displayed list with a copy of the matches and notifies the adapter. A tap on a row
 * reports its text to the OnItemClickListener.
 */
package com.torlazo.fmworldapp.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.torlazo.fmworldapp.views.SimpleListItem;

import java.util.ArrayList;
import java.util.List;

public class SimpleListAdapter extends RecyclerView.Adapter<SimpleListAdapter.SimpleViewHolder>
        implements Filterable {

    private static final String TAG = SimpleListAdapter.class.getSimpleName();
    /**
     * The filter holds a reference to this list object, so it must be modified in place rather
     * than reassigned, as addItems and setItems do.
     */
    private List<String> listItems = new ArrayList<>();
    /**
     * The displayed subset, reassigned whenever filter results are published.
     */
    private List<String> filteredListItems = new ArrayList<>();
    private SimpleFilter simpleFilter;
    private OnItemClickListener listener;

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
            // Built once and bound to listItems, so later calls return the same filter.
            simpleFilter = new SimpleFilter(this, listItems);
        }

        return simpleFilter;
    }

    /**
     * Appends to both lists without running the filter again, so added strings appear even while a
     * non-matching filter is active.
     */
    public void addItems(List<String> items) {
        filteredListItems.addAll(items);
        listItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Replacing the items also clears any filter in effect, because both lists receive the full
     * set.
     */
    public void setItems(List<String> items) {
        this.listItems.clear();
        this.listItems.addAll(items);

        this.filteredListItems.clear();
        this.filteredListItems.addAll(items);

        notifyDataSetChanged();
    }

    public void filter(String textToFilter) {
        getFilter().filter(textToFilter);
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        this.listener = clickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(String value);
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
         * The click listener in effect at bind time is captured for this row, and a null listener
         * makes taps do nothing.
         */
        public void bind(final String item, final OnItemClickListener listener) {
            listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onItemClick(item);
                    }
                }
            });

            listItem.setText(item);
        }
    }

    /**
     * Simple template of the filtering. Just need to create your own conditional filtering logic
     * in case you need to use this.
     */
    private static class SimpleFilter extends Filter {

        private final SimpleListAdapter adapter;
        private final List<String> originalList;
        private final List<String> filteredList;

        private SimpleFilter(SimpleListAdapter adapter, List<String> originalList) {
            this.adapter = adapter;
            this.originalList = originalList;
            this.filteredList = new ArrayList<>();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The match list is shared between runs, so it is emptied before it is refilled.
            filteredList.clear();
            final FilterResults results = new FilterResults();

            // Empty filter text shows every item again.
            if (constraint.length() == 0) {
                filteredList.addAll(originalList);
            } else {
                // Matching compares lowercased, trimmed text, so "  ROMA" matches the item "Roma
                // Centro".
                final String filterPattern = constraint.toString().toLowerCase().trim();

                for (final String item : originalList) {
                    if (item.toLowerCase().trim().contains(filterPattern)) {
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
            // The results are copied so the displayed list is independent of the filter's reusable
            // buffer.
            adapter.filteredListItems = new ArrayList<>((List<String>) results.values);
            adapter.notifyDataSetChanged();
        }
    }
}
