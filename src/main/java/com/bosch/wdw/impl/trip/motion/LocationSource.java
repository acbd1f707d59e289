/*
 * Feeds GPS fixes into a MotionTracker. start makes a fresh HandlerThread, seeds the last known
 * fix, requests updates every second on that thread's looper and then reports the tracker
 * AVAILABLE. Each fix is copied and handed to the tracker. A missing permission and a disabled
 * provider both reach the tracker as errors. setInterval requests again with a new rate, and stop
 * quits the thread and removes the listener.
 */
package com.bosch.wdw.impl.trip.motion;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.bosch.wdw.Availability;
import com.bosch.wdw.Error;
import com.bosch.wdw.impl.log.SdkLogger;

/**
 * Provides motion data as location updates.
 */
public class LocationSource {
    private static final String tag = LocationSource.class.getSimpleName();
    private static final SdkLogger logger = SdkLogger.getInstance();

    private final LocationUpdateListener listener = new LocationUpdateListener();
    private final LocationManager locationManager;
    private final MotionTracker tracker;
    private Location lastLocation;
    /**
     * Replaced on every start, because a Java thread cannot be started twice; this first instance
     * is never started.
     */
    private HandlerThread handlerThread =
            new HandlerThread("WDW-" + SystemClock.uptimeMillis());

    LocationSource(Context context, MotionTracker motionTracker) {
        this.locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.tracker = motionTracker;
    }

    /**
     * Starts the collection of motion data.
     */
    public final void start() {
        handlerThread = new HandlerThread("WDW-" + SystemClock.uptimeMillis());
        handlerThread.start();
        try {
            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException sec) {
            // requestUpdates reports the missing permission
        }
        // One fix per 1000 ms. AVAILABLE is reported right after the request in the same call,
        // whatever the request's outcome.
        requestUpdates(1000);
        tracker.onAvailability(Availability.AVAILABLE);
    }

    /**
     * Stops the collection of motion data.
     */
    public final void stop() {
        try {
            // Both steps sit in one try, so a SecurityException from removeUpdates is swallowed
            // after the thread has already been quit.
            handlerThread.quit();
            locationManager.removeUpdates(listener);
        } catch (SecurityException ignore) {
            // Just ignore this exception
        }
    }

    /**
     * Requesting again with the same listener replaces its earlier request, which is how
     * setInterval changes the rate. Fixes arrive on the handler thread's looper, so start must
     * have run first.
     */
    private void requestUpdates(int interval) {
        try {
            // Minimum distance = -1, so updates are not filtered by distance
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, -1,
                    listener, handlerThread.getLooper());
        } catch (SecurityException sec) {
            logger.error(tag, "Requesting location updates failed: " + sec.getMessage());
            tracker.onError(Error.MissingPermission);
        }
    }

    final void setInterval(int interval) {
        requestUpdates(interval);
    }

    private final class LocationUpdateListener implements LocationListener {
        @Override
        public final void onLocationChanged(Location location) {
            if (location == null) {
                return;
            }

            // Exceptions from the tracker are logged here, so they don't propagate out of the
            // listener callback into the looper thread.
            try {
                // The copy keeps lastLocation and what the tracker receives apart from the object
                // the platform passed in.
                LocationSource.this.lastLocation = new Location(location);
                LocationSource.this.tracker.onLocation(LocationSource.this.lastLocation);
            } catch (Exception e) {
                logger.errorWithCause(tag, "Receiving location failed.", e);
            }
        }

        @Override
        public final void onProviderDisabled(String provider) {
            try {
                logger.error(tag, "Location service is disabled.");
                LocationSource.this.tracker.onError(Error.LocationServiceDisabled);
            } catch (Exception e) {
                logger.errorWithCause(tag, "Disabling provider failed", e);
            }
        }

        @Override
        public final void onProviderEnabled(String provider) {
        }

        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
}
