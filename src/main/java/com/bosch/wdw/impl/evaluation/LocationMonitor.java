/*
 * Runs a two-state machine that keeps GPS tracking on while the WarningEvaluator holds messages
 * and turns it off once they have all expired. Server messages from evaluate, location fixes from
 * onLocation, and start all enter the synchronized dispatch. Dispatch picks a handler from the
 * current state and from whether a message or a location was passed. The evaluator does the
 * warning logic and notifies listeners. Fixes arrive on a HandlerThread created in
 * startLocationUpdates and ended in stopLocationUpdates, so the state, listener and thread fields
 * change only under this object's lock.
 */
package com.bosch.wdw.impl.evaluation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.bosch.wdw.impl.log.SdkLogger;
import com.bosch.wdw.impl.me.data.ServerMessage;
import com.bosch.wdw.impl.trip.TripId;

public class LocationMonitor implements WarningSource {

    private static final SdkLogger LOGGER = SdkLogger.getInstance();
    private static final String TAG = LocationMonitor.class.getSimpleName();

    private final LocationManager locationManager;
    private final WarningEvaluator evaluator;
    private LocationListener locationListener;
    private HandlerThread handlerThread;
    /**
     * Starts IDLE; only IDLE and ACTIVE are used, and dispatch does nothing for any other value.
     */
    private int state = ListeningState.IDLE;

    public LocationMonitor(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        evaluator = new WarningEvaluator();
    }

    @Override
    public final void evaluate(ServerMessage message) {
        dispatch(message, null);
    }

    /*
     * package private
     */
    final void onLocation(Location location) {
        // Called by the listener on the evaluation thread. With a null message, ACTIVE state
        // either stops tracking when no messages remain or hands the fix to the evaluator.
        dispatch(null, location);
    }

    @Override
    public final void addTripRecord(TripId trip) {
        evaluator.addTripRecord(trip);
    }

    @Override
    public final void addListener(WarningListener listener) {
        evaluator.addListener(listener);
    }

    @Override
    public final void removeListener(WarningListener listener) {
        evaluator.removeListener(listener);
    }

    @Override
    public final void start() {
        // With neither a message nor a location, IDLE resumes tracking only if messages are still
        // held. ACTIVE does nothing unless the evaluator is empty, in which case tracking stops.
        dispatch(null, null);
    }

    @Override
    public final synchronized void stop() {
        // Releases the listener and thread before resetting to IDLE. Messages held by the
        // evaluator are kept, so a later start can resume tracking.
        stopLocationUpdates();
        state = ListeningState.IDLE;
    }

    private synchronized void dispatch(ServerMessage message, Location location) {
        if (state == ListeningState.IDLE) {
            handleMessage(message);
        } else if (state == ListeningState.ACTIVE) {
            handleMessageAndLocation(message, location);
        }
    }

    /**
     * In IDLE a new message restarts tracking at once, while a bare start restarts it only if
     * earlier messages survive.
     */
    private void handleMessage(ServerMessage message) {
        if (message != null) {
            startTracking(message);
        } else if (evaluator.hasMessages()) {
            resumeTracking();
        }
    }

    private void resumeTracking() {
        if (LOGGER.getLevel() <= Log.INFO) {
            LOGGER.info(TAG, "Remaining messages from last starting");
        }
        startLocationUpdates();
        state = ListeningState.ACTIVE;
    }

    private void startTracking(ServerMessage message) {
        if (LOGGER.getLevel() <= Log.INFO) {
            LOGGER.info(TAG, "New incoming message. Starting location updates.");
        }
        evaluator.processMessage(message);
        startLocationUpdates();
        state = ListeningState.ACTIVE;
    }

    /**
     * Order matters: a new message is processed first, and without one an empty evaluator ends
     * tracking before any fix is used. Expiry happens inside processMessage, so the fix that
     * empties the list is still evaluated and the next fix stops tracking.
     */
    private void handleMessageAndLocation(ServerMessage message, Location location) {
        if (message != null) {
            handleNewMessage(message);
        } else if (!evaluator.hasMessages()) {
            stopTracking();
        } else if (location != null) {
            evaluateLocation(location);
        }
    }

    private void handleNewMessage(ServerMessage message) {
        if (LOGGER.getLevel() <= Log.INFO) {
            LOGGER.info(TAG, "New incoming message");
        }
        evaluator.processMessage(message);
        state = ListeningState.ACTIVE;
    }

    private void evaluateLocation(Location location) {
        if (LOGGER.getLevel() <= Log.INFO) {
            LOGGER.info(TAG, "Evaluating available messages with location: " + location);
        }
        evaluator.updateLocation(location);
        state = ListeningState.ACTIVE;
    }

    private void stopTracking() {
        if (LOGGER.getLevel() <= Log.INFO) {
            LOGGER.info(TAG, "All messages expired. Stopping location updates.");
        }
        stopLocationUpdates();
        state = ListeningState.IDLE;
    }

    private void startLocationUpdates() {
        if (LOGGER.getLevel() <= Log.INFO) {
            LOGGER.info(TAG, "Waiting for first location fix.");
        }
        // Reuses a thread still running from an earlier call; the uptime suffix gives each new
        // thread a distinct name.
        if (handlerThread == null) {
            handlerThread = new HandlerThread("WDW-Evaluation" + SystemClock.uptimeMillis());
            handlerThread.start();
        }
        // A non-null listener means updates were already requested, so the request is not
        // repeated.
        if (locationListener == null) {
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    onLocation(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    // unused
                }

                @Override
                public void onProviderEnabled(String provider) {
                    // unused
                }

                @Override
                public void onProviderDisabled(String provider) {
                    // unused
                }
            };
            // request GPS updates every second, delivered on the evaluation thread
            try {
                // Asks for GPS fixes at least 1000 ms apart, delivered on the thread's Looper so
                // onLocation runs off the caller's thread.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, -1f, locationListener,
                        handlerThread.getLooper());
            } catch (SecurityException e) {
                // If permission is missing, the listener and thread stay set and state still
                // becomes ACTIVE. No fixes arrive, and no new request is made until
                // stopLocationUpdates clears the listener.
                LOGGER.error(TAG, "Failed to request location updates: " + e);
            }
        }
    }

    private void stopLocationUpdates() {
        if (locationListener != null) {
            // Updates are removed before the thread quits; clearing both fields lets the next
            // startLocationUpdates build fresh ones.
            locationManager.removeUpdates(locationListener);
            locationListener = null;
        }

        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
    }

    /**
     * Holder for the int state constants; the private constructor prevents instances.
     */
    static final class ListeningState {
        public static final int IDLE = 1;
        public static final int ACTIVE = 2;
        private ListeningState() {
            //no op.
        }
    }
}
