package com.bosch.wdw.impl.trip.motion;

import android.content.Context;
import android.location.Location;

import com.bosch.wdw.Availability;
import com.bosch.wdw.Error;
import com.bosch.wdw.impl.listener.MotionConsumer;

import java.util.LinkedList;
import java.util.List;

/**
 * Controls the collection of motion data to be sent every time a new location was received.
 */
public final class MotionTracker {
    private final List<InertialValue> accelerations = new LinkedList<InertialValue>();
    private final List<InertialValue> rotations = new LinkedList<InertialValue>();
    private final LocationSource locationSource;
    private final SensorSource sensorSource;
    private final MotionConsumer consumer;
    private MotionStatusListener listener;

    /**
     * Constructs a new motion tracker.
     *
     * @param context  application context relative to used system service
     * @param consumer consumes the motion data
     */
    public MotionTracker(Context context, MotionConsumer consumer) {
        this.consumer = consumer;
        this.locationSource = new LocationSource(context, this);
        this.sensorSource = new SensorSource(context, this);
    }

    /**
     * Starts the collection of motion data.
     */
    public final void start() {
        locationSource.start();
        sensorSource.start();
    }

    /**
     * Stops the collection of motion data.
     */
    public final void stop() {
        locationSource.stop();
        sensorSource.stop();
    }

    /**
     * Registers the given {@link MotionStatusListener}.
     *
     * @param statusListener called everytime the motion availability or motion errors status
     *                       changed
     */
    public final void setListener(MotionStatusListener statusListener) {
        this.listener = statusListener;
    }

    /**
     * Removes current {@link MotionStatusListener}.
     */
    public final void release() {
        this.listener = null;
    }

    protected final void addSample(InertialValue acc, InertialValue rot) {
        synchronized (this) {
            if (accelerations.size() >= 20) {
                accelerations.remove(0);
            }

            if (rotations.size() >= 20) {
                rotations.remove(0);
            }

            accelerations.add(acc);
            rotations.add(rot);
        }
    }

    protected final void onLocation(Location location) {
        synchronized (this) {
            // Get motion data of location
            if (listener != null && location != null) {
                List<InertialValue> acc = new LinkedList<InertialValue>();
                for (InertialValue value : accelerations) {
                    long ageMillis = value.ageMillis(location);
                    // Only values collected before are valid
                    if (ageMillis < 0L) {
                        value.setOffset(ageMillis);
                        acc.add(value);
                    }
                }

                accelerations.removeAll(acc);

                List<InertialValue> rot = new LinkedList<InertialValue>();
                for (InertialValue value : rotations) {
                    long ageMillis = value.ageMillis(location);
                    // Only values collected before are valid
                    if (ageMillis < 0L) {
                        value.setOffset(ageMillis);
                        rot.add(value);
                    }
                }

                rotations.removeAll(rot);

                MotionValues event = new MotionValues(location, acc, rot);
                consumer.onMotionEvent(event);
            }
        }
    }

    public final void setInterval(int interval) {
        this.locationSource.setInterval(interval);
    }

    public final void setSampling(boolean set) {
        if (set) {
            sensorSource.scheduleSampling();
        } else {
            sensorSource.cancelSampling();
        }
    }

    protected final void onAvailability(Availability availability) {
        if (listener != null && availability != null) {
            listener.onAvailabilityChanged(availability);
        }
        if (listener != null && availability == null) {
            listener.onAvailabilityChanged(Availability.UNAVAILABLE);
        }
    }

    protected final void onError(Error error) {
        if (listener != null && error != null) {
            listener.onError(error);
        }
    }
}
