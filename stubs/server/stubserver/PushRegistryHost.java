/*
 * Stand-in for the wrong-way-driver SDK's push server (api.bosch-wdw.com): its device registry.
 * POST <push>/rest/registry/device stores the posted device under its deviceToken, DELETE
 * <push>/rest/registry/device/<token> removes it; both check the HTTP Basic credentials (variant id and
 * secret) against stubs/data/push/variants.json. Devices are kept per variant for the JVM's life.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushRegistryHost implements StubServer.Host {

    private static final String DEVICE = "/rest/registry/device";

    /** variant id → (device token → posted device) */
    private static final Map<String, Map<String, JSONObject>> DEVICES = new LinkedHashMap<>();
    /** "POST <token>" / "DELETE <token>" of every accepted change, in order */
    private static final List<String> HISTORY = new ArrayList<>();

    private final StubServer server;

    PushRegistryHost(StubServer server) {
        this.server = server;
    }

    /** Tokens of the devices registered for a variant, in registration order. */
    public static synchronized List<String> devices(String variantId) {
        Map<String, JSONObject> devices = DEVICES.get(variantId);
        return devices == null ? new ArrayList<>() : new ArrayList<>(devices.keySet());
    }

    /** The accepted registrations and deregistrations so far ("POST <token>", "DELETE <token>"). */
    public static synchronized List<String> history() {
        return new ArrayList<>(HISTORY);
    }

    @Override
    public StubServer.Response handle(StubServer.Request request) throws Exception {
        String variant = authenticate(request.header("authorization"));
        if (variant == null) {
            return StubServer.Response.json(401, "{\"error\":\"unauthorized\"}");
        }
        int at = request.path.indexOf(DEVICE);
        if (at < 0) {
            return StubServer.Response.json(404, "{\"error\":\"not found\"}");
        }
        String rest = request.path.substring(at + DEVICE.length());
        synchronized (PushRegistryHost.class) {
            Map<String, JSONObject> devices = DEVICES.computeIfAbsent(variant, v -> new LinkedHashMap<>());
            if ("POST".equals(request.method) && rest.isEmpty()) {
                JSONObject device = new JSONObject(request.bodyText());
                String token = device.optString("deviceToken");
                if (token.isEmpty()) {
                    return StubServer.Response.json(400, "{\"error\":\"deviceToken missing\"}");
                }
                devices.remove(token);
                devices.put(token, device);
                HISTORY.add("POST " + token);
                return StubServer.Response.json(200, device.toString());
            }
            if ("DELETE".equals(request.method) && rest.startsWith("/")) {
                String token = java.net.URLDecoder.decode(rest.substring(1), StandardCharsets.UTF_8);
                if (devices.remove(token) == null) {
                    return StubServer.Response.json(404, "{\"error\":\"unknown device\"}");
                }
                HISTORY.add("DELETE " + token);
                return new StubServer.Response(204, null, new byte[0]);
            }
        }
        return StubServer.Response.json(405, "{\"error\":\"method not allowed\"}");
    }

    /** The variant id of valid Basic credentials, or null. */
    private String authenticate(String header) throws Exception {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String id = decoded.substring(0, colon), secret = decoded.substring(colon + 1);
        JSONArray variants = new JSONArray(server.readData("push/variants.json"));
        for (int i = 0; i < variants.length(); i++) {
            JSONObject v = variants.getJSONObject(i);
            if (id.equals(v.getString("variantID")) && secret.equals(v.getString("secret"))) {
                return id;
            }
        }
        return null;
    }
}
