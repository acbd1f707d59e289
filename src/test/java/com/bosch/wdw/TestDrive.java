/*
 * Test helpers for the wrong-way-driver SDK built on Robolectric shadows. readyDevice grants
 * location permission, turns on the GPS provider and adds the motion sensors that shake and drive
 * feed. fix and drive move the shadow clock forward one second for each GPS fix. message builds
 * server JSON whose timestamp is set back by a given age. until polls in real time while running
 * the main looper's pending tasks. Recorder turns the client's callbacks into strings that a test
 * can check with has or data.
 */
package com.bosch.wdw;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

/** The device of the SDK tests: permission, GPS and sensors through Robolectric's shadows; server messages. */
public final class TestDrive {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Location permission granted, GPS on, accelerometer and gyroscope present. */
    public static void readyDevice() {
        // Only fine location is granted.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // shake finds these sensors with getDefaultSensor, so it depends on them being added here.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
    }

    public static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Sends one reading of each motion sensor. */
    public static void shake() {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // Both sensors get the same values (0.5, 9.8, 0.1), stamped with the shadow clock's
        // elapsed time.
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(type)).setValues(new float[] {0.5f, 9.8f, 0.1f})
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        }
    }

    /** A GPS fix one second after the previous one. */
    public static Location fix(double latitude, double longitude, float bearing) {
        // Moving the clock first gives consecutive fixes elapsed-realtime stamps exactly 1 s
        // apart.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setBearing(bearing);
        // Speed is in m/s and accuracy in metres, so every fix is a 30 m/s reading accurate to 4
        // m.
        location.setSpeed(30f);
        location.setAccuracy(4f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    public static void drive(double latitude, double longitude, float bearing) {
        // Sends the fix to the location listeners registered with the shadow LocationManager.
        shadowOf(locationManager()).simulateLocation(fix(latitude, longitude, bearing));
    }

    /** A server message as ServerMessageParser reads it: radius 2 km, heading relevance 30°. */
    public static String message(String driveId, double latitude, double longitude, double heading, long ageMillis,
                                 int lifetimeSeconds) {
        // Locale.US and UTC keep the digits and the 'Z' time in a fixed form, whatever the
        // machine's settings.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // uniqueId is a new UUID on every call, so two messages with the same arguments still
        // differ; an ageMillis of 60000 makes timeGenerated one minute in the past.
        return String.format(Locale.US, "{\"meta\":{\"headingDirection\":1,\"headingRelevance\":30,"
                        + "\"lifetime\":%d,\"radius\":2000},\"data\":{\"driveId\":\"%s\",\"uniqueId\":\"%s\","
                        + "\"event\":\"WWD\",\"timeGenerated\":\"%s\",\"tags\":[\"A4\"]},\"location\":{\"gps\":"
                        + "{\"latitude\":%.6f,\"longitude\":%.6f,\"heading\":%.1f,\"speed\":33.3}}}",
                lifetimeSeconds, driveId, java.util.UUID.randomUUID(),
                utc.format(new Date(System.currentTimeMillis() - ageMillis)), latitude, longitude, heading);
    }

    /** Waits up to 30 s (the machine may be busy) for the condition, running the main looper's tasks and the step meanwhile. */
    public static void until(BooleanSupplier condition, Runnable step) {
        // The deadline uses the real clock, not the shadow clock, so moving the shadow clock does
        // not use up the wait.
        long end = System.currentTimeMillis() + 30_000;
        // A condition that is already true returns at once, without running the looper or the
        // step.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs the main looper's pending tasks, then the step, then sleeps 50 ms so other
            // threads can move on.
            shadowOf(Looper.getMainLooper()).idle();
            if (step != null) {
                step.run();
            }
            pause(50);
        }
    }

    public static void until(BooleanSupplier condition) {
        until(condition, null);
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being ignored.
            throw new AssertionError(e);
        }
    }

    /** Records the client's callbacks as "entered", "left", "AVAILABLE", "data:<json>", "error:<e>", "warning:<w>". */
    public static final class Recorder implements WDWClientCallback {
        /**
         * A copy-on-write list lets the test loop over events while callbacks add to it from other
         * threads, without a ConcurrentModificationException.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();

        @Override public void onAreaEntered() { events.add("entered"); }
        @Override public void onAreaLeft() { events.add("left"); }
        /**
         * Stores the enum name as it is, for example "AVAILABLE".
         */
        @Override public void onAvailabilityChanged(Availability availability) { events.add(availability.name()); }
        @Override public void onDataCollected(String data) { events.add("data:" + data); }
        @Override public void onErrorOccured(Error error) { events.add("error:" + error); }
        @Override public void onWarningReceived(WarningEvent event) {
            events.add("warning:" + event.getCurrentWarningType());
        }

        public boolean has(String event) {
            return events.contains(event);
        }

        public String data() {
            for (String e : events) {
                if (e.startsWith("data:")) {
                    // Returns the JSON of the first data event, with the 5-character "data:"
                    // prefix removed, or null if there is none.
                    return e.substring(5);
                }
            }
            return null;
        }
    }
}
