/*
 * Robolectric tests in which a search query, spoken at launch or typed while the app runs, ends
 * with playback of the radio whose name is closest to the query. playing(id) requires two
 * conditions: DataManager's current radio has that id, and MusicLibrary maps the id to the stub's
 * live MP3 URL for it, which is what the playback service is asked to play. At launch, the flow
 * runs LauncherActivity, then SearchQueryActivity, then MainActivity, and each step is built by
 * hand from the intent its predecessor started.
 */
package com.torlazo.fmworldapp.ui;

import static com.torlazo.fmworldapp.ui.AppFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.provider.MediaStore;

import com.torlazo.fmworldapp.AppStart;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.player_core.service.contentcatalogs.MusicLibrary;
import com.torlazo.fmworldapp.utils.HelperManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SearchQueryActivityTest {

    private static boolean playing(int id) {
        // Both checks are needed: the current radio alone does not show that the stream was handed
        // to the player.
        return DataManager.getInstance().getCurrentRadio() != null && DataManager.getInstance().getCurrentRadio().getId() == id
                && ("http://streams.radio-backend.example/live/" + id + ".mp3").equals(MusicLibrary.getMusicFilename(String.valueOf(id)));
    }

    @Test
    public void aVoiceSearchAtLaunchPlaysTheClosestNameInTheRadioScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubServer.startForJvm();
        HelperManager.setBoschService(app, false);   // past the first start's choice, no radios cached yet
        AppStart.bindPlaybackService(app);
        ReflectionHelpers.setStaticField(MainActivity.class, "mInstance", null);   // no radio screen left by another test
        Robolectric.buildActivity(LauncherActivity.class, new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
                .putExtra(SearchManager.QUERY, "Radio Lagna")).setup();
        Intent[] next = new Intent[1];
        // The launcher starts its next screen only after background work, so the test polls for
        // the started intent.
        assertTrue(waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(SearchQueryActivity.class.getName(), next[0].getComponent().getClassName());

        Robolectric.buildActivity(SearchQueryActivity.class, next[0]).setup();
        Intent main = shadowOf(app).getNextStartedActivity();
        // The chosen radio travels to MainActivity as the "radioId" extra; -1 would mean that the
        // extra is missing.
        assertEquals(1015, main.getIntExtra("radioId", -1));
        Robolectric.buildActivity(MainActivity.class, main).setup();
        assertTrue(waitFor(() -> playing(1015)));
    }

    @Test
    public void aSystemSearchWhileTheAppRunsPlaysTheClosestName() throws Exception {
        AppFlow.startMain();
        Robolectric.buildActivity(SearchQueryActivity.class, new Intent(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "Jazz Lagon")).setup();
        assertTrue(waitFor(() -> playing(1006)));
    }
}
