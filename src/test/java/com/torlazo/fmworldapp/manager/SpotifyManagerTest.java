/*
 * Drives the on-air page's add-to-playlist button through the real app screens and the stub music
 * API. openOnAirPage starts MainActivity, fills DataManager with one on-air radio per song and
 * opens the page, and favoriteButton lays out the list so its cells exist. addToPlaylistAndSignIn
 * and signIn run the helper screen and the login activity and feed the login result back. The
 * tests check token storage and expiry, a single playlist with no duplicate track, removal,
 * logout, and that a cancelled or refused login stores nothing. The manager's cached response is
 * cleared before each test so the token is read from preferences.
 */
package com.torlazo.fmworldapp.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.spotify.sdk.android.authentication.LoginActivity;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.http.spotify_request.ApiUtilsSpotify;
import com.torlazo.fmworldapp.http.spotify_request.RequestRetrofitSpotify;
import com.torlazo.fmworldapp.http.spotify_request.spotify_object.PlaylistSpotifyObject;
import com.torlazo.fmworldapp.http.spotify_request.spotify_object.tracks_for_playlist.Item;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.ui.AppFlow;
import com.torlazo.fmworldapp.ui.MainActivity;
import com.torlazo.fmworldapp.ui.SpotifyHelperActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The on-air page's "add to playlist": sign-in through the helper screen, then the playlist on the music API stub. */
@RunWith(RobolectricTestRunner.class)
public class SpotifyManagerTest {

    @BeforeClass
    public static void startStubServer() throws Exception {
        StubServer.startForJvm();
    }

    /** Each test is a fresh process: the manager reads the token from the stored preferences. */
    @Before
    public void forgetTokenInMemory() throws Exception {
        // currentResponse is private, so it is reached by reflection and set to null on the
        // singleton.
        Field current = SpotifyManager.class.getDeclaredField("currentResponse");
        current.setAccessible(true);
        current.set(SpotifyManager.getInstance(), null);
    }

    @Test
    public void anExpiredTokenSendsToLoginWhichStoresTheNewToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Expiry set one second in the past, so the stored token counts as expired and adding must
        // ask for sign-in.
        prefs(app).edit().putString("token", "scaduto").putLong("expire_data", System.currentTimeMillis() - 1000).apply();
        MainActivity main = openOnAirPage("Mare d'inverno");

        SpotifyHelperActivity helper = addToPlaylistAndSignIn(app, main, 0);

