/*
 * Shows radios as list rows with the radio name and a fixed subtitle text. Tapping a row enables
 * its cell, disables the cell tapped before, notifies the callback and stores the radio as the
 * current one in DataManager. checkCoverRadio replaces every row's cover data with the matching
 * entries from a given list and then redraws all rows.
 */
package com.torlazo.fmworldapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.http.API;
import com.torlazo.fmworldapp.interfaces.RadioAdapterListener;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.views.RadioCellItemSpecial;

import java.util.ArrayList;

public class NormalListRadioAdapter extends RecyclerView.Adapter<NormalListRadioAdapter.ViewHolder> {
    public NormalListRadioAdapter(RadioAdapterListener callback, ArrayList<Radio> radioCellItems) {
        this.callback = callback;
        this.radioCellItems = radioCellItems;
    }

    int counter_position = -1;
    boolean particularRow = false;
    /**
     * The cell view last tapped, kept so the next tap can disable it; it refers to a view, not a
     * position.
     */
    RadioCellItemSpecial clickedItem;

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Radio radio = radioCellItems.get(position);
        holder.title.setText(radio.getName());
        holder.subTitle.setText("Metadata");
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The old cell is disabled before the new one is enabled, so tapping the same row
                // twice leaves it enabled.
                if (clickedItem != null)
                    clickedItem.setEnabled(false);
                clickedItem = holder.cellItem;
                clickedItem.setEnabled(true);
                callback.normalRadioClicked(radio);
                DataManager.getInstance().setCurrentRadio(radio);
            }
        });

        holder.cellItem.setRadioObject(radio);
        // The favourite indicator reflects the stored state at bind time and is refreshed only
        // when the row is rebound.
        holder.cellItem.enableIndicator(API.isFavorite(radio));
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public RadioCellItemSpecial cellItem;
        public TextView title;
        public TextView subTitle;

        public ViewHolder(View v, RadioCellItemSpecial cellItem, TextView title, TextView subTitle) {
            super(v);
            this.view = v;
            this.cellItem = cellItem;
            this.title = title;
            this.subTitle = subTitle;
        }
    }

    ArrayList<Radio> radioCellItems = new ArrayList<>();
    RadioAdapterListener callback;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_list_normal_radio, parent, false);
        // The row layout is expected to contain views with ids radio_cell, title and
        // sub_title_track.
        return new ViewHolder(v, v.findViewById(R.id.radio_cell), v.findViewById(R.id.title), v.findViewById(R.id.sub_title_track));
    }

    @Override
    public int getItemCount() {
        return radioCellItems.size();
    }

    private View setAddButton(final Context context, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.object_add_radio_cell_item, parent, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                Toast.makeText(context, "ADD RADIO", Toast.LENGTH_SHORT).show();
            }
        });
        return view;
    }

    private int lastPosition = -1;

    private void setAnimation(View viewToAnimate, int position) {
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(viewToAnimate.getContext(), R.anim.slide_in_right);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

    /**
     * Appends and reports only the inserted range: with 20 items and 10 pushed, positions 20 to 29
     * are inserted.
     */
    public void pushToAdapter(ArrayList<Radio> new_list) {
        int start = radioCellItems.size();
        radioCellItems.addAll(new_list);
        notifyItemRangeInserted(start, new_list.size());
    }

    /**
     * Clearing first means radios absent from the new list lose any old cover. Matching is by id
     * with equals, stopping at the first row found: with rows [1, 2, 3] and covers for [3], only
     * row 3 gets a cover.
     */
    public void checkCoverRadio(ArrayList<Radio> radios_have_cover) {
        clearCover();
        for (Radio radio_cover : radios_have_cover) {
            for (Radio radio_cell : radioCellItems) {
                if (radio_cover.getId().equals(radio_cell.getId())) {
                    radio_cell.setCover(radio_cover.getCover());
                    break;
                }
            }
        }
        updateAdapter();
    }

    private void clearCover() {
        for (Radio radio_cell : radioCellItems) {
            radio_cell.setCover(null);
        }
    }

    /**
     * A full refresh is needed because any number of rows may have gained or lost a cover.
     */
    private void updateAdapter() {
        notifyDataSetChanged();
    }

}
