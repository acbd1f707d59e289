/*
 * Covers the client's push path under Robolectric. Stub hosts run for the whole JVM, and a shadow
 * answers Play services availability from the installed packages. Once Play services count as
 * present, starting monitoring registers the device with the push registry. A token refresh
 * re-registers it, pushed messages reach the same evaluation as direct ones, and stopping removes
 * the device again. The second test checks two things: registration completes without the test
 * driving the main looper, and a failed registration leaves a connectivity receiver that only stop
 * removes.
 */
package com.bosch.wdw;

import static com.bosch.wdw.TestDrive.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.firebase.iid.FirebaseInstanceId;

import java.net.URI;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubserver.PushRegistryHost;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WdwPushTest.ShadowPlayServices.class)
public class WdwPushTest {

    /** Play services answer from the device's packages: Robolectric's packages can't carry Google's signature. */
    @Implements(GoogleApiAvailabilityLight.class)
    public static class ShadowPlayServices {
        /**
         * Replaces the availability check: it answers SUCCESS when a package named
         * com.google.android.gms is installed and SERVICE_MISSING otherwise. A test switches Play
         * services on by installing that package.
         */
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            try {
                // Only whether the lookup succeeds matters; flags 0 ask for no extra package
                // details.
                context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
                return ConnectionResult.SUCCESS;
            } catch (PackageManager.NameNotFoundException e) {
                return ConnectionResult.SERVICE_MISSING;
            }
        }
    }

    @BeforeClass
    public static void hosts() throws Exception {
        // Started once before the tests; the push registry host that the assertions query is one
        // of these stubs.
        StubServer.startForJvm();
    }

    @Test
    public void registersHandlesTokenRefreshAndEvaluatesPushedMessages() {
        readyDevice();
        // Registration is network traffic, so both permissions are granted before the client is
        // built.
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        Recorder callback = new Recorder();
        WDWClient client = new WDWBuilder(app(), callback, "fleet-7")
                .setPushConfiguration(new PushConfig(URI.create("https://api.bosch-wdw.com/push"),
                        "<COMPANY_UUID>", "<APP_UUID>"))
                .build();

        client.startMonitoring();
        // No Play services package is installed yet, so this start reports the error instead of
        // registering.
        until(() -> callback.has("error:PlayServicesNotAvailable"));

        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // After this install the shadow answers SUCCESS, and the next start goes on to register.
        shadowOf(app().getPackageManager()).installPackage(playServices);
        client.startMonitoring();
        String token = FirebaseInstanceId.getInstance().getToken();
        // The registry lists devices under the company id given in PushConfig; registration is
        // done when the token appears there.
        until(() -> PushRegistryHost.devices("<COMPANY_UUID>").contains(token));
        until(() -> callback.has("AVAILABLE"), () -> drive(45.45, 9.10, 90f));

        // History is read relative to this size, so requests made before the refresh are not
        // counted.
        int before = PushRegistryHost.history().size();
        WDWPushHelper.notifyToken(app());
        // A refresh is expected to send exactly two requests, in order: the token is deleted and
        // then posted again.
        until(() -> PushRegistryHost.history().size() == before + 2);
        assertEquals(Arrays.asList("DELETE " + token, "POST " + token),
                PushRegistryHost.history().subList(before, before + 2));

        // Delivered as a push: the same driver, about 780 m ahead, as in the client test, answered
        // with WWDInFront.
        WDWPushHelper.notifyMessage(app(), message("other-drive", 45.45, 9.11, 270, 0, 300));
        until(() -> callback.has("warning:WWDInFront"), () -> drive(45.45, 9.101, 90f));

        client.stopMonitoring();
        // Stopping unregisters the device, so the token leaves the registry.
        until(() -> !PushRegistryHost.devices("<COMPANY_UUID>").contains(token));
    }

    @Test
    public void registersWhileTheMainThreadIsBusyAndStopReleasesAFailedRegistration() {
        readyDevice();
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app().getPackageManager()).installPackage(playServices);
        URI push = URI.create("https://api.bosch-wdw.com/push");
        WDWClient client = new WDWBuilder(app(), new Recorder(), "fleet-7")
                .setPushConfiguration(new PushConfig(push, "<COMPANY_UUID>", "<APP_UUID>")).build();

        // the main looper doesn't run meanwhile
        client.startMonitoring();
        String token = FirebaseInstanceId.getInstance().getToken();
        // Polls the registry directly every 50 ms with a 10 s deadline. The assertion fails once
        // the deadline passes with the token still missing.
        for (long end = System.currentTimeMillis() + 10_000;
                !PushRegistryHost.devices("<COMPANY_UUID>").contains(token); pause(50)) {
            assertTrue("not registered", System.currentTimeMillis() < end);
        }
        // Stop must also unregister a device that was registered this way.
        client.stopMonitoring();
        until(() -> !PushRegistryHost.devices("<COMPANY_UUID>").contains(token));

        // a wrong secret: the registration fails, and the connectivity receiver waits to try again until stop
        client = new WDWBuilder(app(), new Recorder(), "fleet-7")
                .setPushConfiguration(new PushConfig(push, "<COMPANY_UUID>", "wrong")).build();
        // The app secret "wrong" makes the registration fail at the registry.
        client.startMonitoring();
        Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Robolectric reports whether a registered receiver matches this intent. Its presence
        // shows the retry is waiting for connectivity.
        until(() -> shadowOf(app()).hasReceiverForIntent(connectivity));
        client.stopMonitoring();
        // After stop, no receiver for connectivity changes may remain.
        until(() -> !shadowOf(app()).hasReceiverForIntent(connectivity));
    }
}
