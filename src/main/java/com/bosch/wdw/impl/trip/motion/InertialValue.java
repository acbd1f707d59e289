/*
 * Three-axis sensor reading with fixed values, stamped with the elapsed-realtime clock at
 * construction and carrying a settable offset, so it can be compared with Location fixes.
 */
package com.bosch.wdw.impl.trip.motion;

import android.location.Location;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

public final class InertialValue
{

    private final float x;
    private final float y;
    private final float z;
    private final long timeRecorded;
    private long offset;

    public InertialValue( float x, float y, float z )
    {
        // Uses the same clock as Location.getElapsedRealtimeNanos, which is what ageMillis
        // subtracts.
        timeRecorded = SystemClock.elapsedRealtimeNanos();

        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final long ageMillis( Location loc )
    {
        // Positive when this reading was taken after the fix. A reading recorded at 5,000,000,000
        // ns against a fix at 3,000,000,000 ns gives 2000 ms, and the conversion truncates toward
        // zero.
        return TimeUnit.NANOSECONDS.toMillis( timeRecorded - loc.getElapsedRealtimeNanos() );
    }

    public final float getX()
    {
        return x;
    }

    public final float getY()
    {
        return y;
    }

    public final float getZ()
    {
        return z;
    }

    public final long getOffset()
    {
        return offset;
    }

    public final void setOffset( long offset )
    {
        this.offset = offset;
    }

    @Override
    public final String toString()
    {
        return "InertialValue{" +
                "x=" + x +
                ", y=" + y +
                ", z=" + z +
                ", timeRecorded=" + timeRecorded +
                ", offset=" + offset +
                '}';
    }

}
