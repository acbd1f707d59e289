/*
 * Drives the warning client on a simulated device under Robolectric. Each test readies the device,
 * starts monitoring, feeds location fixes and a shake through the TestDrive helpers, and then
 * waits for the strings the Recorder collects from callbacks. Each test instance builds its own
 * client from the shared callback and fleet id. The @After hook stops that client, so monitoring
 * never runs on into the next test. The tests cover availability changes, prerequisite errors,
 * warnings from evaluated messages, and the trip recorded while crossing an area.
 */
package com.bosch.wdw;

import static com.bosch.wdw.TestDrive.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WdwClientTest {

    /**
     * Collects every callback as a string such as "AVAILABLE" or "error:MissingPermission". Tests
     * query it with has() and read its events list directly.
     */
    private final Recorder callback = new Recorder();
    private final WDWClient client = new WDWBuilder(app(), callback, "fleet-7").build();

    @After
    public void stop() {
        // Runs after each test, including tests that already called stopMonitoring themselves.
        client.stopMonitoring();
    }

    @Test
    public void monitoringReportsAvailabilityAndStops() {
        readyDevice();
        client.startMonitoring();
        // The first fix, heading east at 90°, is fed before waiting for AVAILABLE.
        drive(45.45, 9.10, 90f);
        until(() -> callback.has("AVAILABLE"));
        assertEquals(Availability.AVAILABLE, client.getAvailability());

        client.stopMonitoring();
        until(() -> callback.has("UNAVAILABLE"));
        assertEquals(Availability.UNAVAILABLE, client.getAvailability());
    }

    @Test
    public void missingPrerequisitesAndGpsSwitchedOffAreReported() {
        readyDevice();
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        client.startMonitoring();
        // Location permission is denied while everything else is ready, so this start is expected
        // to end in a MissingPermission error.
        until(() -> callback.has("error:MissingPermission"));

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        client.startMonitoring();
        until(() -> callback.has("error:LocationServiceDisabled"));

        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // With the gyroscope removed, the third start is expected to fail with
        // UnsupportedHardware.
        shadowOf(sensors).removeSensor(sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
        client.startMonitoring();
        until(() -> callback.has("error:UnsupportedHardware"));
        // Exactly three events, one per failed start, shows that these starts reported no
        // AVAILABLE or UNAVAILABLE.
        assertEquals(3, callback.events.size());

        // while monitoring: GPS switched off
        shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        client.startMonitoring();
        drive(45.45, 9.10, 90f);
        until(() -> callback.has("AVAILABLE"));
        // Cleared so the checks below see only what follows switching GPS off, not the earlier
        // errors or AVAILABLE.
        callback.events.clear();
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Losing GPS while monitoring is expected to give both the error and the change to
        // UNAVAILABLE.
        until(() -> callback.has("error:LocationServiceDisabled") && callback.has("UNAVAILABLE"));
    }

    @Test
    public void messagesAreEvaluatedAgainstTheGpsTrack() {
        readyDevice();
        client.startMonitoring();
        // driving east; the wrong-way driver drives west, behind this device: no warning
        client.evaluateMessage(message("other-drive", 45.45, 9.09, 270, 0, 300));
        drive(45.45, 9.10, 90f);
        // This second fix is 0.0005° further east, roughly 39 m at this latitude, so the track
        // runs east.
        drive(45.45, 9.1005, 90f);
        // Gives the evaluation time to act before asserting that it stayed silent. The events list
        // serves as the failure message.
        pause(500);
        assertFalse(callback.events.toString(), callback.events.stream().anyMatch(e -> e.startsWith("warning")));

        // the next one is 800 m ahead, coming towards this device
        client.evaluateMessage(message("other-drive", 45.45, 9.11, 270, 0, 300));
        // The driver at 9.11 is about 780 m east and heads 270°, towards the device. A further
        // eastward drive is passed to until along with the condition.
        until(() -> callback.has("warning:WWDInFront"), () -> drive(45.45, 9.101, 90f));
    }

    @Test
    public void drivingThroughAnAreaRecordsTelemetryAndMakesTheTripOwn() throws Exception {
        readyDevice();
        client.startMonitoring();
        // Starts just west of longitude 9.0, before the area the loop then crosses.
        drive(45.5, 8.999, 90f);
        shake();
        // 600 ms covers at least two 250 ms sampling periods, so the shake is present in the
        // sensor data.
        pause(600); // the sensors are sampled every 250 ms
        // Steps of 0.0005° (about 39 m at latitude 45.5) run from 9.0005 to just under 9.0125.
        // That is roughly 900 m eastwards, enough to enter the area and then leave it.
        for (double lon = 9.0005; lon < 9.0125; lon += 0.0005) {
            drive(45.5, lon, 90f);
        }
        until(() -> callback.has("left"));
        assertTrue(callback.events.containsAll(Arrays.asList("entered", "left")));

        // The recorded trip arrives through the callback as JSON with meta, observations and
        // device sections.
        JSONObject data = new JSONObject(callback.data());
        JSONObject meta = data.getJSONObject("meta");
        assertEquals("fleet-7", meta.getString("fleetId"));
        assertEquals("IT-A4-0001", meta.getString("hid"));
        assertEquals("IT", meta.getString("country"));
        JSONArray observations = data.getJSONArray("observations");
        // Ten observations are expected even though more fixes were fed. The first keeps latitude
        // 45.5 and carries the shaken accelerations.
        assertEquals(10, observations.length());
        JSONObject first = observations.getJSONObject(0);
        assertEquals(45.5, first.getJSONObject("location").getDouble("latitude"), 1e-7);
        assertTrue(first.getJSONArray("accelerations").length() > 0);
        assertEquals("4.3.0", data.getJSONObject("device").getString("sdk"));

        // a message about that trip: this device is the wrong-way driver
        client.evaluateMessage(message(meta.getString("tripId"), 45.5, 9.005, 270, 0, 300));
        until(() -> callback.has("warning:IAmWWD"));
    }
}
