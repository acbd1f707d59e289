/*
 * Reads a GeoJSON feature collection from an app asset and turns each feature's outer ring into a
 * Geofence, taking the id and country from the feature's properties. loadGeofences does the I/O
 * and hands the whole text to parseGeofences. The instance also widens a bounding box over every
 * coordinate it parses, across all calls.
 */
package com.bosch.wdw.impl.geofence;

import android.content.Context;
import android.util.Log;

import com.bosch.wdw.impl.log.SdkLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceLoader {
    private static final SdkLogger LOGGER = SdkLogger.getInstance();
    private static final String TAG = GeofenceLoader.class.getSimpleName();

    /**
     * Running bounds over all parsed coordinates. They start at the infinities so the first point
     * sets them, and they are not reset between calls.
     */
    private double minLatitude = Double.POSITIVE_INFINITY;
    private double minLongitude = Double.POSITIVE_INFINITY;
    private double maxLatitude = Double.NEGATIVE_INFINITY;
    private double maxLongitude = Double.NEGATIVE_INFINITY;

    /**
     * Throws IOException, logged at info level first, when the asset cannot be opened or read.
     * Throws JSONException when the text does not have the expected shape. The returned list keeps
     * the order of the features.
     */
    public final List<Geofence> loadGeofences(String filename, Context context) throws IOException, JSONException {
        InputStream inputStream = null;
        BufferedReader reader = null;
        try {
            inputStream = context.getAssets().open(filename);
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            StringBuilder builder = new StringBuilder();
            String line;
            // Lines are joined without separators, which is harmless because line breaks in JSON
            // are only whitespace.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            return parseGeofences(builder.toString());
        } catch (IOException ex) {
            if (LOGGER.getLevel() <= Log.INFO) {
                LOGGER.info(TAG, "Geofencing file not readable.");
            }
            throw ex;
        } finally {
            // Both the stream and its reader are closed whether reading and parsing succeed or
            // throw.
            if (inputStream != null) {
                inputStream.close();
            }
            if (reader != null) {
                reader.close();
            }
        }
    }

    private List<Geofence> parseGeofences(String jsonData) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonData);
        JSONArray features = jsonObject.getJSONArray("features");
        List<Geofence> geofences = new ArrayList<>(features.length());

        for (int i = 0; i < features.length(); i++) {
            JSONObject feature = features.getJSONObject(i);
            // Only the first ring of the polygon, its outer boundary in GeoJSON, is used; any hole
            // rings after it are ignored.
            JSONArray coordinates = feature.getJSONObject("geometry")
                    .getJSONArray("coordinates")
                    .getJSONArray(0);

            ArrayList<GeoPoint> geoPoints = new ArrayList<>(coordinates.length());
            for (int j = 0; j < coordinates.length(); j++) {
                // GeoJSON positions put longitude first, so index 1 holds latitude and index 0
                // holds longitude.
                double latitude = coordinates.getJSONArray(j).getDouble(1); // Latitude
                double longitude = coordinates.getJSONArray(j).getDouble(0); // Longitude
                geoPoints.add(new GeoPoint(latitude, longitude));

                // Adjust bounding box
                minLatitude = Math.min(latitude, minLatitude);
                minLongitude = Math.min(longitude, minLongitude);
                maxLatitude = Math.max(latitude, maxLatitude);
                maxLongitude = Math.max(longitude, maxLongitude);
            }

            String countryCode;
            String id;
            // A missing properties object gives fixed defaults. A properties object without id or
            // country gives empty strings from optString.
            JSONObject properties = feature.optJSONObject("properties");
            if (properties != null) {
                id = properties.optString("id");
                countryCode = properties.optString("country");
            } else {
                countryCode = "defaultCountryCode";
                id = "defaultId";
            }

            geofences.add(new Geofence(geoPoints, id, countryCode));
        }

        return geofences;
    }
}
