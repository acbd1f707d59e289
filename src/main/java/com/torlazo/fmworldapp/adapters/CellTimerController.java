/*
 * Lists wake-up timer choices held as strings of minutes, each shown with a minutes suffix.
 * Tapping a row parses the number, shows a toast with that value, converts it to milliseconds and
 * hands it to the TimerCallback.
 */
package com.torlazo.fmworldapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.interfaces.TimerCallback;

import java.util.ArrayList;

public class CellTimerController extends RecyclerView.Adapter<CellTimerController.ViewHolder> {

    ArrayList<String> timeArray = new ArrayList();
    TimerCallback callback;

    /**
     * Constructor of the class
     * @param callback
     * give the callback to primary class for execute functions
     */
    public CellTimerController(TimerCallback callback, ArrayList<String> timeArray) {
        this.callback = callback;
        this.timeArray = timeArray;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_timer_wakeup, parent, false);
        TextView textView = v.findViewById(R.id.text_time);
        return new ViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String time = timeArray.get(position);

        // The label is the raw string with the localized minutes suffix appended, so entries
        // should be bare numbers.
        String finalET = time + holder.textView.getContext().getString(R.string.time_minutes);
        holder.textView.setText(finalET);

        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The unparsed string is passed on, so parsing happens only on tap.
                setTimerClose(v.getContext(),time);
            }
        });
    }

    @Override
    public int getItemCount() {
        return timeArray.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView textView;

        public ViewHolder(@NonNull TextView itemView) {
            super(itemView);

            this.textView = itemView;
        }
    }

    /**
     * Set Timer for close
     */
    private void setTimerClose(Context context, String time){
        // Integer.parseInt throws NumberFormatException if the entry is not a plain integer.
        int finalTime = Integer.parseInt(time);

        Toast.makeText(context, context.getString(R.string.auto_shutdown_toast_message1) + finalTime + context.getString(R.string.time_minutes), Toast.LENGTH_SHORT).show();
        // For example, "15" becomes 15 * 60 * 1000 = 900000. Values above 35791 minutes overflow
        // int.
        finalTime = finalTime * 60 * 1000; //minutes to milliseconds
        callback.onTimeSelected(finalTime);
    }
}
