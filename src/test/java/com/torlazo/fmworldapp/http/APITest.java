package com.torlazo.fmworldapp.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.shawnlin.preferencesmanager.PreferencesManager;
import com.torlazo.fmworldapp.http.new_request.ApiUtils;
import com.torlazo.fmworldapp.http.new_request.RequestRetrofit;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.objects.api.App;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.player_core.utils.RadioInAppState;
import com.torlazo.fmworldapp.ui.MainApplication;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class APITest {

    private static final String ITALIA = "b7f3c1a2-it";

    @BeforeClass
    public static void startStubServer() throws Exception {
        StubServer.startForJvm();
    }

    @Before
    public void preferences() {
        new PreferencesManager(RuntimeEnvironment.getApplication()).setName("PREFS").init();
        DataManager.getInstance().setSponsoredRadios(new ArrayList<Radio>());
    }

    /** Loads one page as the radio grid does and waits for the answer on the main thread. */
    private static Map<String, Object> loadPage(String token, int page) throws InterruptedException {
        final Map<String, Object> got = new HashMap<>();
        API.getRadioInPageBundle(ApiUtils.getRetrofitClient(), token, page, new CallbackApi() {
            @Override
            public void onApp(App app) {
                got.put("app", app);
            }

            @Override
            public void onRadios(ArrayList<Radio> list) {
                got.put("radios", list);
            }

            @Override
            public void onError(Result result) {
                got.put("error", result);
            }
        });
        for (int i = 0; i < 500 && !got.containsKey("radios") && !got.containsKey("error"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return got;
    }

    @Test
    public void loadsTheBundleByPagesAndKeepsTheAppData() throws Exception {
        Map<String, Object> first = loadPage(ITALIA, 0);
        App app = (App) first.get("app");
        assertEquals(20, ((List<?>) first.get("radios")).size());
        assertTrue(app.isCanLoadMore());

        Map<String, Object> last = loadPage(ITALIA, 1);
        assertEquals(6, ((List<?>) last.get("radios")).size());
        assertFalse(((App) last.get("app")).isCanLoadMore());

        API.setCachedAppData(app.getData());
        String stored = PreferencesManager.getString(MainApplication.PREF_APP_DATA, null);
        assertEquals(app.getData(), stored);
        API.setCachedAppData(stored);
        Radio cached = API.getCachedApp().getRadios().get(0);
        assertEquals(Integer.valueOf(1001), cached.getId());
        assertEquals("http://streams.radio-backend.example/live/1001.mp3", cached.getStreams().get(0).getUrl());

        Result error = (Result) loadPage("no-such-bundle", 0).get("error");
        assertNotNull(error);
        assertEquals(404, error.responseCode);
    }

    @Test
    public void theBackendFiltersByBundleAndCategoryAndListsActivePolls() throws Exception {
        RequestRetrofit request = ApiUtils.getRetrofitClient();

        Response<HashMap<String, Object>> local = request.getRadioForCategoryBundlePaged(ITALIA, "LO", 0).execute();
        Map<?, ?> results = (Map<?, ?>) local.body().get("results");
        assertEquals(11, ((List<?>) results.get("radios")).size());
        assertEquals(false, results.get("canLoadMore"));

        Map<?, ?> international = (Map<?, ?>) request.getRadioCategoriesBundle("4e9d0b6f-int").execute().body().get("results");
        List<?> categories = (List<?>) international.get("categories");
        assertEquals(4, categories.size());

        Map<?, ?> sponsored = (Map<?, ?>) request.getRadioSponsored(ITALIA).execute().body().get("results");
        assertEquals(3, ((List<?>) ((Map<?, ?>) sponsored.get("app")).get("radios")).size());

        List<HashMap<String, Object>> polls = request.getActivePolls("https://radio-app.example/poll_api/api.php").execute().body();
        assertEquals(2, polls.size());
        assertEquals("Canzone dell'estate", polls.get(0).get("name"));
    }

    @Test
    public void favouritesAreStoredAndRankAfterPollsAndSponsors() {
        Radio radio = radio(1003);
        assertEquals(RadioInAppState.NORMAL, API.isSpecial(radio));

        API.setFavorite(radio, true, RuntimeEnvironment.getApplication());
        assertTrue(API.isFavoriteByID(1003));
        assertEquals(RadioInAppState.FAVORITE, API.isSpecial(radio(1003)));
        assertTrue(PreferencesManager.getString("FAVORITE_RADIOS", "").contains("\"id\":1003"));

        ArrayList<Radio> sponsors = new ArrayList<>();
        sponsors.add(radio(1003));
        DataManager.getInstance().setSponsoredRadios(sponsors);
        assertEquals(RadioInAppState.SPONSORED, API.isSpecial(radio));

        Radio poll = radio(77);
        poll.setPollUrl("https://radio-app.example/poll_api/polls/estate.html");
        assertEquals(RadioInAppState.VOTING, API.isSpecial(poll));

        DataManager.getInstance().setSponsoredRadios(new ArrayList<Radio>());
        API.setFavorite(radio, false, RuntimeEnvironment.getApplication());
        assertFalse(API.isFavorite(radio));
        assertEquals(RadioInAppState.NORMAL, API.isSpecial(radio));
    }

    private static Radio radio(int id) {
        Radio radio = new Radio();
        radio.setId(id);
        radio.setName("Radio " + id);
        return radio;
    }
}
