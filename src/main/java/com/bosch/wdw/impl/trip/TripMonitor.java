/*
 * Bridges a MotionConsumer and the MotionTracker wired to it into the MonitorSource contract:
 * geofence entry and exit, motion values and tracker errors fan out to every registered
 * MonitorListener. Each side reports its own availability, and the monitor publishes AVAILABLE
 * only while neither side is UNAVAILABLE. The constructor connects consumer and tracker, start
 * attaches the internal listeners and starts the tracker, and stop halts the tracker, resets the
 * consumer and releases the tracker.
 */
package com.bosch.wdw.impl.trip;

import android.content.Context;

import com.bosch.wdw.Availability;
import com.bosch.wdw.impl.listener.GeofenceListener;
import com.bosch.wdw.impl.listener.MotionConsumer;
import com.bosch.wdw.impl.trip.motion.MotionStatusListener;
import com.bosch.wdw.impl.trip.motion.MotionTracker;
import com.bosch.wdw.impl.trip.motion.MotionValues;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Collects the events from the MotionConsumer and the MotionTracker, combines their availability
 * and forwards them to the registered listeners.
 */
public final class TripMonitor implements MonitorSource {

    private final MotionConsumer motionConsumer;
    private final MotionTracker motionTracker;

    /**
     * Both fields start UNAVAILABLE, so AVAILABLE is reported only after each side has reported
     * something other than UNAVAILABLE at least once.
     */
    private Availability trackerAvailability = Availability.UNAVAILABLE;
    private Availability consumerAvailability = Availability.UNAVAILABLE;

    /**
     * Copy-on-write set: the fan-out loops can run while listeners are added or removed on other
     * threads, and adding the same listener twice has no effect.
     */
    private final Set<MonitorListener> listeners;

    public TripMonitor(final Context context, final String[] sensorConfiguration) {
        listeners = new CopyOnWriteArraySet<MonitorListener>();

        motionConsumer = new MotionConsumer();
        motionTracker = new MotionTracker(context, motionConsumer);

        // The consumer gets its listener and configuration before the tracker is attached to it.
        motionConsumer.setListener(geofenceListener);
        motionConsumer.configure(context, sensorConfiguration);
        motionConsumer.setMotionTracker(motionTracker);
    }

    @Override
    public final void start() {
        // The listeners are set again before the tracker starts, so status callbacks fired during
        // start have a receiver.
        motionConsumer.setListener(geofenceListener);
        motionTracker.setListener(motionStatusListener);
        motionTracker.start();
    }

    @Override
    public final void stop() {
        motionTracker.stop();
        motionConsumer.reset();
        motionTracker.release();
    }

    @Override
    public final void addListener(final MonitorListener listener) {
        listeners.add(listener);
    }

    @Override
    public final void removeListener(final MonitorListener listener) {
        listeners.remove(listener);
    }

    /**
     * Forwards the events of the MotionConsumer to all registered listeners and combines its
     * availability with the one of the MotionTracker.
     */
    private final GeofenceListener geofenceListener = new GeofenceListener() {


        @Override
        public final void onGeofenceEntered(final TripId tripId, final String geofenceId, final String countryCode) {
            for (MonitorListener listener : listeners) {
                listener.onAreaEntered(tripId, geofenceId, countryCode);
            }
        }

        @Override
        public final void onGeofenceLeft(final TripId tripId) {
            for (MonitorListener listener : listeners) {
                listener.onAreaLeft(tripId);
            }
        }

        @Override
        public final void onAvailabilityChanged(Availability availability) {
            // The lock on the monitor lets consumer and tracker updates see each other's latest
            // value and serializes their notifications. For example, consumer AVAILABLE with
            // tracker still UNAVAILABLE gives UNAVAILABLE, and the tracker's next AVAILABLE gives
            // AVAILABLE. Every update is forwarded even when the combined value is unchanged, and
            // WdwClientImpl filters the repeats.
            synchronized (TripMonitor.this) {
                consumerAvailability = availability;
                if (!consumerAvailability.equals(Availability.UNAVAILABLE) && !trackerAvailability.equals(Availability.UNAVAILABLE)) {
                    notifyAvailability(Availability.AVAILABLE);
                } else {
                    notifyAvailability(Availability.UNAVAILABLE);
                }
            }
        }

        @Override
        public final void onEvent(final MotionValues motionValues) {
            for (MonitorListener listener : listeners) {
                listener.onMotionUpdated(motionValues);
            }
        }
    };

    private final MotionStatusListener motionStatusListener = new MotionStatusListener() {

        @Override
        public final void onAvailabilityChanged(final Availability availability) {
            synchronized (TripMonitor.this) {
                trackerAvailability = availability;
                if (!consumerAvailability.equals(Availability.UNAVAILABLE) && !trackerAvailability.equals(Availability.UNAVAILABLE)) {
                    notifyAvailability(Availability.AVAILABLE);
                } else {
                    notifyAvailability(Availability.UNAVAILABLE);
                }
            }
        }

        @Override
        public final void onError(final com.bosch.wdw.Error error) {
            // Tracker errors fan out to every listener; WdwClientImpl reacts by stopping the whole
            // SDK.
            for (MonitorListener listener : listeners) {
                listener.onError(error);
            }
        }
    };

    /**
     * Both callers hold the monitor lock, so listener callbacks run inside it.
     */
    private void notifyAvailability(final Availability availability) {
        for (MonitorListener listener : listeners) {
            listener.onAvailabilityChanged(availability);
        }
    }
}