        String token = prefs(app).getString("token", "");
        long expiry = prefs(app).getLong("expire_data", -1) - System.currentTimeMillis();
        assertNotEquals("scaduto", token);
        // The new expiry must fall within the last 100 s before one hour from now, which allows
        // for the time spent signing in.
        assertTrue(expiry > 3500_000 && expiry <= 3600_000);
        assertTrue(helper.isFinishing());
        // The stub's user endpoint accepts the new token.
        assertEquals(200, api().getSpotifyUser("Bearer " + token).execute().code());
    }

    @Test
    public void addingCreatesThePlaylistOnceAndDoesNotAddATrackTwiceRemovingAndLoggingOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Three songs give cells 0 to 2 on the page.
        MainActivity main = openOnAirPage("Mare d'inverno", "Luci di città", "Mare");
        addToPlaylistAndSignIn(app, main, 0);

        assertEquals("Traccia Aggiunta", addToPlaylist(main, 0));
        // Cell 0 again: the track is found already in the playlist and no second copy is added.
        assertEquals("Traccia già presente", addToPlaylist(main, 0));
        assertEquals("Traccia Aggiunta", addToPlaylist(main, 1));
        assertEquals("Traccia Aggiunta", addToPlaylist(main, 2)); // "Mare", another track than "Mare d'inverno"

        String bearer = "Bearer " + prefs(app).getString("token", "");
        List<PlaylistSpotifyObject> own = new ArrayList<>();
        // Only playlists named PLAYLIST_NAME among the first 50 are kept; exactly one must exist
        // after three adds.
        for (PlaylistSpotifyObject playlist : api().getListCurrentUserPlaylists(bearer, 50).execute().body().getItems())
            if (playlist.getName().equals(SpotifyManager.PLAYLIST_NAME)) own.add(playlist);
        assertEquals(1, own.size());
        assertEquals(List.of("Mare d'inverno", "Luci di città", "Mare"), names(bearer, own.get(0)));

        // An array so the anonymous callback can set the flag.
        boolean[] removed = new boolean[1];
        Item first = api().getAllTracksInPlaylist(bearer, own.get(0).getId()).execute().body().getItems().get(0);
        SpotifyManager.getInstance().removeTrackInPlaylist(first.getTrack(), own.get(0), new SpotifyManager.BasicControllCallback() {
            public void onSuccess() { removed[0] = true; }
            public void onError() { }
        });
        // Polls for up to 100 × 50 ms = 5 s, running the main looper each time so callbacks posted
        // there run.
        for (int i = 0; i < 100 && !removed[0]; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("Luci di città", "Mare"), names(bearer, own.get(0)));

        // after logging out, adding asks to sign in again
        SpotifyManager.getInstance().logoutSpotify(app, new WebView(app));
        // With no token left, the tap opens the helper screen instead of adding.
        favoriteButton(main, 0).performClick();
        assertEquals(SpotifyHelperActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static List<String> names(String bearer, PlaylistSpotifyObject playlist) throws Exception {
        List<String> names = new ArrayList<>();
        for (Item item : api().getAllTracksInPlaylist(bearer, playlist.getId()).execute().body().getItems())
            names.add(item.getTrack().getName());
        return names;
    }

    @Test
    public void aCancelledOrRefusedLoginStoresNoToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SpotifyHelperActivity helper = Robolectric.buildActivity(SpotifyHelperActivity.class).setup().get();

        helper.findViewById(R.id.spotify_login_btn).performClick();
        ShadowActivity.IntentForResult login = shadowOf(helper).getNextStartedActivityForResult();
        // The first login is cancelled, and the helper stays open for another try.
        shadowOf(helper).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertFalse(helper.isFinishing());

        StubServer server = StubServer.startForJvm();
        // register returns the handler it replaced, which the finally block puts back so later
        // tests see a normal sign-in.
        StubServer.Host accounts = server.register("accounts.spotify.com", request -> {
            StubServer.Response refused = new StubServer.Response(302, null, new byte[0]);
            // A 302 back to the redirect_uri with error=access_denied in the fragment, the way an
            // OAuth server answers a refused sign-in.
            refused.headers.put("Location", request.params().get("redirect_uri") + "#error=access_denied");
            return refused;
        });
        try {
            helper.findViewById(R.id.spotify_login_btn).performClick();
            signIn(helper);
        } finally {
            server.register("accounts.spotify.com", accounts);
        }
        // A refused login still closes the helper but leaves no token stored.
        assertTrue(helper.isFinishing());
        assertEquals("", prefs(app).getString("token", ""));
    }

    // --- the app as the user drives it ---

    private static SharedPreferences prefs(Context context) {
        // The preference file is named by a string resource, so the test reads the same file as
        // the manager.
        return context.getSharedPreferences(context.getString(R.string.SPOTIFY_PREF_KEY), Context.MODE_PRIVATE);
    }

    private static RequestRetrofitSpotify api() {
        return ApiUtilsSpotify.getRetrofitClient();
    }

    /** Launcher -> radio grid -> "now on air" page, with one on-air radio per song (as the cover service sets them). */
    private static MainActivity openOnAirPage(String... songs) throws Exception {
        MainActivity main = AppFlow.startMain();
        ArrayList<Radio> onAir = new ArrayList<>();
        // Each radio's JSON carries its song as cover.now.track.title, with ids counting from
        // 1001.
        for (int i = 0; i < songs.length; i++)
            onAir.add(new Gson().fromJson("{\"id\":" + (1001 + i) + ",\"name\":\"Radio " + i + "\",\"cover\":{\"now\":"
                    + "{\"track\":{\"title\":\"" + songs[i] + "\",\"artist\":\"\"}}}}", Radio.class));
        DataManager.getInstance().setRadioOnAir(onAir);
        main.findViewById(R.id.now_onair_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static View favoriteButton(MainActivity main, int cell) {
        // Robolectric lays nothing out without a measure pass; at 360x1280 the cells used here
        // exist as children.
        RecyclerView recycler = main.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 360, 1280);
        return recycler.getChildAt(cell).findViewById(R.id.favorite_button);
    }

    /** Taps "add" with no valid token: the helper screen opens, and its button signs in. */
    private static SpotifyHelperActivity addToPlaylistAndSignIn(Application app, MainActivity main, int cell) throws Exception {
        favoriteButton(main, cell).performClick();
        // The tap only records a started intent, so the helper activity is built from that intent.
        Intent helperIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(SpotifyHelperActivity.class.getName(), helperIntent.getComponent().getClassName());
        SpotifyHelperActivity helper = Robolectric.buildActivity(SpotifyHelperActivity.class, helperIntent).setup().get();
        helper.findViewById(R.id.spotify_login_btn).performClick();
        signIn(helper);
        return helper;
    }

    /** Runs the sign-in screen the helper opened and hands its answer back to the helper. */
    private static void signIn(Activity helper) throws Exception {
        ShadowActivity.IntentForResult login = shadowOf(helper).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(SpotifyManager.REQUEST_CODE, login.requestCode);
        // The login activity is built from the recorded intent and polled for up to 5 s until it
        // finishes.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Its result code and data go back to the helper as onActivityResult would deliver them.
        shadowOf(helper).receiveResult(login.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    }

    /** Taps "add" on a cell and returns the title of the alert the page shows with the result. */
    private static String addToPlaylist(MainActivity main, int cell) throws Exception {
        // The dialog shown before the tap is kept so the loop can tell when a new one appears.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        favoriteButton(main, cell).performClick();
        AlertDialog dialog = before;
        for (int i = 0; i < 100 && dialog == before; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        // Dismissed so the next call compares against this dialog and not one still showing.
        dialog.dismiss();
        return shadowOf(dialog).getTitle().toString();
    }
}
