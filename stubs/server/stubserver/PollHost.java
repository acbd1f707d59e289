/*
 * Stand-in for the poll service host (https://radio-app.example/poll_api/api.php, ui/LauncherActivity): answers
 * the list of active polls, [{name, image_url, url}], from stubs/data/backend/polls.json (polls marked inactive
 * are left out), each poll's voting page (/poll_api/polls/...), and draws the PNG images the polls point at.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PollHost implements StubServer.Host {

    static final String HOST = "radio-app.example";

    private final StubServer server;

    PollHost(StubServer server) {
        this.server = server;
    }

    @Override
    public StubServer.Response handle(StubServer.Request request) throws Exception {
        if (request.path.startsWith("/poll_api/images/") && request.path.endsWith(".png"))
            return BackendHost.image(request.path);
        if (request.path.startsWith("/poll_api/polls/"))
            return page(request.path);
        if (!request.path.equals("/poll_api/api.php"))
            return StubServer.Response.json(404, "{\"error\":\"Not found\"}");
        JsonArray active = new JsonArray();
        for (JsonElement e : JsonParser.parseString(server.readData("backend/polls.json")).getAsJsonArray()) {
            JsonObject poll = e.getAsJsonObject();
            if (!poll.get("active").getAsBoolean())
                continue;
            JsonObject out = new JsonObject();
            out.add("name", poll.get("name"));
            out.add("image_url", poll.get("image_url"));
            out.add("url", poll.get("url"));
            active.add(out);
        }
        return StubServer.Response.json(200, new Gson().toJson(active));
    }

    /** The voting page a poll's url points at, with the poll's name; 404 for a url no poll has. */
    private StubServer.Response page(String path) throws Exception {
        for (JsonElement e : JsonParser.parseString(server.readData("backend/polls.json")).getAsJsonArray()) {
            JsonObject poll = e.getAsJsonObject();
            if (poll.get("url").getAsString().endsWith(path)) {
                String name = poll.get("name").getAsString().replace("&", "&amp;").replace("<", "&lt;");
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body><h1>"
                        + name + "</h1>" + (poll.get("active").getAsBoolean() ? "<form method=\"post\"><button>Vota</button></form>"
                        : "<p>Sondaggio chiuso</p>") + "</body></html>";
                return new StubServer.Response(200, "text/html; charset=utf-8", html.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        return StubServer.Response.json(404, "{\"error\":\"Not found\"}");
    }
}
