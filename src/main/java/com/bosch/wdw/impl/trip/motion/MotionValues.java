/*
 * Holder set once that pairs one location with the acceleration and rotation samples that
 * MotionTracker gathered before that location.
 */
package com.bosch.wdw.impl.trip.motion;

import android.location.Location;

import java.util.List;

@SuppressWarnings( "WeakerAccess" )
public final class MotionValues
{

    private final Location location;
    private final List<InertialValue> accelerationValues;
    private final List<InertialValue> rotationValues;

    /**
     * The lists are stored and returned as given, not copied, so a caller's later changes show
     * through the getters.
     */
    public MotionValues( Location location, List<InertialValue> accelerationValues, List<InertialValue> rotationValues )
    {
        this.location = location;
        this.accelerationValues = accelerationValues;
        this.rotationValues = rotationValues;
    }

    public final Location getLocation()
    {
        return location;
    }

    public final List<InertialValue> getAccelerationValues()
    {
        return accelerationValues;
    }

    public final List<InertialValue> getRotationValues()
    {
        return rotationValues;
    }

    @Override
    public final String toString()
    {
        // Includes the location and both lists through their own toString.
        return "MotionValues{" +
                "location=" + location +
                ", accelerationValues=" + accelerationValues +
                ", rotationValues=" + rotationValues +
                '}';
    }

}
