package com.bosch.wdw.impl.listener;

import android.content.Context;
import android.location.Location;

import com.bosch.wdw.Availability;
import com.bosch.wdw.impl.geofence.GeoPoint;
import com.bosch.wdw.impl.geofence.Geofence;
import com.bosch.wdw.impl.log.SdkLogger;
import com.bosch.wdw.impl.trip.motion.MotionValues;
import com.bosch.wdw.impl.tilecache.TileCache;
import com.bosch.wdw.impl.trip.TripId;
import com.bosch.wdw.impl.trip.motion.MotionTracker;

import java.util.UUID;

/**
 * Consumes the motion samples of the MotionTracker: finds the geofenced area around each sample's position
 * (through the TileCache), opens a trip when an area is entered, closes it when the area is left, and forwards
 * every sample to the GeofenceListener.
 */
public final class MotionConsumer {

    private static final SdkLogger LOG = SdkLogger.getInstance();
    private static final String TAG = MotionConsumer.class.getSimpleName();

    private GeofenceListener listener;
    private TileCache tileCache;
    private MotionTracker motionTracker;
    private boolean available;
    private Geofence currentArea;
    private TripId currentTrip;

    public final synchronized void setListener(GeofenceListener listener) {
        this.listener = listener;
    }

    /**
     * @param context      context of the tile assets
     * @param countryCodes countries whose geofenced areas are monitored
     */
    public final synchronized void configure(Context context, String[] countryCodes) {
        tileCache = new TileCache(context.getApplicationContext(), countryCodes);
    }

    /** The source whose samples this consumer receives. */
    public final synchronized void setMotionTracker(MotionTracker motionTracker) {
        this.motionTracker = motionTracker;
    }

    /** Closes an open trip and marks the motion data unavailable until the next sample. */
    public final synchronized void reset() {
        leaveArea();
        if (available) {
            available = false;
            if (listener != null) {
                listener.onAvailabilityChanged(Availability.UNAVAILABLE);
            }
        }
    }

    public final synchronized void onMotionEvent(MotionValues event) {
        if (listener == null || event == null || event.getLocation() == null) {
            return;
        }
        if (!available) {
            available = true;
            listener.onAvailabilityChanged(Availability.AVAILABLE);
        }

        Location location = event.getLocation();
        Geofence area = tileCache.update(location)
                .findRegion(new GeoPoint(location.getLatitude(), location.getLongitude()));
        if (area != currentArea) {
            leaveArea();
            if (area != null) {
                currentArea = area;
                currentTrip = new TripId(UUID.randomUUID());
                LOG.info(TAG, "Entered area " + area.getId() + ": " + currentTrip);
                listener.onGeofenceEntered(currentTrip, area.getId(), area.getCountryCode());
            }
        }
        listener.onEvent(event);
    }

    private void leaveArea() {
        if (currentTrip != null) {
            // the trip ends now; the evaluator forgets it ten minutes later
            currentTrip.setTimestamp(System.currentTimeMillis());
            LOG.info(TAG, "Left area " + currentArea.getId() + ": " + currentTrip);
            if (listener != null) {
                listener.onGeofenceLeft(currentTrip);
            }
        }
        currentTrip = null;
        currentArea = null;
    }
}
