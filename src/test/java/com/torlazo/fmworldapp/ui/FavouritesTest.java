/*
 * Covers favourites through the UI: a long press on a grid cell opens a dialog whose "Sì" makes
 * the radio a favourite and adds it to the strip above the grid, and the same gesture on a
 * favourite offers to remove it. The strip's count is checked against DataManager's poll and
 * sponsored radios, with one more while the radio is a favourite. A second startMain after
 * finishing the first activity shows the favourite loaded again.
 */
package com.torlazo.fmworldapp.ui;

import static com.torlazo.fmworldapp.ui.AppFlow.count;
import static com.torlazo.fmworldapp.ui.AppFlow.press;
import static com.torlazo.fmworldapp.ui.AppFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.adapters.NormalRadioAdapter;
import com.torlazo.fmworldapp.adapters.SpecialRadioAdapter;
import com.torlazo.fmworldapp.http.API;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.objects.api.Radio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    /**
     * Takes the radio from DataManager's current array at the same position, so the returned radio
     * is the one whose cell was long pressed.
     */
    private static Radio longPress(MainActivity main, int position) {
        RecyclerView grid = main.findViewById(R.id.normal_radio_view);
        Radio radio = DataManager.getInstance().getCurrentArrayRadios().get(position);
        // consumed, so no click (playing the radio) follows on release
        assertTrue(AppFlow.<NormalRadioAdapter.ViewHolder>holder(grid, position).cellItem.performLongClick());
        return radio;
    }

    @Test
    public void aLongPressAddsToTheStripWhichSurvivesARestartAndAnotherRemoves() throws Exception {
        MainActivity main = AppFlow.startMain();
        RecyclerView strip = main.findViewById(R.id.special_radio_view);
        // Before any favourite the strip holds only the poll radios and the sponsored radios.
        int polls = DataManager.getInstance().getRadiosSondaggio().size();
        int sponsored = DataManager.getInstance().getSponsoredRadios().size();
        assertEquals(polls + sponsored, count(strip));

        Radio radio = longPress(main, 2);
        assertTrue(press("Sì"));
        assertTrue(API.isFavoriteByID(radio.getId()));
        assertEquals(polls + sponsored + 1, count(strip));
        // Finds where the favourite sits in the strip, since holder needs its adapter position
        // there.
        int inStrip = 0;
        while (!((SpecialRadioAdapter) strip.getAdapter()).getAdapterItems().get(inStrip).getId().equals(radio.getId())) inStrip++;
        assertTrue(AppFlow.<SpecialRadioAdapter.ViewHolder>holder(strip, inStrip).cellItem.performLongClick());
        // Long-pressing the favourite in the strip also opens the dialog; "No" leaves it a
        // favourite.
        assertTrue(press("No"));

        main.finish();                       // a restart reads the favourites back
        MainActivity again = AppFlow.startMain();
        RecyclerView strip2 = again.findViewById(R.id.special_radio_view);
        assertTrue(waitFor(() -> count(strip2) == polls + sponsored + 1));
        // After the restart the favourite comes right after the sponsored radios in the special
        // list, at index sponsored.
        assertEquals(radio.getId(), DataManager.getInstance().getSpecialRadios().get(sponsored).getId());

        // Position 2 is now a favourite, so the dialog offers removal: "No" keeps it, "Sì" removes
        // it and the strip shrinks back to polls plus sponsored.
        longPress(again, 2);
        assertTrue(press("No"));             // kept
        assertTrue(API.isFavoriteByID(radio.getId()));
        longPress(again, 2);
        assertTrue(press("Sì"));
        assertFalse(API.isFavoriteByID(radio.getId()));
        assertEquals(polls + sponsored, count(strip2));
    }
}
