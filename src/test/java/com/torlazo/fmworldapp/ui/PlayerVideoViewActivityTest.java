/*
 * Robolectric tests that run the app against a stub backend, from the radio page through to the
 * full-screen TV player. The helper grid idles the main looper until the radio grid has items,
 * optionally with a given name first; layout gives a view a 4000 by 4000 pixel layout pass so that
 * its rows exist; tap clicks a row by child index. The tests cover the TV category listing, a
 * tapped channel opening the player in landscape full screen with a listening session opened and
 * closed on a stub host, the media source chosen from the stream URL, recreation from saved state,
 * and FragmentVideo letting its player go. The current channel reaches the player through the
 * DataManager singleton, which is set before each player activity is built.
 */
package com.torlazo.fmworldapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.Gson;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.adapters.NormalRadioAdapter;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.ui.fragments.FragmentVideo;
import com.torlazo.fmworldapp.utils.CoolFunctions;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

/** TV channels of the visual radio, their full-screen player. */
@RunWith(RobolectricTestRunner.class)
public class PlayerVideoViewActivityTest {

    /**
     * Runs once before any test, so the backend calls made during AppFlow.startMain reach the stub
     * server.
     */
    @BeforeClass
    public static void startStubServer() throws Exception {
        StubServer.startForJvm();
    }


