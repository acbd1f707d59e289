/*
 * Robolectric tests of the frequencies section. They cover list filtering, row views, browsing
 * from region to province into a frequency list where a row plays and toggles a favourite, the
 * report form, and pressing back while a request is still pending. choose drives navigation by
 * clicking the row whose text matches, openCity waits for the resulting list to fill, and filter
 * runs an adapter's filter and waits for it to finish. The network tests swap the handler for
 * BACKEND on the stub server and put the earlier one back in finally, so later tests are
 * unaffected.
 */
package com.torlazo.fmworldapp.ui.fragments;

import static com.torlazo.fmworldapp.ui.AppFlow.count;
import static com.torlazo.fmworldapp.ui.AppFlow.row;
import static com.torlazo.fmworldapp.ui.AppFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.adapters.CitiesListAdapter;
import com.torlazo.fmworldapp.adapters.FreqListAdapter;
import com.torlazo.fmworldapp.adapters.RegionsListAdapter;
import com.torlazo.fmworldapp.adapters.SimpleListAdapter;
import com.torlazo.fmworldapp.http.API;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.objects.api.City;
import com.torlazo.fmworldapp.objects.api.Frequency;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.objects.api.Region;
import com.torlazo.fmworldapp.player_core.service.contentcatalogs.MusicLibrary;
import com.torlazo.fmworldapp.ui.AppFlow;
import com.torlazo.fmworldapp.ui.FormActivity;
import com.torlazo.fmworldapp.ui.FreqSingleRadioController;
import com.torlazo.fmworldapp.ui.MainActivity;
import com.torlazo.fmworldapp.views.FrequencyItem;
import com.torlazo.fmworldapp.views.NearRadioItem;
import com.torlazo.fmworldapp.views.SimpleListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FrequenciesTest {

    /**
     * The stub server host whose handler the network tests replace; each test registers under this
     * name and restores the earlier handler afterwards.
     */
    private static final String BACKEND = "api2.radio-backend.example";

    /**
     * Text of the view with this id inside the row at position; the cast throws if that id names a
     * view that is not a TextView.
     */
    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /** Frequencies tab, then a region and a province by name. */
    private static void choose(MainActivity main, String region, String province) throws Exception {
        main.findViewById(R.id.nav_4).performClick();
        // Each pass waits for rows, clicks the row whose text equals the name, then waits until
        // the list under this id is a different RecyclerView instance, which marks the next level
        // as shown.
        for (String name : new String[]{region, province}) {
            assertTrue(waitFor(() -> count(main.findViewById(R.id.freq_near_list)) > 0));
            RecyclerView list = main.findViewById(R.id.freq_near_list);
            int i = 0;
            while (!text(list, i, R.id.simplelist_text).equals(name)) i++;
            row(list, i).performClick();
            // The result is not asserted; the next pass asserts that rows exist again before
            // searching.
            waitFor(() -> main.findViewById(R.id.freq_near_list) != list);
        }
    }

    /** As choose; returns the frequency list. */
    private static RecyclerView openCity(MainActivity main, String region, String province) throws Exception {
        choose(main, region, province);
        // Looked up again because after choose the id refers to the list shown after the province.
        RecyclerView frequencies = main.findViewById(R.id.freq_near_list);
        assertTrue(waitFor(() -> count(frequencies) > 0));
        return frequencies;
    }

    private static void filter(RecyclerView.Adapter<?> list, String query) throws Exception {
        // A one-element array lets the completion lambda set a flag that the waiting lambda reads,
        // since both may only capture effectively final variables.
        boolean[] done = {false};
        ((Filterable) list).getFilter().filter(query, count -> done[0] = true);
        // Filtering finishes asynchronously and Android publishes the results before calling the
        // listener, so waiting here keeps getItemCount from reading stale results.
        assertTrue(waitFor(() -> done[0]));
    }

    @Test
    public void aListsFilterFindsTheItemsLoadedAfterItsFirstUse() throws Exception {
        MainActivity main = AppFlow.startMain();
        // One JSON object is parsed as Region, City and Frequency alike; Gson fills whatever
        // fields each class has and skips the rest, so each adapter gets exactly one item.
        String lazio = "[{\"name\":\"Lazio\",\"radio_name\":\"Lazio FM\",\"frequency\":\"99.1\"}]";
        Gson gson = new Gson();
        RegionsListAdapter regions = new RegionsListAdapter();
        CitiesListAdapter cities = new CitiesListAdapter();
        FreqListAdapter frequencies = new FreqListAdapter(null, main);
        SimpleListAdapter names = new SimpleListAdapter();
        RecyclerView.Adapter<?>[] lists = {regions, cities, frequencies, names};
        // Filtering the empty adapters first is the case under test: a later filter must still see
        // items that were added afterwards.
        for (RecyclerView.Adapter<?> list : lists) filter(list, "la");      // before the items are loaded
        regions.addItems(Arrays.asList(gson.fromJson(lazio, Region[].class)));
        cities.addItems(Arrays.asList(gson.fromJson(lazio, City[].class)));
        frequencies.addItems(Arrays.asList(gson.fromJson(lazio, Frequency[].class)));
        names.addItems(Arrays.asList("Lazio"));
        for (RecyclerView.Adapter<?> list : lists) {
            filter(list, "laz");
            // Trace: the one loaded item is named Lazio and "laz" is a prefix of it, so a filter
            // that reads the new items keeps 1, while one working only from the empty state of its
            // first use would give 0.
            assertEquals(1, list.getItemCount());
        }
    }

    @Test
    public void listRowsShowTheirIconAndIndicatorAndNoPlayButtonForARadioWithoutStreams() {
        Context context = RuntimeEnvironment.getApplication();
        SimpleListItem item = new SimpleListItem(context);
        item.setIcon(R.drawable.indicator);
        item.setIndicatorIcon(R.drawable.indicator_enabled);
        assertEquals(View.VISIBLE, item.findViewById(R.id.simplelist_icon).getVisibility());
        assertEquals(View.VISIBLE, item.findViewById(R.id.simplelist_indicator).getVisibility());
        // Disabling the indicator uses GONE, so the row is laid out without its space.
        item.setIndicatorEnabled(false);
        assertEquals(View.GONE, item.findViewById(R.id.simplelist_indicator).getVisibility());

        Radio silent = new Radio();
        // The case is an empty stream list, not null: in both row views the play button turns
        // INVISIBLE and so keeps its place in the row.
        silent.setStreams(new ArrayList<>());
        FrequencyItem frequency = new FrequencyItem(context);
        frequency.isPlayableRadio(silent);
        assertEquals(View.INVISIBLE, frequency.findViewById(R.id.play_button).getVisibility());
        NearRadioItem near = new NearRadioItem(context);
        near.isPlayableRadio(silent);
        assertEquals(View.INVISIBLE, near.findViewById(R.id.play_button).getVisibility());
    }

    @Test
    public void regionProvinceAndCityListTheFrequenciesThatPlayAndBecomeFavourites() throws Exception {
        MainActivity main = AppFlow.startMain();
        RecyclerView frequencies = openCity(main, "Lombardia", "Milano");
        assertEquals(5, count(frequencies));
        assertEquals("Blue Note Milano", text(frequencies, 0, R.id.freq_item_text));
        assertEquals("98.2", text(frequencies, 0, R.id.freq_item_frequency));

        row(frequencies, 0).findViewById(R.id.play_button).performClick();
        // The first row is radio 1014; the play click stores it as the current radio, and its id
        // as text then keys the stream URL.
        assertEquals(Integer.valueOf(1014), DataManager.getInstance().getCurrentRadio().getId());
        assertEquals("http://streams.radio-backend.example/live/1014.mp3", MusicLibrary.getMusicFilename("1014"));

        row(frequencies, 0).findViewById(R.id.favorite_button).performClick();
        assertTrue(API.isFavoriteByID(1014));
        // The second click undoes the first, so the pair shows the button toggles and leaves 1014
        // not a favourite.
        row(frequencies, 0).findViewById(R.id.favorite_button).performClick();
        assertFalse(API.isFavoriteByID(1014));

        // the playing radio's own frequencies, city by city
        FreqSingleRadioController single = Robolectric.buildActivity(FreqSingleRadioController.class,
                new Intent().putExtra(FreqSingleRadioController.ID_RADIO, 1014)).setup().get();
        RecyclerView own = single.findViewById(R.id.recycler_freq);
        // The activity loads asynchronously, hence the wait; exactly one row is expected for radio
        // 1014.
        assertTrue(waitFor(() -> count(own) == 1));
    }

    @Test
    public void theReportFormCarriesTheFrequencyChecksItsFieldsAndShowsTheServersAnswer() throws Exception {
        MainActivity main = AppFlow.startMain();
        RecyclerView frequencies = openCity(main, "Puglia", "Bari");
        row(frequencies, 0).findViewById(R.id.freq_item_icon).performClick();
        // The icon click only starts FormActivity; Robolectric records the intent, and building
        // the form from it delivers the extras as a real launch would.
        Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FormActivity form = Robolectric.buildActivity(FormActivity.class, report).setup().get();
        EditText text = form.findViewById(R.id.segnalation_text);
        // The report text is prefilled from the clicked row, here frequency 106.0 of Radio
        // Adriatica.
        assertTrue(text.getText().toString().contains("106.0"));
        assertTrue(text.getText().toString().contains("Radio Adriatica"));

        form.findViewById(R.id.button_send).performClick();          // no e-mail
        // Asserted right after the click with no wait, so the missing e-mail is rejected
        // synchronously, before any request is made.
        assertEquals(form.getString(R.string.dialog_form_error_message), ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.name_surname_text)).setText("Anna Rossi");
        ((EditText) form.findViewById(R.id.email_text)).setText("anna@example.org");
        ((EditText) form.findViewById(R.id.telephone_text)).setText("0801234567");
        StubServer server = StubServer.startForJvm();
        List<String> posted = new ArrayList<>();
        // The array lets the later handler read the Host assigned here after that handler was
        // created; the handlers delegate to what register returns and the finally reinstates it,
        // so it serves as the earlier handler.
        StubServer.Host[] backend = new StubServer.Host[1];
        // Every request first gets a 503, so this send fails.
        backend[0] = server.register(BACKEND, request -> StubServer.Response.json(503, "{\"error\":\"busy\"}"));
        try {
            form.findViewById(R.id.button_send).performClick();
            assertTrue(waitFor(() -> form.getString(R.string.form_error_message).equals(ShadowToast.getTextOfLatestToast())));
            // A failed send keeps the form open, so the same form can be sent again.
            assertFalse(form.isFinishing());

            // This handler records each body and then passes the request to the earlier handler;
            // the failed attempt was never recorded, so posted.get(0) is the body of the
            // successful send.
            server.register(BACKEND, request -> {
                posted.add(request.bodyText());
                return backend[0].handle(request);
            });
            form.findViewById(R.id.button_send).performClick();
            assertTrue(waitFor(() -> form.getString(R.string.form_done_message).equals(ShadowToast.getTextOfLatestToast())));
            // A successful send closes the form.
            assertTrue(form.isFinishing());
        } finally {
            // Runs even when an assertion fails, so later tests find the earlier handler.
            server.register(BACKEND, backend[0]);
        }
        // The JSON body carries the typed contact fields as well as the frequency 106.0.
        assertTrue(posted.get(0).contains("\"email\":\"anna@example.org\""));
        assertTrue(posted.get(0).contains("\"telephone\":\"0801234567\""));
        assertTrue(posted.get(0).contains("106.0"));
    }

    @Test
    public void goingBackWhileTheFrequenciesLoadThenTheirFailureLeavesTheAppRunning() throws Exception {
        MainActivity main = AppFlow.startMain();
        StubServer server = StubServer.startForJvm();
        // Released only after the back click, so the city's frequencies request is still pending
        // when the user leaves.
        CountDownLatch back = new CountDownLatch(1);
        StubServer.Host[] backend = new StubServer.Host[1];
        backend[0] = server.register(BACKEND, request -> {
            // Requests other than the city's frequencies go to the earlier handler, so the region
            // and province lists load normally.
            if (!request.path.contains("/frequencies/cities/")) return backend[0].handle(request);
            // Holds the reply until the latch opens; the reply is then a 503.
            back.await();
            return StubServer.Response.json(503, "{\"error\":\"busy\"}");
        });
        try {
            choose(main, "Lombardia", "Milano");
            main.findViewById(R.id.back_button).performClick();
            back.countDown();
            waitFor(() -> false);   // the failure comes after the user left the city
            // The late 503 must leave the list that the back click returned to intact and still
            // holding rows.
            assertTrue(count(main.findViewById(R.id.freq_near_list)) > 0);
        } finally {
            server.register(BACKEND, backend[0]);
        }
    }
}
