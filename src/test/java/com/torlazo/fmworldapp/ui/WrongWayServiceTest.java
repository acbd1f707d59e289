/*
 * Robolectric tests of the wrong-way-driver service inside the app, run on a simulated phone whose
 * sensors, clock and GPS fixes come from the helpers statically imported from TestDrive (app,
 * drive, shake, pause, until, message, locationManager), with stub hosts for the push registry and
 * the data collector. Each test first sets permissions through phone(), then the stored opt-in
 * through HelperManager, then reaches MainActivity through start() or the first-start flow. It
 * checks the outcome mainly through whether the device's push token is listed under VARIANT in the
 * registry. The @After method stops monitoring and waits for deregistration, so each test begins
 * with nothing registered. Dialogs are located by their visible text.
 */
package com.torlazo.fmworldapp.ui;

import static com.bosch.wdw.TestDrive.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Switch;

import android.app.AlertDialog;
import android.app.Dialog;

import com.bosch.wdw.WdwPushTest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.roughike.bottombar.BottomBar;
import com.torlazo.fmworldapp.AppStart;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.service.WDWMessagingService;
import com.torlazo.fmworldapp.ui.bosch_ui.BoschHelperActivity;
import com.torlazo.fmworldapp.ui.bosch_ui.WrongWayAlertActivity;
import com.torlazo.fmworldapp.utils.HelperManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import stubserver.DataCollectorHost;
import stubserver.PushRegistryHost;
import stubserver.StubServer;

