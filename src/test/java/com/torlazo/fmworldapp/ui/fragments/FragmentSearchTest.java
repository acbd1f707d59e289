/*
 * A Robolectric test of the search screen: typing fewer than three letters runs no search,
 * submitting runs one at any length, three typed letters run one, and tapping a result's play
 * button plays that radio. Results are read through the AppFlow helpers row and count, and waitFor
 * polls until the backend's answer is shown. Playback is checked on DataManager's current radio
 * and on the stream URL that MusicLibrary holds for the radio's id.
 */
package com.torlazo.fmworldapp.ui.fragments;

import static com.torlazo.fmworldapp.ui.AppFlow.count;
import static com.torlazo.fmworldapp.ui.AppFlow.row;
import static com.torlazo.fmworldapp.ui.AppFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.player_core.service.contentcatalogs.MusicLibrary;
import com.torlazo.fmworldapp.ui.AppFlow;
import com.torlazo.fmworldapp.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentSearchTest {

    private static String title(RecyclerView list, int position) {
        // Reads the visible title of the row at the given position, which row lays out first.
        return ((TextView) row(list, position).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void threeLettersOrASubmitListTheMatchesAndATapPlaysOne() throws Exception {
        MainActivity main = AppFlow.startMain();
        main.findViewById(R.id.search_button).performClick();
        waitFor(() -> main.findViewById(R.id.search_view) != null);
        SearchView search = main.findViewById(R.id.search_view);
        RecyclerView results = main.findViewById(R.id.recycler_search);

        search.setQuery("po", false);              // two letters typed: no search yet
        // Waits a full second so that a search, if one had been started, would have had time to
        // fill the list; a count of 0 then shows that none ran.
        long until = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(0, count(results));

        search.setQuery("po", true);               // submitted: searched whatever its length
        // Submitting "po" returns two radios, with "Radio Po Valley" first.
        assertTrue(waitFor(() -> count(results) == 2));
        assertEquals("Radio Po Valley", title(results, 0));

        search.setQuery("lag", false);             // three letters typed
        // Waiting on the count alone would pass at once, because the "po" list also has two rows,
        // so the first title is checked as well.
        assertTrue(waitFor(() -> count(results) == 2 && title(results, 0).equals("Jazz Lagoon")));
        assertEquals("Radio Laguna", title(results, 1));

        row(results, 1).findViewById(R.id.play_button).performClick();
        // DataManager's searched list is in row order, so index 1 is the radio behind the tapped
        // row.
        Radio laguna = DataManager.getInstance().getSearchedRadios().get(1);
        assertEquals(laguna.getId(), DataManager.getInstance().getCurrentRadio().getId());
        // what the playback service is asked to play (Robolectric's media controller does not reach the session)
        assertEquals(laguna.getStreams().get(0).getUrl(), MusicLibrary.getMusicFilename(String.valueOf(laguna.getId())));
    }
}
