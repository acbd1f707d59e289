/*
 * Sets the grid's column count before every layout pass, so passes cycle through four passes at
 * four columns and then three passes at three columns. The counter and run flag stay on the
 * instance between passes, so the span changes per layout pass, not per row or item.
 */
package com.torlazo.fmworldapp.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridLayoutManagerRadio extends GridLayoutManager {
    /**
     * Passes counted in the current run; starting at -1 makes the first increment yield 0.
     */
    private int counter_position = -1;
    private boolean particularRow = false;
    private static final int ROW3 = 3;
    private static final int ROW4 = 4;

    public GridLayoutManagerRadio(Context context, int spanCount) {
        super(context, spanCount);
    }

    public GridLayoutManagerRadio(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    public GridLayoutManagerRadio(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // The span has to be set before the superclass lays out children, otherwise this pass
        // would still use the previous count.
        updateSpanCount();
        super.onLayoutChildren(recycler, state);
    }

    // Alternates between a run of four-column layouts and a run of three-column layouts
    private void updateSpanCount() {
        int span = ROW3;
        counter_position++;
        Log.d("testrow","counter: "+counter_position);
        if(!particularRow) {
            // Trace: counters 0 to 3 give span 4; at 4 the run flips, resets to 0 and gives 3;
            // counters 1 and 2 give 3; at 3 it flips back and gives 4.
            if (counter_position >= ROW4) {
                particularRow = true;
                counter_position = 0;
                span = ROW3;
            } else {
                span = ROW4;
            }
        }else{
                if (counter_position >= ROW3) {
                    particularRow = false;
                    counter_position = 0;
                    span = ROW4;
                } else {
                    span = ROW3;
                }
        }
        Log.d("testrow","span: "+span);
        setSpanCount(span);
    }


}
