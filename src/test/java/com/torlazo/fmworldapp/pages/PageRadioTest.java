/*
 * Drives the radio pages against the stub backend: paging the main grid, categories and recents,
 * cover timers, the special strip's polls, location-sorted radios, and error dialogs on failed
 * loads. The static helpers simulate user input that Robolectric does not deliver itself. They
 * drag the grid to its end through its private scroll listener, pick a category by id from
 * DataManager's list, and read the dialogs still showing after delayed dismissals. Several tests
 * reach into private fields through ReflectionHelpers, so renaming those fields breaks the tests.
 */
package com.torlazo.fmworldapp.pages;

import static com.torlazo.fmworldapp.ui.AppFlow.count;
import static com.torlazo.fmworldapp.ui.AppFlow.row;
import static com.torlazo.fmworldapp.ui.AppFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.Gson;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.adapters.NormalRadioAdapter;
import com.torlazo.fmworldapp.adapters.SpecialRadioAdapter;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.objects.api.CategoryObject;
import com.torlazo.fmworldapp.objects.api.CoverObject;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.service.CoverService;
import com.torlazo.fmworldapp.ui.AppFlow;
import com.torlazo.fmworldapp.ui.MainActivity;
import com.torlazo.fmworldapp.ui.MainApplication;
import com.torlazo.fmworldapp.ui.SondaggioActivity;
import com.torlazo.fmworldapp.views.RadioCellItem;
import com.torlazo.fmworldapp.views.RadioCellItemSpecial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PageRadioTest {

    /** A user's drag that ends on the grid's last cell, as the grid's scroll listener hears it. */
    static void dragToEnd(RecyclerView grid) {
        // Laying out the last row first means the grid really is at its end when the listener
        // checks it.
        row(grid, count(grid) - 1);
        // RecyclerView keeps a single listener in its private mScrollListener field, so this is
        // the listener the app installed.
        RecyclerView.OnScrollListener listener = ReflectionHelpers.getField(grid, "mScrollListener");
        listener.onScrollStateChanged(grid, RecyclerView.SCROLL_STATE_DRAGGING);
        // A 40-pixel downward scroll after the drag state is what the paging logic reacts to.
        listener.onScrolled(grid, 0, 40);
    }

    static void chooseCategory(MainActivity main, String id) {
        RecyclerView menu = main.findViewById(R.id.categories_menu);
        int position = 0;
        // The position is the category's index in DataManager's list, which the menu is expected
        // to show in the same order.
        for (CategoryObject category : DataManager.getInstance().getCategories())
            if (!category.getId().equals(id)) position++;
            else break;
        row(menu, position).performClick();
    }

    /** The dialogs on screen once the delayed closings have run. */
    static List<Dialog> showing() {
        // Three simulated seconds let delayed dialog dismissals run before the shown dialogs are
        // filtered by isShowing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).collect(Collectors.toList());
    }

    /** Only the load's error is on screen (the loading dialog closed); the user closes it. */
    static boolean onlyTheError() {
        List<Dialog> dialogs = showing();
        // The loading dialog is told apart from the error by cancelability: the error is the only
        // cancelable dialog, and it must be the only one still showing.
        if (dialogs.size() != 1 || !shadowOf(dialogs.get(0)).isCancelable()) return false;
        // Cancelling the error clears the screen, so the next waitFor(onlyTheError) sees only the
        // next load's dialogs.
        dialogs.get(0).cancel();
        return true;
    }

    @Test
    public void allPagesToTheEndOnceAndCategoriesAndRecentsFillTheGrid() throws Exception {
        MainActivity main = AppFlow.startMain();
        RecyclerView grid = main.findViewById(R.id.normal_radio_view);
        // The first page of all radios holds 20 entries.
        assertTrue(waitFor(() -> count(grid) == 20));

        dragToEnd(grid);
        RecyclerView.OnScrollListener listener = ReflectionHelpers.getField(grid, "mScrollListener");
        listener.onScrolled(grid, 0, 40);      // on at the end while the page loads: it is asked once
        assertTrue(waitFor(() -> count(grid) == 26));
        Set<Integer> ids = new HashSet<>();
        for (Radio radio : DataManager.getInstance().getCurrentArrayRadios()) ids.add(radio.getId());
        // Twenty-six distinct ids show that the second page added six new radios, and that the
        // extra scroll event did not load a page twice.
        assertEquals(26, ids.size());
        dragToEnd(grid);                       // the last page said there is no more
        // Waits 1.5 seconds of wall time; the predicate is false until then, so waitFor just keeps
        // the looper running while any unwanted request could finish.
        long until = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(26, count(grid));
        assertTrue(showing().isEmpty());

        chooseCategory(main, "LO");
        assertTrue(waitFor(() -> count(grid) == 11));
        Radio local = DataManager.getInstance().getCurrentArrayRadios().get(0);
        // Tapping a cell makes that radio the current radio in DataManager.
        AppFlow.<NormalRadioAdapter.ViewHolder>holder(grid, 0).cellItem.performClick();
        Radio played = DataManager.getInstance().getCurrentRadio();
        assertEquals(local.getId(), played.getId());
        // another radio, then the first again: the first leads the stored recents
        AppFlow.<NormalRadioAdapter.ViewHolder>holder(grid, 1).cellItem.performClick();
        AppFlow.<NormalRadioAdapter.ViewHolder>holder(grid, 0).cellItem.performClick();
        assertEquals(played.getId(), DataManager.getRecentRadiosChached().get(0).getId());

        chooseCategory(main, "RE");
        // The "RE" category lists the recent radios, so the radio played last must come first.
        assertTrue(waitFor(() -> count(grid) >= 1));
        assertEquals(played.getId(), DataManager.getInstance().getCurrentArrayRadios().get(0).getId());
    }

    /** Runs of this timer waiting in the main looper's queue. */
    private static int pending(Runnable timer) {
        int n = 0;
        // Walks the main MessageQueue's private linked list from mMessages through each message's
        // next field and counts the messages whose callback is this exact Runnable.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
            if (m.getCallback() == timer) n++;
        return n;
    }

    @Test
    public void coversWithNothingOnAirOrNoTrackKeepOneTimerPerCellWhileItIsShown() throws Exception {
        MainActivity main = AppFlow.startMain();
        RecyclerView grid = main.findViewById(R.id.normal_radio_view);
        List<Radio> radios = ((NormalRadioAdapter) grid.getAdapter()).getAdapterItems();
        // An empty CoverObject stands for a cover with no track on air.
        radios.get(0).setCover(new CoverObject());
        grid.getAdapter().notifyItemChanged(0);
        AppFlow.holder(grid, 0);
        RecyclerView strip = main.findViewById(R.id.special_radio_view);
        List<Radio> special = ((SpecialRadioAdapter) strip.getAdapter()).getAdapterItems();
        int i = 0;
        while (special.get(i).getPollUrl() != null) i++;
        // The cover names a program but has no track.
        special.get(i).setCover(new Gson().fromJson("{\"now\":{\"program\":{\"name\":\"Notte\"}}}", CoverObject.class));
        strip.getAdapter().notifyItemChanged(i);
        RadioCellItemSpecial cell = AppFlow.<SpecialRadioAdapter.ViewHolder>holder(strip, i).cellItem;
        Runnable timer = ReflectionHelpers.getField(cell, "runnableCover");
        // Fifteen simulated seconds let the cover timer run several times; exactly one pending run
        // afterwards shows that each run replaces itself instead of piling up.
        for (int run = 0; run < 3; run++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, pending(timer));
        ((ViewGroup) cell.getParent()).removeView(cell);
        // Once the cell leaves the window its timer must be removed from the queue.
        assertEquals(0, pending(timer));
    }

    @Test
    public void aPollOfTheStripOpensItsVotingPage() throws Exception {
        MainActivity main = AppFlow.startMain();
        RecyclerView strip = main.findViewById(R.id.special_radio_view);
        assertTrue(waitFor(() -> count(strip) > 0));
        // The strip's first radio carries a poll, so tapping it starts SondaggioActivity instead
        // of playing.
        AppFlow.<SpecialRadioAdapter.ViewHolder>holder(strip, 0).cellItem.performClick();

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SondaggioActivity.class.getName(), intent.getComponent().getClassName());
        SondaggioActivity page = Robolectric.buildActivity(SondaggioActivity.class, intent).setup().get();
        WebView voting = page.findViewById(R.id.voting_view);
        assertEquals("https://radio-app.example/poll_api/polls/estate.html", shadowOf(voting).getLastLoadedUrl());
    }

    @Test
    public void nearYouAsksForThePermissionThenListsTheRadiosNearestFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = AppFlow.startMain();
        chooseCategory(main, "GL");
        // Choosing the "GL" category without location access must request the fine-location
        // permission.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // granted, with GPS on: the device's fix reaches the app
        LocationManager device = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(device).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // Robolectric does not deliver the permission result itself, so it is passed by hand, with
        // one GRANTED entry for each of the two requested permissions.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Location bergamo = new Location(LocationManager.GPS_PROVIDER);
        bergamo.setLatitude(45.70);
        bergamo.setLongitude(9.67);
        bergamo.setTime(System.currentTimeMillis());
        shadowOf(device).simulateLocation(bergamo);
        // Idling delivers the simulated fix to the app's location listener before the category is
        // chosen again.
        shadowOf(Looper.getMainLooper()).idle();
        chooseCategory(main, "GL");
        RecyclerView grid = main.findViewById(R.id.normal_radio_view);
        // Bergamo (0 km), Milano (45 km), Verona (103 km); Torino and beyond are out of reach
        assertTrue(waitFor(() -> count(grid) == 7));
        List<Integer> ids = new ArrayList<>();
        for (Radio radio : DataManager.getInstance().getCurrentArrayRadios()) ids.add(radio.getId());
        // The seven ids must come in order of distance from the Bergamo fix.
        assertEquals(Arrays.asList(1007, 1013, 1005, 1014, 1022, 1003, 1025), ids);
    }

    @Test
    public void withLocationAllowedBeforeTheStartTheDevicesNewFixesReachTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With permission granted before startMain, the app can subscribe to location updates
        // during startup without asking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager device = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(device).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppFlow.startMain();
        Location verona = new Location(LocationManager.GPS_PROVIDER);
        verona.setLatitude(45.44);
        verona.setLongitude(10.99);
        verona.setTime(System.currentTimeMillis());
        shadowOf(device).simulateLocation(verona);
        // The app must keep the latest fix, identified here by Verona's latitude.
        assertTrue(waitFor(() -> MainApplication.getInstance().getLocation() != null
                && MainApplication.getInstance().getLocation().getLatitude() == 45.44));
    }

    @Test
    public void aFailedLoadClosesItsLoadingDialogAndShowsTheError() throws Exception {
        MainActivity main = AppFlow.startMain();
        RecyclerView grid = main.findViewById(R.id.normal_radio_view);
        assertTrue(waitFor(() -> count(grid) == 20));
        StubServer server = StubServer.startForJvm();
        // The 503 host replaces the backend, so each of the three loads below fails.
        StubServer.Host backend = server.register("api2.radio-backend.example",
                request -> StubServer.Response.json(503, "{\"error\":\"busy\"}"));
        try {
            dragToEnd(grid);                                   // the next page of all radios
            // After each failure only the error dialog may remain, meaning the loading dialog was
            // dismissed; onlyTheError also closes the error for the next step.
            assertTrue(waitFor(PageRadioTest::onlyTheError));
            chooseCategory(main, "RV");                        // the TV channels
            assertTrue(waitFor(PageRadioTest::onlyTheError));
            main.findViewById(R.id.nav_5).performClick();      // the visual-radio tab
            assertTrue(waitFor(PageRadioTest::onlyTheError));
        } finally {
            // The real backend is put back even if an assertion fails.
            server.register("api2.radio-backend.example", backend);
        }
    }

    @Test
    public void coversReachTheGridAgainWhenTheUserComesBackToTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = AppFlow.startMain();
        Instrumentation android = InstrumentationRegistry.getInstrumentation();  // the user leaves the app and comes back
        android.callActivityOnPause(main);
        android.callActivityOnStop(main);
        while (shadowOf(app).getNextStartedService() != null) ;
        android.callActivityOnRestart(main);
        android.callActivityOnStart(main);
        android.callActivityOnResume(main);
        Intent started = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
            if (CoverService.class.getName().equals(next.getComponent().getClassName())) started = next;
        assertNotNull(started);
        // Robolectric only records the start, so the service is created by hand from that intent
        // to actually fetch covers.
        ServiceController<CoverService> covers = Robolectric.buildService(CoverService.class, started).create();
        try {
            RecyclerView grid = main.findViewById(R.id.normal_radio_view);
            // Success needs both no dialog left showing and the first cell showing its cover.
            assertTrue(waitFor(() -> showing().isEmpty()
                    && ((RadioCellItem) row(grid, 0).findViewById(R.id.radio_cell)).isCoverVisible()));
        } finally {
            // Destroying the service in finally stops its work even if the wait fails.
            covers.destroy();
        }
    }
}