/** The wrong-way-driver service in the app: opt-in, monitoring by the setting, pushed warnings, errors, upload, token. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WdwPushTest.ShadowPlayServices.class)
public class WrongWayServiceTest {

    /**
     * Key under which the push registry lists devices; pushed warnings are addressed to the topic
     * built from it.
     */
    private static final String VARIANT = "<COMPANY_UUID>";
    /**
     * Set once a test reaches the radio screen; stop() uses it to end monitoring, and it stays
     * null when a test fails earlier.
     */
    private MainActivity main;

    @BeforeClass
    public static void hosts() throws Exception {
        StubServer.startForJvm();
    }

    /** A phone with GPS, motion sensors, network and Play services; location permission as given. */
    private static void phone(String... locationPermissions) {
        // Fine location is denied before the given permissions are granted, so phone() with no
        // arguments leaves a phone without fine location.
        readyDevice();
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app()).grantPermissions(locationPermissions);
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // An installed package with this name, together with the shadow in @Config, makes Play
        // services look present.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app().getPackageManager()).installPackage(playServices);
        AppStart.bindPlaybackService(app());
    }

    /** The next screen that the app opens. */
    private static Intent next() {
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so each call to next() yields the
        // following screen.
        until(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Launcher (stub backend) through to the radio grid. */
    private MainActivity start() {
        // With the opt-in already decided, the launcher is expected to go straight to
        // MainActivity, as the assertion checks.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent intent = next();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static boolean registered() {
        return PushRegistryHost.devices(VARIANT).contains(FirebaseInstanceId.getInstance().getToken());
    }

    @After
    public void stop() {
        if (main != null) {
            main.wdwClient.stopMonitoring();
            until(() -> {   // deregistered, and no registry change in flight
                // The history size is sampled before and after a 500 ms pause: equal sizes with
                // the token absent mean that no registration still in flight could reach the
                // registry after the test ends.
                int changes = PushRegistryHost.history().size();
                pause(500);
                return !registered() && changes == PushRegistryHost.history().size();
            });
        }
    }

    @Test
    public void optInAtTheFirstStartTurnsTheServiceOnAndGoesOnToTheRadios() {
        // The opt-in is still undecided here, so the launcher shows the helper screen first.
        phone(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(HelperManager.shouldShowBoschServiceHelper(app()));
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent helper = next();
        assertEquals(BoschHelperActivity.class.getName(), helper.getComponent().getClassName());

        Robolectric.buildActivity(BoschHelperActivity.class, helper).setup().get()
                .findViewById(R.id.button_active_now).performClick();
        // Activating both turns the service on and marks the helper as seen, so later launches
        // skip it.
        assertTrue(HelperManager.BoschServiceIsActive(app()));
        assertFalse(HelperManager.shouldShowBoschServiceHelper(app()));
        Intent onboarding = next();
        assertEquals(HelperActivity.class.getName(), onboarding.getComponent().getClassName());
        Robolectric.buildActivity(HelperActivity.class, onboarding).setup().get().findViewById(R.id.button_close).performClick();
        Intent radios = next();
        assertEquals(MainActivity.class.getName(), radios.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, radios).setup().get();
        // Registration follows asynchronously once MainActivity starts monitoring.
        until(WrongWayServiceTest::registered);
    }

    /** The settings page: its Bosch switch. */
    private Switch settingsSwitch() {
        ((BottomBar) main.findViewById(R.id.bottom_navigation)).selectTabWithId(R.id.nav_2);
        // The settings page is attached after the tab change, so the test polls until its section
        // exists.
        until(() -> main.findViewById(R.id.bosch_setup) != null);
        return main.findViewById(R.id.bosch_setup).findViewById(R.id.switch_button);
    }

    @Test
    public void theSettingsSwitchStartsMonitoringAskingForLocationAndStopsIt() {
        // No fine location here, so turning the service on first shows the app's location dialog.
        phone();
        HelperManager.setBoschService(app(), false);
        start();
        Switch service = settingsSwitch();
        assertFalse(service.isChecked());

        service.performClick();
        assertTrue(HelperManager.BoschServiceIsActive(app()));
        click("permessi per la geolocalizzazione", DialogInterface.BUTTON_POSITIVE);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Robolectric does not answer permission requests, so the test grants them and feeds the
        // result to the activity itself.
        shadowOf(app()).grantPermissions(asked);
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        until(WrongWayServiceTest::registered);

        // A second click turns the service off, which must remove the token from the registry.
        service.performClick();
        assertFalse(HelperManager.BoschServiceIsActive(app()));
        until(() -> !registered());
    }

    @Test
    public void activatingInTheHelperOpenedFromSettingsStartsMonitoring() {
        phone(Manifest.permission.ACCESS_FINE_LOCATION);
        HelperManager.setBoschService(app(), false);
        start();
        Switch service = settingsSwitch();
        // The info button opens the helper from settings; activating there finishes the helper
        // with a result code.
        main.findViewById(R.id.bosch_setup).findViewById(R.id.info_button).performClick();
        Intent helperIntent = next();
        assertEquals(BoschHelperActivity.class.getName(), helperIntent.getComponent().getClassName());

        BoschHelperActivity helper = Robolectric.buildActivity(BoschHelperActivity.class, helperIntent).setup().get();
        helper.findViewById(R.id.button_active_now).performClick();
        assertTrue(helper.isFinishing());
        // Robolectric does not return the helper's result by itself, so it is handed to main,
        // which then starts monitoring and checks the switch.
        shadowOf(main).receiveResult(helperIntent, shadowOf(helper).getResultCode(), null);
        until(WrongWayServiceTest::registered);
        assertTrue(service.isChecked());
    }

    @Test
    public void aPushedWrongWayMessageOpensTheAlert() {
        phone(Manifest.permission.ACCESS_FINE_LOCATION);
        HelperManager.setBoschService(app(), true);
        start();
        until(WrongWayServiceTest::registered);
        // The own car drives east (heading 90) at longitude 9.10, and the pushed report places
        // another drive just ahead at 9.11 heading west (270).
        drive(45.45, 9.10, 90f);

        // each fix moves the clock on by 1 s: a lifetime of an hour outlasts a slow machine
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "/topics/" + VARIANT)
                .putExtra("wdw", message("other-drive", 45.45, 9.11, 270, 0, 3600));
        // Delivers the push intent to the messaging service as a started command, as the system
        // would.
        Robolectric.buildService(WDWMessagingService.class, push).create().startCommand(0, 1);
        Intent[] alert = new Intent[1];
        // Each polling round feeds one more eastward fix, so the service keeps receiving positions
        // until the alert opens.
        until(() -> (alert[0] = shadowOf(app()).getNextStartedActivity()) != null, () -> drive(45.45, 9.101, 90f));
        assertEquals(WrongWayAlertActivity.class.getName(), alert[0].getComponent().getClassName());
        assertEquals(WrongWayAlertActivity.IN_FRONT, alert[0].getIntExtra("extra_id", 0));
    }

    @Test
    public void theSdkErrorsShowTheirDialogs() {
        phone(Manifest.permission.ACCESS_FINE_LOCATION);
        // With GPS off, the service reports an error that main shows as a dialog asking to enable
        // GPS.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        HelperManager.setBoschService(app(), true);
        start();
        until(() -> dialogWith("abilitare il GPS") != null);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is turned back on before the positive button, so retrying can succeed and the device
        // registers.
        click("abilitare il GPS", DialogInterface.BUTTON_POSITIVE);
        until(WrongWayServiceTest::registered);
        // Monitoring is stopped and deregistration awaited, so the permission cases below start
        // again from nothing registered.
        main.wdwClient.stopMonitoring();
        until(() -> !registered());

        // coarse location only: the SDK asks for the fine one; OK asks Android for it
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        main.WDWMonitoring();
        until(() -> dialogWith("permessi per accedere alla tua posizione") != null);
        ShadowActivity.PermissionsRequest before = shadowOf(main).getLastRequestedPermission();
        click("permessi per accedere alla tua posizione", DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // A different request object proves that OK made a new permission request rather than
        // leaving an earlier one.
        assertNotSame(before, asked);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // "Non mi interessa" turns the service off
        main.WDWMonitoring();
        until(() -> dialogWith("permessi per accedere alla tua posizione") != null);
        // The negative button is the one the comment above names; it must store the service as
        // off.
        click("permessi per accedere alla tua posizione", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(HelperManager.BoschServiceIsActive(app()));
    }

    @Test
    public void dataCollectedInAnAreaIsUploadedToTheCollector() throws Exception {
        phone(Manifest.permission.ACCESS_FINE_LOCATION);
        HelperManager.setBoschService(app(), true);
        start();
        // Uploads are counted first, so those left by earlier tests are not taken for this one.
        int before = DataCollectorHost.uploads("fmworldapp").size();
        drive(45.5, 8.999, 90f);
        shake();
        pause(600); // the sensors are sampled every 250 ms
        // Fixes step 0.0005 degrees eastward from longitude 9.0005 up to just below 9.0125,
        // carrying the drive through the collection area.
        for (double lon = 9.0005; lon < 9.0125; lon += 0.0005) {
            drive(45.5, lon, 90f);
        }
        until(() -> DataCollectorHost.uploads("fmworldapp").size() > before);
        JSONObject upload = DataCollectorHost.uploads("fmworldapp").get(before);
        // The upload names its area and carries 10 observations, the first at the latitude of the
        // drive.
        assertEquals("IT-A4-0001", upload.getJSONObject("meta").getString("hid"));
        assertEquals(10, upload.getJSONArray("observations").length());
        assertEquals(45.5, upload.getJSONArray("observations").getJSONObject(0).getJSONObject("location")
                .getDouble("latitude"), 1e-7);
    }

    @Test
    public void theLaunchersTokenNoticeReachesTheClientOnceItListens() {
        phone(Manifest.permission.ACCESS_FINE_LOCATION);
        HelperManager.setBoschService(app(), true);
        int before = PushRegistryHost.history().size();
        start();
        String token = FirebaseInstanceId.getInstance().getToken();
        // Three registry changes are expected after start, for the same token: a registration, a
        // removal and a registration again.
        until(() -> PushRegistryHost.history().size() >= before + 3);
        List<String> changes = PushRegistryHost.history().subList(before, before + 3);
        assertEquals(Arrays.asList("POST " + token, "DELETE " + token, "POST " + token), changes);
    }

    /** Presses a button of the showing dialog with the text (the dialog answers through the main looper). */
    private static void click(String text, int button) {
        // Throws NullPointerException when no showing dialog has the text, so callers wait with
        // until first.
        dialogWith(text).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The showing dialog with the text, or null. */
    private static AlertDialog dialogWith(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // ShadowDialog's list also keeps dialogs that have been dismissed, so isShowing limits
            // the match to open ones.
            if (dialog.isShowing() && Listening.texts(dialog.getWindow().getDecorView()).contains(text)) return (AlertDialog) dialog;
        }
        return null;
    }
}
