/*
 * Checks the API helper against the favourites kept in preferences and the sponsored list in
 * DataManager. Before each test the "PREFS" store is initialised and the sponsored list emptied,
 * since isSpecial reads both. The first test takes a radio from NORMAL through FAVORITE and
 * SPONSORED and back, and a poll radio to VOTING. The second checks the cover URL that the
 * retrofit client builds.
 */
package com.torlazo.fmworldapp.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.shawnlin.preferencesmanager.PreferencesManager;
import com.torlazo.fmworldapp.http.new_request.ApiUtils;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.player_core.utils.RadioInAppState;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class APITest {

    @BeforeClass
    public static void startStubServer() throws Exception {
        StubServer.startForJvm();
    }

    @Before
    public void preferences() {
        new PreferencesManager(RuntimeEnvironment.getApplication()).setName("PREFS").init();
        // DataManager is a shared singleton, so an earlier test's sponsors would change isSpecial.
        DataManager.getInstance().setSponsoredRadios(new ArrayList<Radio>());
    }

    @Test
    public void favouritesAreStoredAndRankAfterPollsAndSponsors() {
        Radio radio = radio(1003);
        // A new radio object each time: favourite state is looked up by id, so a fresh radio(1003)
        // also counts.
        assertEquals(RadioInAppState.NORMAL, API.isSpecial(radio));

        API.setFavorite(radio, true, RuntimeEnvironment.getApplication());
        assertTrue(API.isFavoriteByID(1003));
        assertEquals(RadioInAppState.FAVORITE, API.isSpecial(radio(1003)));
        // Favourites are stored as JSON under FAVORITE_RADIOS.
        assertTrue(PreferencesManager.getString("FAVORITE_RADIOS", "").contains("\"id\":1003"));

        ArrayList<Radio> sponsors = new ArrayList<>();
        sponsors.add(radio(1003));
        DataManager.getInstance().setSponsoredRadios(sponsors);
        // Still a favourite, but being sponsored takes precedence.
        assertEquals(RadioInAppState.SPONSORED, API.isSpecial(radio));

        Radio poll = radio(77);
        poll.setPollUrl("https://radio-app.example/poll_api/polls/estate.html");
        // A poll URL alone gives VOTING.
        assertEquals(RadioInAppState.VOTING, API.isSpecial(poll));

        DataManager.getInstance().setSponsoredRadios(new ArrayList<Radio>());
        API.setFavorite(radio, false, RuntimeEnvironment.getApplication());
        assertFalse(API.isFavorite(radio));
        assertEquals(RadioInAppState.NORMAL, API.isSpecial(radio));
    }

    @Test
    public void theCoverOfASongIsAskedByRadioAndMetadata() {
        // The spaces in both query values are percent-encoded as %20.
        assertEquals("http://api2.radio-backend.example/22SDK/Api/metadata_api/cover.php?radio=Radio%201001&metadata=Mina%20-%20Brava",
                ApiUtils.getRetrofitClient().getCover("Radio 1001", "Mina - Brava").request().url().toString());
    }

    private static Radio radio(int id) {
        Radio radio = new Radio();
        radio.setId(id);
        radio.setName("Radio " + id);
        return radio;
    }
}
