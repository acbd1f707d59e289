/*
 * Binds a list of special radios to RadioCellItemSpecial cells, and shows a radio that has a poll
 * URL as a poll cell instead. A regular cell shows the favourite indicator. A tap reports
 * specialRadioClicked and sets the current radio in DataManager, and a long press opens prefDialog
 * unless the radio is sponsored. A poll cell gets the poll background and reports
 * sondaggioRadioClicked. The field clickedItem keeps a single enabled cell across both kinds,
 * while prefRadio and checkCoverRadio change the radio list directly without notifying the
 * adapter.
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
import com.torlazo.fmworldapp.player_core.utils.RadioInAppState;
import com.torlazo.fmworldapp.ui.MainActivity;
import com.torlazo.fmworldapp.utils.CoolFunctions;
import com.torlazo.fmworldapp.views.RadioCellItemSpecial;

import java.util.ArrayList;

public class SpecialRadioAdapter extends RecyclerView.Adapter<SpecialRadioAdapter.ViewHolder> {

    /**
     * Receives the click events for both regular and poll cells.
     */
    RadioAdapterListener callback;

    /**
     * The list passed to the constructor, stored by reference and returned as is by
     * getAdapterItems.
     */
    ArrayList<Radio> radioCellItems = new ArrayList<>();

    public SpecialRadioAdapter(RadioAdapterListener callback, ArrayList<Radio> radios) {
        this.callback = callback;
        this.radioCellItems = radios;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_special_radios, parent, false);
        FrameLayout bgLayout = view.findViewById(R.id.special_bg);
        RadioCellItemSpecial cellItem = view.findViewById(R.id.radio_cell);

        return new ViewHolder(view, bgLayout, cellItem);
    }

    /**
     * The last clicked cell. Each click disables it and enables the new one, so only one cell
     * stays enabled, shared between regular and poll cells.
     */
    RadioCellItemSpecial clickedItem;
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Radio radio = radioCellItems.get(position);
        holder.cellItem.setRadioObject(radio);

        // A radio without a poll URL is shown as a regular radio cell.
        if (radio.getPollUrl() == null) {
            // Clears a poll background that a recycled holder may still carry.
            if (holder.bgLayout != null) holder.bgLayout.setBackground(null);
            holder.cellItem.enableIndicator(API.isFavorite(radio));
            holder.cellItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                if (clickedItem != null) {
                    clickedItem.setEnabled(false);
                }
                clickedItem = holder.cellItem;
                clickedItem.setEnabled(true);
                // The callback is notified before DataManager's current radio is set.
                callback.specialRadioClicked(radio);
                    DataManager.getInstance().setCurrentRadio(radio);
                }
            });

            holder.cellItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    if (API.isSpecial(radio) != RadioInAppState.SPONSORED) {
                        MainActivity.getInstance("SpecialRadioAdapter").prefDialog(radio);
                    }

                    // Sponsored radios return false, so their long press is not consumed and no
                    // dialog opens.
                    return API.isSpecial(radio) != RadioInAppState.SPONSORED;
                }
            });

            // timerCover is called on the cell only when the radio has cover data.
            if(radio.getCover()!=null)
            {
                // the current item may be a program without a track
                String trackCover = radio.getCover().getNow() != null && radio.getCover().getNow().getTrack() != null
                        ? radio.getCover().getNow().getTrack().getCover() : null;
                Log.d("testIFIFS","radio have cover Special? "+trackCover);
                holder.cellItem.timerCover();
            }
            else{
                Log.d("testIFIFS","radio have cover Special? "+"no");}

        } else {
            // Poll cells get the poll background and no favourite indicator.
            if (holder.bgLayout != null)
                holder.bgLayout.setBackground(holder.view.getResources().getDrawable(R.drawable.poll_bg));

            holder.cellItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickedItem != null) {
                        clickedItem.setEnabled(false);
                    }
                    clickedItem = holder.cellItem;
                    clickedItem.setEnabled(true);
                    callback.sondaggioRadioClicked(radio);
                }
            });
            // Long presses on poll cells are never consumed.
            holder.cellItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return radioCellItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public RadioCellItemSpecial cellItem;
        FrameLayout bgLayout;

        public ViewHolder(View itemView, FrameLayout bgLayout, RadioCellItemSpecial cellItem) {
            super(itemView);
            this.view = itemView;
            this.cellItem = cellItem;
            this.bgLayout = bgLayout;
        }
    }

    private int lastPosition = -1;

    public ArrayList<Radio> getAdapterItems() { return radioCellItems; }

    /**
     * Removes the radio if CoolFunctions.containsValue finds it in the list and appends it
     * otherwise. The adapter is not notified, so the change shows only after the caller notifies.
     */
    public void prefRadio(Radio radio) {

        if (CoolFunctions.containsValue(radioCellItems, radio)) {
            CoolFunctions.removeValue(radioCellItems, radio);
        } else {
            radioCellItems.add(radio);
        }
    }

    private View setAddButton(Context context, ViewGroup view) {
        View v = LayoutInflater.from(context).inflate(R.layout.object_add_radio_cell_item, view, false);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(context, "ADD RADIO", Toast.LENGTH_SHORT).show();
            }
        });

        return v;
    }

    private void setAnimation(View view, int position) {
        if (position > lastPosition){
            Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.slide_in_right);
            view.startAnimation(animation);
            lastPosition = position;
        }
    }

    /**
     * For each adapter radio that CoolFunctions.containsValue finds in radios_with_cover, copies
     * the cover of the first entry with an equal id, and sets every other radio's cover to null.
     * For example, if the adapter holds A and B and the cover list holds only A, A receives A's
     * cover and B is cleared.
     */
    public void checkCoverRadio(ArrayList<Radio> radios_with_cover,CallbackApi callback) {
        for (Radio radio : radioCellItems) {
            if (CoolFunctions.containsValue(radios_with_cover,radio)) {
                for (Radio key: radios_with_cover){
                    if (key.getId().equals(radio.getId())){
                        radio.setCover(key.getCover());
                        break;
                    }
                }
            } else {radio.setCover(null);}
        }
        // Called synchronously once all covers are updated, with no adapter notification, so the
        // callback must trigger the redraw.
        callback.onSuccess();
    }
}
