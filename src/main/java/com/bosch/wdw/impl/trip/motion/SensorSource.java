/*
 * Reads the gyroscope and accelerometer on a private handler thread and keeps the latest reading
 * of each. Every 250 ms, a task on a shared scheduler turns the latest pair into InertialValue
 * objects and passes them to MotionTracker.addSample. Sampling yields data only after start has
 * run. stop unregisters the sensors, ends the thread and cancels the task.
 */
package com.bosch.wdw.impl.trip.motion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.bosch.wdw.impl.log.SdkLogger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Collects motion data.
 */
public class SensorSource implements SensorEventListener {
    private static final String tag = SensorSource.class.getSimpleName();
    private static final SdkLogger logger = SdkLogger.getInstance();
    /**
     * All instances share one single-thread scheduler, so the sample tasks of several sources run
     * one after another.
     */
    private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    private final MotionTracker tracker;
    private final Runnable sampleTask;
    /**
     * Set up in start. acceleration stays null until the first accelerometer event, and sample
     * skips its work until both arrays are set.
     */
    private float[] rotation;
    private float[] acceleration;
    private final SensorManager sensorManager;
    private final Sensor gyroscope;
    private final Sensor accelerometer;
    /**
     * Replaced by a fresh thread in each start, because a thread that was started and then quit
     * cannot be started again.
     */
    private HandlerThread handlerThread =
            new HandlerThread("WDW-" + SystemClock.uptimeMillis());
    private ScheduledFuture future;

    SensorSource(Context context, MotionTracker motionTracker) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        if (gyroscope == null) {
            logger.warn(tag, "No gyroscope available on device");
        }

        if (accelerometer == null) {
            logger.warn(tag, "No accelerometer available on device");
        }

        this.tracker = motionTracker;
        this.sampleTask = new Runnable() {
            @Override
            public final void run() {
                sample();
            }
        };
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                // Rotational velocity around axis
                rotation[0] = (float) (event.values[0] * (180.0 / Math.PI));
                rotation[1] = (float) (event.values[1] * (180.0 / Math.PI));
                rotation[2] = (float) (event.values[2] * (180.0 / Math.PI));
            }
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Acceleration in direction of axis
                acceleration = event.values;
            }
        } catch (Exception e) {
            logger.error(tag, "Sensor changing failed");
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public final void start() {
        handlerThread = new HandlerThread("WDW-" + SystemClock.uptimeMillis());
        handlerThread.start();

        Handler handler = new Handler(handlerThread.getLooper());
        // Both sensors are asked to report every 250 ms (250000 microseconds), with callbacks
        // delivered on the handler thread.
        sensorManager.registerListener(this, gyroscope,
                (int) TimeUnit.MILLISECONDS.toMicros(250L),
                handler);
        sensorManager.registerListener(this, accelerometer,
                (int) TimeUnit.MILLISECONDS.toMicros(250L),
                handler);

        rotation = new float[3];

        scheduleSampling();
    }

    final void cancelSampling() {
        // Expects scheduleSampling to have run, because future is used without a null check.
        // cancel(true) may interrupt a sample that is running.
        future.cancel(true);
    }

    final void scheduleSampling() {
        // The first run comes 250 ms after scheduling, then one every 250 ms.
        future = executor
                .scheduleAtFixedRate(this.sampleTask, 250L,
                        250L, TimeUnit.MILLISECONDS);
    }

    public final void stop() {
        sensorManager.unregisterListener(this);

        handlerThread.quit();
        // Sampling may never have been scheduled, so check nullability
        if (future != null) {
            future.cancel(true);
        }
    }

    protected final void sample() {
        if (acceleration == null) {
            logger.warn(tag, "No acceleration values available");
            return;
        }

        if (rotation == null) {
            logger.warn(tag, "No rotation values available");
            return;
        }

        try {
            // Any exception while building or adding the pair is logged, and that sample is
            // dropped. MotionTracker keeps at most 20 of each kind.
            InertialValue a = new InertialValue(acceleration[0], acceleration[1],
                    acceleration[2]);
            InertialValue r = new InertialValue(rotation[0], rotation[1], rotation[2]);
            tracker.addSample(a, r);
        } catch (Exception e) {
            logger.error(tag, "Processing motion data not possible");
        }
    }
}
