/*
 * Stand-in for the listening-session service (https://sessions.example:3252/fmworld-sessions, the app's
 * manager/sessionManager; plain HTTP is refused with 400). POST /fmworld-sessions/sessions stores the posted session (JSON: timezone, id_device,
 * platform, id_radio, stream_type, radio_name, location, country) under a new id and answers it with "id" and
 * "opened_at"; GET /fmworld-sessions/sessions/<id_device>/close closes the device's open session and answers it
 * with "closed_at" (404 when the device has none open). Sessions are kept in memory.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SessionHost implements StubServer.Host {

    static final String HOST = "sessions.example";
    private static final String SESSIONS = "/fmworld-sessions/sessions";
    private static final Pattern CLOSE = Pattern.compile(SESSIONS + "/([^/]+)/close");
    private static final String[] FIELDS = {"timezone", "id_device", "platform", "id_radio", "stream_type", "radio_name", "country"};

    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();

    @Override
    public StubServer.Response handle(StubServer.Request request) throws Exception {
        if (!request.tls)
            return error(400, "The plain HTTP request was sent to HTTPS port");
        if ("POST".equals(request.method) && request.path.equals(SESSIONS)) {
            JsonObject posted;
            try {
                posted = JsonParser.parseString(request.bodyText()).getAsJsonObject();
            } catch (RuntimeException e) {
                return error(400, "Invalid JSON");
            }
            for (String field : FIELDS)
                if (!posted.has(field) || posted.get(field).isJsonNull())
                    return error(400, "Missing " + field);
            JsonObject session = posted.deepCopy();
            session.addProperty("id", UUID.randomUUID().toString());
            session.addProperty("opened_at", System.currentTimeMillis());
            sessions.put(session.get("id").getAsString(), session);
            return StubServer.Response.json(200, session.toString());
        }
        Matcher m = CLOSE.matcher(request.path);
        if ("GET".equals(request.method) && m.matches()) {
            JsonObject open = null;
            for (JsonObject session : sessions.values())
                if (!session.has("closed_at") && session.get("id_device").getAsString().equals(m.group(1))) {
                    session.addProperty("closed_at", System.currentTimeMillis());
                    open = session;
                }
            if (open == null)
                return error(404, "No open session for device " + m.group(1));
            return StubServer.Response.json(200, open.toString());
        }
        return error(404, "Not found");
    }

    private static StubServer.Response error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return StubServer.Response.json(status, error.toString());
    }
}
