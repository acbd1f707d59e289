/*
 * Starts LauncherActivity against the stub server and checks where it goes. With normal backend
 * answers it starts MainActivity with a category and sponsored radios loaded. With a failing host,
 * an empty bundle list or a failing category request it shows a retry dialog and starts nothing.
 * The error tests swap the backend host's handler on the stub server and put the old one back in
 * finally. A last test checks that the app's uncaught-exception handler passes exceptions on to
 * the handler that was set before onCreate.
 */
package com.torlazo.fmworldapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.torlazo.fmworldapp.AppStart;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.utils.HelperManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @BeforeClass
    public static void startStubServer() throws Exception {
        StubServer.startForJvm();
    }

    /** Runs the main looper while the backend answers, until the launcher opens the next screen. */
    private static Intent nextScreen(Application app) throws InterruptedException {
        // Up to 150 rounds of 100 ms, about 15 s; null if the launcher never started an activity.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void startLoadsTheBackendDataAndShowsTheRadioGrid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // As in AppFlow.startMain, the setting is switched off and the playback service bound
        // before the launcher is built.
        HelperManager.setBoschService(app, false);
        AppStart.bindPlaybackService(app);
        Robolectric.buildActivity(LauncherActivity.class).setup();

        Intent next = nextScreen(app);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // DataManager still holds the launcher's results after it moves on, here the current
        // category and the sponsored radios.
        assertEquals("TT", DataManager.getInstance().getCurrentCategory().getId());
        assertTrue(DataManager.getInstance().getSponsoredRadios().size() > 0);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        RecyclerView grid = null;
        // The grid is looked up again each round because MainActivity may not have created it or
        // filled its adapter yet; at most 100 rounds of 100 ms.
        for (int i = 0; i < 100 && (grid == null || grid.getAdapter() == null || grid.getAdapter().getItemCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            grid = main.findViewById(R.id.normal_radio_view);
            Thread.sleep(100);
        }
        assertNotNull(grid);
        assertTrue(grid.getAdapter().getItemCount() > 0);
    }

    /** Starts the launcher and expects its retry dialog (dismissed after) and no next screen. */
    private static void startShowsTheRetryDialog() throws Exception {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Dialog dialog = null;
        // ShadowDialog keeps returning the latest dialog even after it is dismissed, so the loop
        // waits for one that is showing; a dismissed dialog from an earlier call does not end it.
        for (int i = 0; i < 100 && (dialog == null || !dialog.isShowing()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
            Thread.sleep(100);
        }
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(Listening.texts(dialog.getWindow().getDecorView()).contains("Riprova"));
        // No activity started: the launcher stayed on its screen behind the dialog.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Dismissed so that a later call, as in the two-step test below, waits for a new dialog to
        // show.
        dialog.dismiss();
    }

    @Test
    public void aBackendErrorShowsTheRetryDialog() throws Exception {
        StubServer server = StubServer.startForJvm();
        // register returns the host it replaced, kept so finally can put it back and later tests
        // get the normal backend.
        StubServer.Host backend = server.register("api2.radio-backend.example",
                request -> StubServer.Response.json(500, "{\"error\":\"down\"}"));
        try {
            startShowsTheRetryDialog();
        } finally {
            server.register("api2.radio-backend.example", backend);
        }
    }

    @Test
    public void noBundlesOrAFailedCategoryRequestShowsTheRetryDialog() throws Exception {
        StubServer server = StubServer.startForJvm();
        StubServer.Host[] backend = new StubServer.Host[1];
        // The array lets the lambda delegate to the original host, known only once register
        // returns; bundles get an empty list and every other path is passed through.
        backend[0] = server.register("api2.radio-backend.example", request -> request.path.endsWith("/bundles")
                ? StubServer.Response.json(200, "{\"results\":{\"bundles\":[]}}") : backend[0].handle(request));
        try {
            startShowsTheRetryDialog();
            // This override replaces the first, so bundles are answered normally again and only
            // paths ending in /categories fail with 500.
            server.register("api2.radio-backend.example", request -> request.path.endsWith("/categories")
                    ? StubServer.Response.json(500, "{\"error\":\"down\"}") : backend[0].handle(request));
            startShowsTheRetryDialog();
        } finally {
            server.register("api2.radio-backend.example", backend[0]);
        }
    }

    @Test
    public void anUncaughtExceptionReachesTheHandlerSetBeforeTheApp() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> seen = new ArrayList<>();
        // Installed before onCreate, so it is the default handler the app finds already set.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen.add(e));
        try {
            RuntimeEnvironment.getApplication().onCreate();   // the app sets its handler over the system's
            // A thread's uncaught exception goes to the default handler on that same thread before
            // it ends, so join makes sure seen is filled before the assertion.
            Thread worker = new Thread(() -> { throw new IllegalStateException("guasto"); });
            worker.start();
            worker.join();
            assertEquals("guasto", seen.get(0).getMessage());
        } finally {
            // Restored so neither the app's handler nor this test's list carries over into later
            // tests.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
