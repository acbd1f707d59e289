package com.bosch.wdw.impl.trip;

import android.content.Context;

import com.bosch.wdw.Availability;
import com.bosch.wdw.impl.listener.GeofenceListener;
import com.bosch.wdw.impl.listener.MotionConsumer;
import com.bosch.wdw.impl.trip.motion.LocationListener;
import com.bosch.wdw.impl.trip.motion.LocationSource;
import com.bosch.wdw.impl.motion2.GeofenceEvent;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Collects the events from the MotionConsumer and the LocationSource, combines their availability
 * and forwards them to the registered listeners.
 */
public final class TripMonitor implements MonitorSource {

    private final MotionConsumer sensorSource;
    private final LocationSource locationSource;

    private Availability currentAvailability = Availability.UNAVAILABLE;
    private Availability lastAvailability = Availability.UNAVAILABLE;

    private final Set<MonitorListener> listeners;

    public TripMonitor(final Context context, final String[] sensorConfiguration) {
        listeners = new CopyOnWriteArraySet<MonitorListener>();

        sensorSource = new MotionConsumer();
        locationSource = new LocationSource(context, sensorSource);

        sensorSource.setListener(sourceListener);
        sensorSource.configure(context, sensorConfiguration);
        sensorSource.setLocationSource(locationSource);
    }

    @Override
    public final void start() {
        sensorSource.setListener(sourceListener);
        locationSource.setListener(pushListener);
        locationSource.start();
    }

    @Override
    public final void stop() {
        locationSource.stop();
        sensorSource.reset();
        locationSource.release();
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
     * availability with the one of the LocationSource.
     */
    private final GeofenceListener sourceListener = new GeofenceListener() {


        @Override
        public final void onGeofenceEntered(final TripId tripId, final String tripSize, final String distance) {
            for (MonitorListener listener : listeners) {
                listener.onAreaEntered(tripId, tripSize, distance);
            }
        }

        @Override
        public final void onPositionUpdate(final TripId tripId) {
            for (MonitorListener listener : listeners) {
                listener.onAreaLeft(tripId);
            }
        }

        @Override
        public final void onAvailabilityChanged(Availability availability) {
            synchronized (TripMonitor.this) {
                lastAvailability = availability;
                if (!lastAvailability.equals(Availability.UNAVAILABLE) && !currentAvailability.equals(Availability.UNAVAILABLE)) {
                    notifyAvailability(Availability.AVAILABLE);
                } else {
                    notifyAvailability(Availability.UNAVAILABLE);
                }
            }
        }

        @Override
        public final void onEvent(final GeofenceEvent GeofenceEvent) {
            for (MonitorListener listener : listeners) {
                listener.onRotationUpdated(GeofenceEvent);
            }
        }
    };

    private final LocationListener pushListener = new LocationListener() {

        @Override
        public final void onAvailabilityChanged(final Availability availability) {
            synchronized (TripMonitor.this) {
                currentAvailability = availability;
                if (!lastAvailability.equals(Availability.UNAVAILABLE) && !currentAvailability.equals(Availability.UNAVAILABLE)) {
                    notifyAvailability(Availability.AVAILABLE);
                } else {
                    notifyAvailability(Availability.UNAVAILABLE);
                }
            }
        }

        @Override
        public final void onError(final com.bosch.wdw.Error error) {
            for (MonitorListener listener : listeners) {
                listener.onError(error);
            }
        }
    };

    private void notifyAvailability(final Availability availability) {
        for (MonitorListener listener : listeners) {
            listener.onAvailabilityChanged(availability);
        }
    }
}
