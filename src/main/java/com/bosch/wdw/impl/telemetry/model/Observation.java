/*
 * Record of one telemetry sample point that ObservedDataSerializer writes as one observation. It
 * holds a recorded-time string, two counters, a Location, and the rotation and acceleration
 * samples.
 */
package com.bosch.wdw.impl.telemetry.model;

import android.location.Location;

import com.bosch.wdw.impl.trip.motion.InertialValue;

import java.util.Arrays;
import java.util.List;

public final class Observation {
    private final String timeRecorded;
    private final int counter;
    private final int inertialDataCounter;
    private final Location location;
    private final List<InertialValue> rotations;
    private final List<InertialValue> accelerations;

    /**
     * Stores the given Location and lists as passed, so later changes by the caller show through.
     * The constructor takes rotations before accelerations.
     */
    public Observation(String timeRecorded, int counter, int inertialDataCounter,
                       Location location, List<InertialValue> rotations,
                       List<InertialValue> accelerations) {
        this.timeRecorded = timeRecorded;
        this.counter = counter;
        this.inertialDataCounter = inertialDataCounter;
        this.location = location;
        this.rotations = rotations;
        this.accelerations = accelerations;
    }

    @Override
    public String toString() {
        // Calls toArray on both lists, so a null list throws NullPointerException here.
        return "Observation{"
                + "timeRecorded=" + timeRecorded
                + ", counter=" + counter
                + ", inertialDataCounter=" + inertialDataCounter
                + ", location=" + location
                + ", rotations=" + Arrays.toString(rotations.toArray())
                + ", accelerations=" + Arrays.toString(accelerations.toArray())
                + '}';
    }

    public String getTimeRecorded() {
        return timeRecorded;
    }

    public int getCounter() {
        return counter;
    }

    public int getInertialDataCounter() {
        return inertialDataCounter;
    }

    public Location getLocation() {
        return location;
    }

    public List<InertialValue> getRotations() { return rotations; }

    public List<InertialValue> getAccelerations() {
        return accelerations;
    }
}
