/*
 * Turns an ObservedData record into a JSON string with meta, device and observations sections.
 * Each observation holds speed, location, and acceleration and rotation samples. Float values pass
 * through BigDecimal and are rounded half-up to a fixed number of decimals per field. The tree is
 * built with org.json, stringified once, and then has its backslashes stripped.
 */
package com.bosch.wdw.impl.telemetry;

import android.location.Location;
import android.os.Build;

import com.bosch.wdw.impl.trip.motion.InertialValue;
import com.bosch.wdw.impl.telemetry.model.DeviceInfo;
import com.bosch.wdw.impl.telemetry.model.MetaData;
import com.bosch.wdw.impl.telemetry.model.Observation;
import com.bosch.wdw.impl.telemetry.model.ObservedData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ObservedDataSerializer {

    /**
     * Expects non-null meta and device data, a non-null observation list, and a Location and
     * sample lists for each observation. A NaN or infinite value makes new BigDecimal throw
     * NumberFormatException rather than JSONException.
     */
    public static String toJson(ObservedData observedData) throws JSONException {
        JSONObject root = new JSONObject();

        MetaData meta = observedData.getMeta();
        JSONObject metaJson = new JSONObject();
        metaJson.put("fleetId", meta.getFleetId());
        metaJson.put("tripId", meta.getTripId());
        metaJson.put("hid", meta.getHid());
        metaJson.put("country", meta.getCountryCode());
        root.put("meta", metaJson);

        DeviceInfo device = observedData.getDevice();
        JSONObject deviceJson = new JSONObject();
        // Maker and model are joined by one space into a single field.
        deviceJson.put("model", device.getMaker() + " " + device.getModel());
        // The sdk field is a fixed literal, not read from the device.
        deviceJson.put("sdk", "4.3.0");
        deviceJson.put("osVersion", device.getOsVersion());
        root.put("device", deviceJson);

        JSONArray observationsJson = new JSONArray();
        for (int i = 0; i < observedData.getObservations().size(); ++i) {
            Observation o = observedData.getObservations().get(i);
            JSONObject obsJson = new JSONObject();
            obsJson.put("timeRecorded", o.getTimeRecorded());
            obsJson.put("counter", o.getCounter());
            // putOpt skips only null names or values; the boxed int is never null, so this key is
            // written for every observation.
            obsJson.putOpt("inertialDataCounter", o.getInertialDataCounter());
            obsJson.put("speed", new BigDecimal(o.getLocation().getSpeed())
                    .setScale(2, RoundingMode.HALF_UP));

            JSONArray accelerationsJson = toSampleArray(o.getAccelerations());
            JSONArray rotationsJson = toSampleArray(o.getRotations());

            Location l = o.getLocation();
            JSONObject locationJson = new JSONObject();
            locationJson.put("heading", new BigDecimal(l.getBearing())
                    .setScale(1, RoundingMode.HALF_UP));
            // new BigDecimal takes the exact binary value of the double, and rounding acts on
            // that; for example, 48.12345678 becomes 48.1234568 at scale 7.
            locationJson.put("latitude", new BigDecimal(l.getLatitude())
                    .setScale(7, RoundingMode.HALF_UP));
            locationJson.put("longitude", new BigDecimal(l.getLongitude())
                    .setScale(7, RoundingMode.HALF_UP));
            locationJson.put("locationUncertainty", new BigDecimal(l.getAccuracy())
                    .setScale(2, RoundingMode.HALF_UP));
            // isFromMockProvider needs API 18. On older devices, or for fixes not from a mock
            // provider, the fake key is left out rather than set to false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (l.isFromMockProvider()) {
                    locationJson.putOpt("fake", true);
                }
            }

            // toSampleArray never returns null, so both arrays are written, and an empty list
            // gives [].
            obsJson.putOpt("accelerations", accelerationsJson);
            obsJson.putOpt("rotations", rotationsJson);
            obsJson.put("location", locationJson);

            observationsJson.put(obsJson);
        }
        // After this last section the string is built, and replaceAll then removes every
        // backslash, so any escape such as \/ loses it.
        root.put("observations", observationsJson);

        // Remove every backslash from the serialized output.
        return root.toString().replaceAll("\\\\", "");
    }

    /**
     * Writes one object per sample in list order, with the offset as given and x, y and z rounded
     * half-up to six decimals.
     */
    private static JSONArray toSampleArray(List<InertialValue> inertialValues) throws JSONException {
        JSONArray returnArray = new JSONArray();
        for (InertialValue inertialValue : inertialValues) {
            JSONObject object = new JSONObject();
            object.put("timeOffset", inertialValue.getOffset());
            object.put("x", new BigDecimal(inertialValue.getX())
                    .setScale(6, RoundingMode.HALF_UP));
            object.put("y", new BigDecimal(inertialValue.getY())
                    .setScale(6, RoundingMode.HALF_UP));
            object.put("z", new BigDecimal(inertialValue.getZ())
                    .setScale(6, RoundingMode.HALF_UP));
            returnArray.put(object);
        }
        return returnArray;
    }
}
