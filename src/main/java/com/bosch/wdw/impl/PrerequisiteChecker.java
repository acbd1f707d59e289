package com.bosch.wdw.impl;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;

import com.bosch.wdw.Error;
import com.bosch.wdw.impl.log.SdkLogger;
import com.bosch.wdw.impl.push.PushService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Checks before monitoring starts that the device can do it: location permission, location service,
 * GPS and motion sensors, and (with push) the push service's requirements such as Play services.
 */
final class PrerequisiteChecker {

    private static final SdkLogger LOG = SdkLogger.getInstance();
    private static final String TAG = PrerequisiteChecker.class.getSimpleName();

    private final Context context;
    private final ClientConfiguration configuration;
    private LocationManager locationManager;
    private SensorManager sensorManager;

    PrerequisiteChecker(Context context, ClientConfiguration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    /** Looks up the system services that the check asks. */
    void prepare() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * @param pushService the push service, or null without push
     * @return the errors found, empty when monitoring can start
     */
    Collection<? extends Error> check(PushService pushService) {
        List<Error> errors = new ArrayList<>();

        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            LOG.error(TAG, "Location permission has not been granted.");
            errors.add(Error.MissingPermission);
        }

        if (locationManager == null || !locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)
                || sensorManager == null || sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null
                || sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) == null) {
            LOG.error(TAG, "GPS, accelerometer or gyroscope missing.");
            errors.add(Error.UnsupportedHardware);
        } else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            LOG.error(TAG, "Location service is disabled.");
            errors.add(Error.LocationServiceDisabled);
        }

        if (pushService != null && configuration.getPushConfig() != null) {
            errors.addAll(pushService.checkRequirements());
        }
        return errors;
    }
}
