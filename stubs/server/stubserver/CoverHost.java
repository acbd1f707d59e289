/*
 * Stand-in for the on-air cover service (http://cover.radio-services.example:3258/onair, service/CoverService and
 * http/API.getCover). GET /onair answers {"onair": [{fmw_id, name, now: {track: {title, artist, cover},
 * program: {name, cover}}}]} for every radio of stubs/data/backend/radios.json that has a playlist in
 * stubs/data/onair/playlists.json: the song on air now (by the clock, as StreamHost sends it) and the programme.
 * Draws the PNG covers that the answer points at (/covers/...).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

class CoverHost implements StubServer.Host {

    static final String HOST = "cover.radio-services.example";
    private static final String BASE = "http://" + HOST + ":3258";

    private final StubServer server;

    CoverHost(StubServer server) {
        this.server = server;
    }

    @Override
    public StubServer.Response handle(StubServer.Request request) throws Exception {
        if (request.path.startsWith("/covers/") && request.path.endsWith(".png"))
            return BackendHost.image(request.path);
        if (!"GET".equals(request.method) || !request.path.equals("/onair"))
            return StubServer.Response.json(404, "{\"error\":\"Not found\"}");
        long now = System.currentTimeMillis();
        JsonArray onair = new JsonArray();
        for (JsonElement e : JsonParser.parseString(server.readData("backend/radios.json")).getAsJsonArray()) {
            JsonObject radio = e.getAsJsonObject();
            int id = radio.get("id").getAsInt();
            JsonObject playlist = StreamHost.playlist(server, id);
            JsonObject song = StreamHost.nowPlaying(server, id, now);
            if (playlist == null || song == null)
                continue;
            JsonObject track = new JsonObject();
            track.add("title", song.get("title"));
            track.add("artist", song.get("artist"));
            track.addProperty("cover", cover("track", song.get("artist").getAsString() + " " + song.get("title").getAsString()));
            JsonObject program = new JsonObject();
            program.add("name", playlist.get("program"));
            program.addProperty("cover", cover("program", playlist.get("program").getAsString()));
            JsonObject info = new JsonObject();
            info.add("track", track);
            info.add("program", program);
            JsonObject item = new JsonObject();
            item.addProperty("fmw_id", id);
            item.add("name", radio.get("name"));
            item.add("now", info);
            onair.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("onair", onair);
        return StubServer.Response.json(200, new Gson().toJson(answer));
    }

    private static String cover(String kind, String name) {
        return BASE + "/covers/" + kind + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "_") + ".png";
    }
}
