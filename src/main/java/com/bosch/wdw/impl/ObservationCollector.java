package com.bosch.wdw.impl;

import android.location.Location;

import com.bosch.wdw.impl.trip.motion.MotionValues;
import com.bosch.wdw.impl.telemetry.model.DeviceInfo;
import com.bosch.wdw.impl.telemetry.model.MetaData;
import com.bosch.wdw.impl.telemetry.model.Observation;
import com.bosch.wdw.impl.telemetry.model.ObservedData;
import com.bosch.wdw.impl.trip.TripId;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Records the motion samples of a trip through a geofenced area and hands them out in batches.
 */
final class ObservationCollector {

    /** Observations per batch (one per location fix). */
    static final int BATCH_SIZE = 10;

    private final String fleetId;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    private TripId tripId;
    private String hid;
    private String countryCode;
    private int counter;
    private int inertialDataCounter;
    private List<Observation> observations = new ArrayList<>();

    ObservationCollector(String fleetId) {
        this.fleetId = fleetId;
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Starts recording a trip.
     *
     * @param tripId      the trip
     * @param hid         id of the geofenced area
     * @param countryCode country of the area
     */
    synchronized void startTrip(TripId tripId, String hid, String countryCode) {
        this.tripId = tripId;
        this.hid = hid;
        this.countryCode = countryCode;
        counter = 0;
        inertialDataCounter = 0;
        observations = new ArrayList<>();
    }

    synchronized void stopTrip() {
        tripId = null;
        observations = new ArrayList<>();
    }

    /**
     * Adds a motion sample to the current trip.
     *
     * @return a full batch of observations, or null outside a trip or while the batch is filling
     */
    synchronized ObservedData collect(MotionValues event) {
        if (tripId == null || event == null || event.getLocation() == null) {
            return null;
        }
        Location location = event.getLocation();
        inertialDataCounter += event.getAccelerationValues().size() + event.getRotationValues().size();
        observations.add(new Observation(timeFormat.format(new Date(location.getTime())), counter++,
                inertialDataCounter, location, event.getRotationValues(), event.getAccelerationValues()));
        if (observations.size() < BATCH_SIZE) {
            return null;
        }
        ObservedData data = new ObservedData(new MetaData(tripId.getId().toString(), fleetId, hid, countryCode),
                DeviceInfo.CURRENT_DEVICE, observations);
        observations = new ArrayList<>();
        return data;
    }
}
