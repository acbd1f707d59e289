/*
 * Stand-in for the wrong-way-driver data collector (https://data-collector.example:3260, ui/MainActivity
 * sendDataToBosch; plain HTTP gets 403): POST /api-fmworld-bosch/data takes the telemetry of one trip's area,
 * as the SDK's ObservedDataSerializer writes it ({meta{fleetId, tripId, hid, country}, device{model, sdk, osVersion},
 * observations[{timeRecorded, counter, location{latitude, longitude, ...}, accelerations[], rotations[]}]}).
 * It checks the fleet against stubs/data/collector/fleets.json and the shape and ranges of the data, stores
 * what it accepts per fleet for the JVM's life and answers how many observations it stored for the trip.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataCollectorHost implements StubServer.Host {

    static final String HOST = "data-collector.example";
    private static final String PATH = "/api-fmworld-bosch/data";

    /** fleet id → accepted uploads, in order */
    private static final Map<String, List<JSONObject>> UPLOADS = new LinkedHashMap<>();

    private final StubServer server;

    DataCollectorHost(StubServer server) {
        this.server = server;
    }

    /** The uploads accepted for a fleet, oldest first. */
    public static synchronized List<JSONObject> uploads(String fleetId) {
        List<JSONObject> uploads = UPLOADS.get(fleetId);
        return uploads == null ? new ArrayList<>() : new ArrayList<>(uploads);
    }

    @Override
    public StubServer.Response handle(StubServer.Request request) throws Exception {
        if (!request.path.equals(PATH)) {
            return StubServer.Response.json(404, "{\"error\":\"not found\"}");
        }
        if (!request.tls) {
            return StubServer.Response.json(403, "{\"error\":\"https only\"}");
        }
        if (!"POST".equals(request.method)) {
            return StubServer.Response.json(405, "{\"error\":\"method not allowed\"}");
        }
        JSONObject upload;
        try {
            upload = new JSONObject(request.bodyText());
            String invalid = check(upload);
            if (invalid != null) {
                return StubServer.Response.json(400, new JSONObject().put("error", invalid).toString());
            }
        } catch (JSONException e) {
            return StubServer.Response.json(400, new JSONObject().put("error", "invalid data: " + e.getMessage()).toString());
        }
        JSONObject meta = upload.getJSONObject("meta");
        int stored = 0;
        synchronized (DataCollectorHost.class) {
            List<JSONObject> uploads = UPLOADS.computeIfAbsent(meta.getString("fleetId"), f -> new ArrayList<>());
            uploads.add(upload);
            for (JSONObject u : uploads) {
                if (u.getJSONObject("meta").getString("tripId").equals(meta.getString("tripId"))) {
                    stored += u.getJSONArray("observations").length();
                }
            }
        }
        return StubServer.Response.json(201, new JSONObject().put("tripId", meta.getString("tripId"))
                .put("received", upload.getJSONArray("observations").length()).put("stored", stored).toString());
    }

    /** What is wrong with an upload, or null. */
    private String check(JSONObject upload) throws Exception {
        JSONObject meta = upload.getJSONObject("meta");
        if (!knownFleet(meta.getString("fleetId"))) {
            return "unknown fleet " + meta.getString("fleetId");
        }
        for (String key : new String[] {"tripId", "hid", "country"}) {
            if (meta.getString(key).isEmpty()) return "meta." + key + " missing";
        }
        JSONObject device = upload.getJSONObject("device");
        for (String key : new String[] {"model", "sdk", "osVersion"}) {
            if (!device.has(key)) return "device." + key + " missing";
        }
        JSONArray observations = upload.getJSONArray("observations");
        if (observations.length() == 0) {
            return "no observations";
        }
        for (int i = 0; i < observations.length(); i++) {
            JSONObject o = observations.getJSONObject(i);
            JSONObject location = o.getJSONObject("location");
            double lat = location.getDouble("latitude"), lon = location.getDouble("longitude");
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
                return "observation " + i + ": location out of range";
            }
            o.getString("timeRecorded");
            o.getInt("counter");
            o.getJSONArray("accelerations");
            o.getJSONArray("rotations");
        }
        return null;
    }

    private boolean knownFleet(String fleetId) throws Exception {
        JSONArray fleets = new JSONArray(server.readData("collector/fleets.json"));
        for (int i = 0; i < fleets.length(); i++) {
            if (fleetId.equals(fleets.getJSONObject(i).getString("fleetId"))) return true;
        }
        return false;
    }
}
