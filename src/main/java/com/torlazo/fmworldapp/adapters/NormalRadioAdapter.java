/*
 * Shows radios in a repeating block of seven positions: a row of four cells, then a row of three
 * with spacer padding. A tap acts according to DataManager's current section: in RADIO it enables
 * the tapped cell, reports it and stores it as the current radio; in TV it only reports it. A long
 * press opens the main activity's preference dialog for that radio. checkCoverRadio copies cover
 * data from a list onto matching rows, and the remove and add methods edit the shown list by
 * index.
 */
package com.torlazo.fmworldapp.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.http.API;
import com.torlazo.fmworldapp.http.CallbackApi;
import com.torlazo.fmworldapp.interfaces.RadioAdapterListener;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.ui.MainActivity;
import com.torlazo.fmworldapp.utils.CoolFunctions;
import com.torlazo.fmworldapp.views.RadioCellItem;

import java.util.ArrayList;

public class NormalRadioAdapter extends RecyclerView.Adapter<NormalRadioAdapter.ViewHolder> {
    public NormalRadioAdapter(RadioAdapterListener callback, ArrayList<Radio> radioCellItems) {
        this.callback = callback;
        this.radioCellItems = radioCellItems;
    }

    int counter_position = -1;
    boolean particularRow = false;
    RadioCellItem clickedItem;
    /**
     * Row kinds, also used as view types; getRowType falls back to 0 only for a negative position.
     */
    public static final int ROW4 = 1;
    public static final int ROW3 = 2;

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Radio radio = radioCellItems.get(position);

        holder.cellItem.setRadioObject(radio);
        holder.cellItem.enableIndicator(API.isFavorite(radio));
        holder.cellItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The previous cell is disabled on every tap, but only the RADIO branch enables a
                // new one, so after a TV tap no cell is enabled.
                if (clickedItem != null)
                    clickedItem.setEnabled(false);
                switch (DataManager.getInstance().getCurrentAppSection()) {
                    case RADIO:
                        clickedItem = holder.cellItem;
                        clickedItem.setEnabled(true);
                        callback.normalRadioClicked(radio);
                        DataManager.getInstance().setCurrentRadio(radio);
                        break;
                    case TV:
                        callback.tvRadioClicked(radio);
                        break;
                    default:
                        break;
                }
            }
        });
        holder.cellItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long press, so no click is delivered for the same
                // gesture.
                MainActivity.getInstance("NormalRadioAdapter").prefDialog(radio);

                return true;
            }
        });
        // Both spacers are hidden first because a recycled holder may still show one from its
        // earlier position.
        holder.sLeft.setVisibility(View.GONE);
        holder.sRight.setVisibility(View.GONE);
        // The programme name is only logged; any cover at all starts the cell's timer.
        if (radio.getCover() != null) {
            // the cover may have no current entry, or an entry without a programme
            String programName = radio.getCover().getNow() != null && radio.getCover().getNow().getProgram() != null
                    ? radio.getCover().getNow().getProgram().getName() : null;
            Log.d("testIFIFS", "radio have cover? " + programName);
            holder.cellItem.timerCover();
        }else{
            Log.d("testIFIFS", "radio have cover? " + "no");

        }


        // In three-item rows, spacers pad the first and last cells
        if (getRowType(position) == ROW3) {
            // Example: position 11 gives 11 % 7 = 4, the first of a three-row, so the left spacer
            // shows; 13 gives 6 and the right spacer; 12 gives 5 and neither.
            switch (position % 7) {
                case 4:
                    holder.sLeft.setVisibility(View.VISIBLE);
                    break;
                case 6:
                    holder.sRight.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }



    }

    @Override
    public int getItemViewType(int position) {
        // Both types inflate the same layout; separate types keep four-row and three-row holders
        // in separate recycle pools.
        return getRowType(position);
    }

    @Override public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        // The cell's image is cleared when the holder returns to the pool, before it is bound to
        // another radio.
        holder.cellItem.clearImage();
    }

    // Every block of seven items is a row of four followed by a row of three
    private int getRowType(int position) {
        // Example: position 9 gives 9 % 7 = 2, so ROW4; position 12 gives 5, so ROW3.
        switch (position % 7) {
            case 0:
            case 1:
            case 2:
            case 3:
                return ROW4;
            case 4:
            case 5:
            case 6:
                return ROW3;
            default:
                return 0;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public RadioCellItem cellItem;
        public FrameLayout sLeft;
        public FrameLayout sRight;

        public ViewHolder(View v, RadioCellItem cellItem, FrameLayout sLeft, FrameLayout sRight) {
            super(v);
            this.view = v;
            this.cellItem = cellItem;
            this.sLeft = sLeft;
            this.sRight = sRight;
        }
    }

    ArrayList<Radio> radioCellItems = new ArrayList<>();
    RadioAdapterListener callback;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_normal_radios, parent, false);
        // The cell layout is expected to contain views with ids radio_cell, left_space and
        // right_space.
        return new ViewHolder(v, v.findViewById(R.id.radio_cell), v.findViewById(R.id.left_space), v.findViewById(R.id.right_space));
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
     * Returns the live list, so changes made through it are not reported to the RecyclerView.
     */
    public ArrayList<Radio> getAdapterItems() {
        return radioCellItems;
    }

    /**
     * Reports only the appended range, starting at the old size.
     */
    public void pushToAdapter(ArrayList<Radio> new_list) {
        int start = radioCellItems.size();
        Log.d("test", "size " + radioCellItems.size());
        radioCellItems.addAll(new_list);
        Log.d("test", "size " + radioCellItems.size());
        notifyItemRangeInserted(start, new_list.size());
        Log.d("test", "size " + radioCellItems.size());
    }

    /**
     * Rows found by CoolFunctions.containsValue take the cover of the first entry with the same
     * id; all other rows lose their cover. No redraw happens here: the caller is told through
     * onSuccess once every row has been updated.
     */
    public void checkCoverRadio(ArrayList<Radio> radios_have_cover, CallbackApi callbackApi) {

        for (Radio radio_cell : radioCellItems) {
            if (CoolFunctions.containsValue(radios_have_cover, radio_cell)) {
                for (Radio radio_cover : radios_have_cover) {
                    if (radio_cover.getId().equals(radio_cell.getId())) {
                        radio_cell.setCover(radio_cover.getCover());
                        break;
                    }

                }
            } else {
                radio_cell.setCover(null);
            }
        }
        callbackApi.onSuccess();
    }

    private void updateItemAdapter() {
        notifyDataSetChanged();
    }

    /**
     * Linear search by id: idx_radio counts the rows before the first match, so for ids [4, 7, 9]
     * and 7 it is 1. Nothing happens when no row matches.
     */
    public void removeElement(Radio radioCover) {
        int idx_radio = 0;
        boolean isIn = false;
        for (Radio radio_cell : radioCellItems) {
            if (radio_cell.getId().equals(radioCover.getId())) {
                isIn = true;
                break;
            }
            idx_radio++;
        }
        if (isIn) {
            radioCellItems.remove(idx_radio);
            notifyDataSetChanged();
        }

    }

    /**
     * The adapter is not notified here, so callers must report the new items themselves.
     */
    public void addElements(ArrayList<Radio> list_positive) {

        radioCellItems.addAll(list_positive);
    }

    /**
     * Inserts at idx_success, which must lie between 0 and the current size, then redraws every
     * row.
     */
    public void addElement(Radio radioCover, int idx_success) {
        radioCellItems.add(idx_success, radioCover);
        notifyDataSetChanged();
    }
}