    /** Runs the main looper while the backend answers, until the grid shows radios (the given one first). */
    static RecyclerView grid(MainActivity main, String first) throws Exception {
        // Up to 100 rounds, each idling the main looper and then sleeping 100 ms, gives the
        // backend reply about ten seconds to arrive on a background thread before the test fails.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView grid = main.findViewById(R.id.normal_radio_view);
            // A non-null first name is needed to tell a newly loaded list from the one already
            // shown: after a category tap the old grid still has items, and only the expected
            // first name proves that it switched.
            if (grid != null && grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0
                    && (first == null || first.equals(items(grid).get(0).getName()))) {
                // A RecyclerView creates its child views only in a layout pass, and tap and the
                // callers reach cells through getChildAt.
                layout(grid);
                return grid;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no grid with " + first);
    }

    static List<Radio> items(RecyclerView grid) {
        return ((NormalRadioAdapter) grid.getAdapter()).getAdapterItems();
    }

    /**
     * Exact 4000 by 4000 pixel specs give room for every cell of a short list, so child index and
     * adapter position agree and tap(grid, 0) hits the first radio.
     */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 4000, 4000);
    }

    static void tap(RecyclerView grid, int position) {
        // position is a child index, which equals the adapter position only while the list is laid
        // out from its top, as layout leaves it.
        grid.getChildAt(position).findViewById(R.id.radio_cell).performClick();
    }

    @Test
    public void theRadioTvCategoryOfTheRadioPageListsTheTvChannels() throws Exception {
        MainActivity main = AppFlow.startMain();
        // Waiting for the default grid first ensures that the category menu has been filled before
        // it is laid out and searched.
        grid(main, null);
        RecyclerView categories = main.findViewById(R.id.categories_menu);
        layout(categories);
        // The loop does not stop at the first match, so every category titled "Radio TV" is
        // clicked.
        for (int i = 0; i < categories.getChildCount(); i++)
            if (((TextView) categories.getChildAt(i).findViewById(R.id.title_category)).getText().toString().equals("Radio TV"))
                categories.getChildAt(i).performClick();

        // Requiring "Radio Adriatica TV" first makes the wait end only once the TV list has
        // replaced the default one; the stub serves three channels, ending with "Pop Arena
        // Visual".
        RecyclerView grid = grid(main, "Radio Adriatica TV");
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals("Pop Arena Visual", items(grid).get(2).getName());
    }

    @Test
    public void aTappedChannelPlaysFullScreenInAListeningSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Synchronized because the stub may call the handler on its own thread while the test
        // thread reads the list.
        List<String> sessions = Collections.synchronizedList(new ArrayList<>());
        // register hands back the host's previous handler, which the finally block puts back; if
        // there was none, a handler answering 502 is installed instead, so the host is never left
        // recording for later tests.
        StubServer.Host before = StubServer.startForJvm().register("sessions.example", request -> {
            sessions.add(request.method + " " + request.path);
            return StubServer.Response.json(200, "{}");
        });
        try {
            MainActivity main = AppFlow.startMain();
            // The nav_5 tab opens the same grid of TV channels, with "Radio Adriatica TV" first.
            main.findViewById(R.id.nav_5).performClick();
            tap(grid(main, "Radio Adriatica TV"), 0);
            // Robolectric does not launch the activity that the tap starts; the test takes the
            // recorded intent and builds the activity from it by hand.
            Intent video = shadowOf(app).getNextStartedActivity();
            assertEquals(PlayerVideoViewActivity.class.getName(), video.getComponent().getClassName());

            ActivityController<PlayerVideoViewActivity> controller = Robolectric.buildActivity(PlayerVideoViewActivity.class, video).setup();
            PlayerVideoViewActivity activity = controller.get();
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
            View decor = activity.getWindow().getDecorView();
            // Masking with the flag checks only the full-screen bit, whatever other UI flags are
            // set.
            assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
            // turning to landscape keeps the activity (the manifest lets it handle orientation changes)
            Configuration landscape = new Configuration(activity.getResources().getConfiguration());
            landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
            // Width and height are swapped to mimic a rotation; for example, 320 by 470 dp becomes
            // 470 by 320 dp.
            landscape.screenWidthDp = landscape.screenHeightDp;
            // The old width is read from the activity's own configuration because the copy's width
            // was overwritten on the line before.
            landscape.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
            controller.configurationChange(landscape);
            // The same instance after the change shows that the activity handled the rotation
            // instead of being recreated.
            assertSame(activity, controller.get());
            Player player = ((PlayerView) activity.findViewById(R.id.full_screen_video)).getPlayer();
            assertEquals("http://streams.radio-backend.example/tv/2001/index.m3u8",
                    player.getCurrentMediaItem().playbackProperties.uri.toString());
            // Playback readiness and the session request both arrive asynchronously, so the loop
            // advances the main looper clock by 100 ms per round until both are seen, for at most
            // 100 rounds.
            for (int i = 0; i < 100 && (player.getPlaybackState() != Player.STATE_READY || sessions.isEmpty()); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            assertEquals(Player.STATE_READY, player.getPlaybackState());
            // The first request to the session host is the POST that opens the session.
            assertEquals("POST /fmworld-sessions/sessions", sessions.get(0));

            // Closing undoes the entry state: portrait orientation, the full-screen bit cleared,
            // and the activity finishing.
            activity.findViewById(R.id.close_button).performClick();
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
            assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
            assertTrue(activity.isFinishing());
            // The close request is sent after the finish, so the loop waits for a second recorded
            // request for up to 50 rounds.
            for (int i = 0; i < 50 && sessions.size() < 2; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            assertEquals("GET /fmworld-sessions/sessions/" + CoolFunctions.getIdUserDevice(app) + "/close", sessions.get(1));
        } finally {
            StubServer.startForJvm().register("sessions.example", before != null ? before
                    : request -> StubServer.Response.text(502, "no stub for host sessions.example"));
        }
    }

    @Test
    public void theMediaSourceFollowsTheStreamUrl() throws Exception {
        AppFlow.startMain(); // the player reports its playback location to MainActivity
        // Each pair is a stream file name and the expected source type; for example, "index.m3u8"
        // must yield HlsMediaSource, "live.mp3" and "clip.mp4" ProgressiveMediaSource, and
        // "manifest.mpd" DashMediaSource.
        String[][] cases = {{"index.m3u8", "Hls"}, {"live.mp3", "Progressive"}, {"clip.mp4", "Progressive"}, {"manifest.mpd", "Dash"}};
        for (String[] c : cases) {
            DataManager.getInstance().setCurrentRadioTV(new Gson().fromJson("{\"id\":9,\"name\":\"Canale\",\"image_url\":"
                    + "\"http://img.example/9.png\",\"streams\":[{\"url\":\"http://tv.example/9/" + c[0] + "\"}]}", Radio.class));
            ActivityController<PlayerVideoViewActivity> controller = Robolectric.buildActivity(PlayerVideoViewActivity.class).setup();
            // The private field is read by reflection, so renaming mediaSource in the activity
            // breaks this test.
            java.lang.reflect.Field source = PlayerVideoViewActivity.class.getDeclaredField("mediaSource");
            source.setAccessible(true);
            assertEquals(c[0], c[1] + "MediaSource", source.get(controller.get()).getClass().getSimpleName());
            // Each activity is torn down before the next case, so only one player is alive at a
            // time.
            controller.pause().stop().destroy();
        }
    }

    /** A channel of the stub's TV host as the current one. */
    private static void currentChannel() {
        // Id 2001 and the stub's TV host URL make the player's stream requests reach the stub,
        // with the same URL that the tapped-channel test expects.
        DataManager.getInstance().setCurrentRadioTV(new Gson().fromJson("{\"id\":2001,\"name\":\"Canale\",\"image_url\":"
                + "\"http://img.example/9.png\",\"streams\":[{\"url\":\"http://streams.radio-backend.example/tv/2001/index.m3u8\"}]}", Radio.class));
    }

    @Test
    public void aPlayerRecreatedFromSavedStateSetsItselfUpAgain() throws Exception {
        AppFlow.startMain();
        currentChannel();
        ActivityController<PlayerVideoViewActivity> controller = Robolectric.buildActivity(PlayerVideoViewActivity.class).setup();
        // recreate destroys the activity and builds a new one from its saved state, so the
        // assertion checks the new instance's player.
        controller.recreate();
        assertNotNull(((PlayerView) controller.get().findViewById(R.id.full_screen_video)).getPlayer());
        controller.pause().stop().destroy();
    }

    @Test
    public void theVideoFragmentReleasesItsPlayerWhenItGoes() throws Exception {
        currentChannel();
        // A bare AppCompatActivity hosts the fragment so that only the fragment's own lifecycle
        // affects its player.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FragmentVideo video = new FragmentVideo();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, video).commitNow();
        Player player = ((PlayerView) video.getView().findViewById(R.id.full_screen_video)).getPlayer();
        // BUFFERING right after commitNow shows that the fragment prepared its player while being
        // added.
        assertEquals(Player.STATE_BUFFERING, player.getPlaybackState());
        host.getSupportFragmentManager().beginTransaction().remove(video).commitNow();
        // IDLE after the removal is what shows that the fragment stopped its player when its view
        // went.
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    }
}
