/*
 * Stand-in for the session-recording library's server (api.jalvibex.com, com.jalvibex.library):
 * sessions by app token (the apps are in stubs/data/jalvibex/apps.json; an unknown token answers
 * error code 1001), issues with a signed upload endpoint on the storage host (JalvibexStorage),
 * and the recording status, which "completed" only takes once a valid bundle was uploaded.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JalvibexApi implements StubServer.Host {

    public static final String HOST = "api.jalvibex.com";
    private static final Pattern STATUS_PATH = Pattern.compile("/v1/issues/([^/]+)/recordings/([^/]+)/status");

    /** One created issue, its uploaded bundle and the recording status. */
    public static class Issue {
        public String id, recordingId, appToken, status = "pending";
        public JsonObject request;
        public byte[] bundle;
    }

    /** Issues by id; the storage host and the tests read them. */
    public static final Map<String, Issue> ISSUES = new ConcurrentHashMap<>();
    /** Sessions: access token to app token. */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();

    private final StubServer server;

    public JalvibexApi(StubServer server) {
        this.server = server;
    }

    @Override
    public StubServer.Response handle(StubServer.Request request) throws Exception {
        JsonObject body = request.body.length == 0 ? new JsonObject() : JsonParser.parseString(request.bodyText()).getAsJsonObject();
        String appToken = text(body, "app_token");
        if (!isKnownApp(appToken)) {
            return error(403, 1001, "Invalid app token");
        }

        if ("POST".equals(request.method) && "/v1/sessions".equals(request.path)) {
            String accessToken = text(body, "access_token");
            if (accessToken == null || !appToken.equals(SESSIONS.get(accessToken))) {
                accessToken = "session-" + UUID.randomUUID();
                SESSIONS.put(accessToken, appToken);
            }
            JsonObject session = new JsonObject();
            session.addProperty("access_token", accessToken);
            return StubServer.Response.json(200, session.toString());
        }

        if (!appToken.equals(SESSIONS.get(String.valueOf(text(body, "access_token"))))) {
            return error(401, 1002, "Invalid session");
        }

        if ("POST".equals(request.method) && "/v1/issues".equals(request.path)) {
            Issue issue = new Issue();
            issue.id = UUID.randomUUID().toString();
            issue.recordingId = UUID.randomUUID().toString();
            issue.appToken = appToken;
            issue.request = body;
            ISSUES.put(issue.id, issue);
            JsonObject created = new JsonObject();
            created.addProperty("issue_id", issue.id);
            created.addProperty("recording_id", issue.recordingId);
            created.addProperty("endpoint", "https://" + JalvibexStorage.HOST + "/" + issue.id + "/" + issue.recordingId
                    + ".zip?signature=" + signature(issue));
            return StubServer.Response.json(201, created.toString());
        }

        Matcher status = STATUS_PATH.matcher(request.path);
        if ("PUT".equals(request.method) && status.matches()) {
            Issue issue = ISSUES.get(status.group(1));
            if (issue == null || !issue.recordingId.equals(status.group(2)) || !appToken.equals(issue.appToken)) {
                return error(404, 1004, "No such recording");
            }
            String value = text(body, "status");
            if (!"completed".equals(value) && !"failed".equals(value) && !"aborted".equals(value)) {
                return error(400, 1003, "Unknown status " + value);
            }
            if ("completed".equals(value) && issue.bundle == null) {
                return error(409, 1005, "No bundle uploaded");
            }
            issue.status = value;
            return new StubServer.Response(204, null, new byte[0]);
        }
        return error(404, 1000, "Not found: " + request.method + " " + request.path);
    }

    static String signature(Issue issue) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((issue.id + "/" + issue.recordingId + "/" + issue.appToken).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 16; ++i) hex.append(String.format("%02x", digest[i]));
        return hex.toString();
    }

    private boolean isKnownApp(String appToken) throws Exception {
        if (appToken == null) return false;
        JsonArray apps = JsonParser.parseString(server.readData("jalvibex/apps.json")).getAsJsonArray();
        for (JsonElement app : apps) {
            if (appToken.equals(app.getAsJsonObject().get("app_token").getAsString())) return true;
        }
        return false;
    }

    private static String text(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static StubServer.Response error(int status, int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject response = new JsonObject();
        response.add("error", error);
        return StubServer.Response.json(status, response.toString());
    }
}
