/*
 * Stand-in for the music web API (https://api.spotify.com/v1/, http/spotify_request) and for the sign-in's
 * accounts host (https://accounts.spotify.com/authorize, asked by the sign-in stand-in LoginActivity): one
 * account (stubs/data/spotify/user.json, with its playlists) and a small track catalogue
 * (stubs/data/spotify/tracks.json). The accounts host issues bearer tokens (implicit grant: a redirect to the
 * redirect URI with #access_token=...&expires_in=3600); the API answers only those tokens, until they expire.
 * Search by title/artist words, the user's playlists (paged), create a playlist, list, add and remove tracks: all
 * kept in memory while the server runs.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both hosts from one instance, whose synchronized handle method is the only way to reach
 * the token map, the seeded user, the catalogue and the playlists. It loads those from the data
 * files on the first request, checks the bearer token's presence and expiry before any API route,
 * and matches API paths by their slash-separated segments once trailing slashes are stripped.
 */
public class SpotifyApiHost implements StubServer.Host {

    public static final String HOST = "api.spotify.com";
    public static final String ACCOUNTS_HOST = "accounts.spotify.com";
    static final int TOKEN_SECONDS = 3600;

    private final StubServer server;
    /** Issued token -> expiry (epoch ms). */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private JsonObject user;
    private List<JsonObject> catalogue;
    private final List<JsonObject> playlists = new ArrayList<>();

    public SpotifyApiHost(StubServer server) {
        this.server = server;
    }

    @Override
    public synchronized StubServer.Response handle(StubServer.Request request) throws Exception {
        load();
        if (request.host.equals(ACCOUNTS_HOST))
            return accounts(request);
        String token = bearer(request.header("authorization"));
        if (token == null || !tokens.containsKey(token))
            return error(401, "Invalid access token");
        if (tokens.get(token) < System.currentTimeMillis())
            return error(401, "The access token expired");
        Map<String, String> params = request.params();
        String[] path = request.path.replaceAll("/+$", "").split("/");
        boolean get = request.method.equals("GET"), post = request.method.equals("POST");
        if (path.length < 3 || !path[1].equals("v1"))
            return error(404, "Service not found");
        if (get && path.length == 3 && path[2].equals("me"))
            return json(200, profile());
        if (get && path.length == 3 && path[2].equals("search"))
            return search(params);
        if (path.length == 4 && path[2].equals("me") && path[3].equals("playlists"))
            return get ? page(playlistsSummary(), params, "https://api.spotify.com/v1/me/playlists")
                    : post ? createPlaylist(request) : error(405, "Method not allowed");
        if (path.length == 5 && path[2].equals("playlists") && path[4].equals("tracks")) {
            JsonObject playlist = playlist(path[3]);
            if (playlist == null)
                return error(404, "Not found.");
            if (get)
                return page(playlist.getAsJsonArray("items"), params, "https://api.spotify.com/v1/playlists/" + path[3] + "/tracks");
            if (post)
                return addTracks(playlist, params);
            if (request.method.equals("DELETE"))
                return removeTracks(playlist, request);
            return error(405, "Method not allowed");
        }
        return error(404, "Service not found");
    }

    private void load() throws Exception {
        if (user != null)
            return;
        catalogue = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(server.readData("spotify/tracks.json")).getAsJsonArray()) {
            JsonObject track = e.getAsJsonObject();
            track.addProperty("type", "track");
            track.addProperty("uri", "spotify:track:" + track.get("id").getAsString());
            track.addProperty("href", "https://api.spotify.com/v1/tracks/" + track.get("id").getAsString());
            catalogue.add(track);
        }
        user = JsonParser.parseString(server.readData("spotify/user.json")).getAsJsonObject();
        for (JsonElement e : user.remove("playlists").getAsJsonArray()) {
            JsonObject seed = e.getAsJsonObject();
            JsonObject playlist = newPlaylist(seed.get("name").getAsString(), seed.get("description").getAsString(),
                    seed.get("public").getAsBoolean());
            for (JsonElement uri : seed.getAsJsonArray("tracks"))
                playlist.getAsJsonArray("items").add(item(track(uri.getAsString())));
            playlists.add(playlist);
        }
    }

    // --- accounts: implicit grant ---

    private StubServer.Response accounts(StubServer.Request request) {
        if (!request.path.equals("/authorize"))
            return StubServer.Response.text(404, "Not found");
        Map<String, String> params = request.params();
        String clientId = params.get("client_id"), redirect = params.get("redirect_uri");
        // Unlike the real accounts service, which checks the client id against registered
        // applications and the redirect URI against those registered for that client, this stub
        // accepts any non-empty client id and any absolute URI that has a scheme and a host.
        if (clientId == null || clientId.isEmpty())
            return StubServer.Response.text(400, "INVALID_CLIENT: Invalid client");
        URI uri;
        try {
            uri = redirect == null ? null : URI.create(redirect);
        } catch (IllegalArgumentException e) {
            uri = null;
        }
        if (uri == null || uri.getScheme() == null || uri.getHost() == null)
            return StubServer.Response.text(400, "INVALID_CLIENT: Invalid redirect URI");
        String fragment;
        if (!"token".equals(params.get("response_type"))) {
            fragment = "error=unsupported_response_type";
        } else {
            String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000L);
            fragment = "access_token=" + token + "&token_type=Bearer&expires_in=" + TOKEN_SECONDS;
        }
        if (params.get("state") != null)
            fragment += "&state=" + URLEncoder.encode(params.get("state"), StandardCharsets.UTF_8);
        StubServer.Response response = new StubServer.Response(302, null, new byte[0]);
        response.headers.put("Location", redirect + "#" + fragment);
        return response;
    }

    private static String bearer(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer "))
            return null;
        return authorization.substring("Bearer ".length());
    }

    // --- API ---

    private JsonObject profile() {
        JsonObject profile = user.deepCopy();
        profile.addProperty("type", "user");
        profile.addProperty("uri", "spotify:user:" + user.get("id").getAsString());
        return profile;
    }

    /** Tracks whose title and artists hold every word of q (case-insensitive). */
    private StubServer.Response search(Map<String, String> params) {
        String q = params.get("q"), type = params.get("type");
        if (q == null || q.trim().isEmpty())
            return error(400, "No search query");
        if (type == null || !List.of(type.split(",")).contains("track"))
            return error(400, "Bad search type field");
        // Unlike the real API, which ranks results by its own relevance and reads field filters
        // such as artist:, this keeps a track only when every word is a substring of its title
        // plus artist names. A filter therefore becomes plain words: "artist:abba" turns into
        // "artist abba", which also requires "artist" in the text.
        String[] words = q.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}' ]", " ").trim().split("\\s+");
        JsonArray found = new JsonArray();
        for (JsonObject track : catalogue) {
            StringBuilder text = new StringBuilder(track.get("name").getAsString());
            for (JsonElement artist : track.getAsJsonArray("artists"))
                text.append(' ').append(artist.getAsJsonObject().get("name").getAsString());
            String haystack = text.toString().toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words)
                all &= haystack.contains(word);
            if (all)
                found.add(track);
        }
        StubServer.Response page = page(found, params, "https://api.spotify.com/v1/search");
        if (page.status != 200)
            return page;
        JsonObject out = new JsonObject();
        out.add("tracks", JsonParser.parseString(new String(page.body, StandardCharsets.UTF_8)));
        return json(200, out);
    }

    private StubServer.Response createPlaylist(StubServer.Request request) {
        JsonObject body;
        try {
            body = JsonParser.parseString(request.bodyText()).getAsJsonObject();
        } catch (RuntimeException e) {
            return error(400, "Error parsing JSON.");
        }
        if (!body.has("name") || body.get("name").getAsString().isEmpty())
            return error(400, "Missing required field: name");
        JsonObject playlist = newPlaylist(body.get("name").getAsString(),
                body.has("description") ? body.get("description").getAsString() : null,
                !body.has("public") || body.get("public").getAsBoolean());
        playlists.add(playlist);
        return json(201, summary(playlist));
    }

    private StubServer.Response addTracks(JsonObject playlist, Map<String, String> params) {
        List<String> uris = new ArrayList<>();
        // Unlike the real endpoint, the URIs are read only from the query or a urlencoded form
        // body, never from a JSON body. The position parameter is ignored, so tracks are always
        // appended at the end.
        if (params.get("uris") != null)
            uris.addAll(List.of(params.get("uris").split(",")));
        if (uris.isEmpty() || uris.size() > 100)
            return error(400, "Invalid number of tracks");
        List<JsonObject> tracks = new ArrayList<>();
        for (String uri : uris) {
            JsonObject track = track(uri);
            if (track == null)
                return error(400, "Invalid track uri: " + uri);
            tracks.add(track);
        }
        for (JsonObject track : tracks)
            playlist.getAsJsonArray("items").add(item(track));
        JsonObject out = new JsonObject();
        // The snapshot_id is a fresh random UUID that nothing later reads; removeTracks ignores
        // any snapshot_id in its body, whereas the real API uses it to name a playlist version.
        out.addProperty("snapshot_id", UUID.randomUUID().toString());
        return json(201, out);
    }

    /** Body {tracks: [{uri, positions?}]}: removes each uri (only at the given positions, when there are any). */
    private StubServer.Response removeTracks(JsonObject playlist, StubServer.Request request) {
        JsonArray tracks;
        try {
            tracks = JsonParser.parseString(request.bodyText()).getAsJsonObject().getAsJsonArray("tracks");
        } catch (RuntimeException e) {
            return error(400, "Error parsing JSON.");
        }
        if (tracks == null || tracks.size() == 0 || tracks.size() > 100)
            return error(400, "Invalid number of tracks");
        JsonArray items = playlist.getAsJsonArray("items");
        boolean[] gone = new boolean[items.size()];
        for (JsonElement e : tracks) {
            JsonObject track = e.getAsJsonObject();
            if (!track.has("uri"))
                return error(400, "Missing track uri");
            JsonArray positions = track.has("positions") ? track.getAsJsonArray("positions") : new JsonArray();
            for (int i = 0; i < items.size(); i++)
                if (items.get(i).getAsJsonObject().getAsJsonObject("track").get("uri").equals(track.get("uri"))
                        && (positions.size() == 0 || positions.contains(new JsonPrimitive(i))))
                    gone[i] = true;
        }
        for (int i = items.size() - 1; i >= 0; i--)
            if (gone[i])
                items.remove(i);
        JsonObject out = new JsonObject();
        out.addProperty("snapshot_id", UUID.randomUUID().toString());
        return json(200, out);
    }

    // --- data ---

    private JsonObject newPlaylist(String name, String description, boolean isPublic) {
        JsonObject playlist = new JsonObject();
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
        playlist.addProperty("id", id);
        playlist.addProperty("name", name);
        playlist.addProperty("description", description);
        playlist.addProperty("public", isPublic);
        playlist.addProperty("type", "playlist");
        playlist.addProperty("uri", "spotify:playlist:" + id);
        JsonObject owner = new JsonObject();
        owner.add("id", user.get("id"));
        owner.add("display_name", user.get("display_name"));
        playlist.add("owner", owner);
        playlist.add("items", new JsonArray());
        return playlist;
    }

    /** A playlist as the API shows it: its tracks as a link and a count. */
    private JsonObject summary(JsonObject playlist) {
        JsonObject out = playlist.deepCopy();
        JsonArray items = (JsonArray) out.remove("items");
        JsonObject tracks = new JsonObject();
        tracks.addProperty("href", "https://api.spotify.com/v1/playlists/" + out.get("id").getAsString() + "/tracks");
        tracks.addProperty("total", items.size());
        out.add("tracks", tracks);
        return out;
    }

    private JsonArray playlistsSummary() {
        JsonArray out = new JsonArray();
        for (JsonObject playlist : playlists)
            out.add(summary(playlist));
        return out;
    }

    private JsonObject playlist(String id) {
        for (JsonObject playlist : playlists)
            if (playlist.get("id").getAsString().equals(id))
                return playlist;
        return null;
    }

    private JsonObject track(String uri) {
        for (JsonObject track : catalogue)
            if (track.get("uri").getAsString().equals(uri))
                return track;
        return null;
    }

    private static JsonObject item(JsonObject track) {
        JsonObject item = new JsonObject();
        item.addProperty("added_at", Instant.now().toString());
        item.add("track", track);
        return item;
    }

    /** A paging object of all (limit 1-50, default 20; offset from 0). */
    private static StubServer.Response page(JsonArray all, Map<String, String> params, String href) {
        int limit, offset;
        try {
            limit = params.get("limit") == null ? 20 : Integer.parseInt(params.get("limit"));
            offset = params.get("offset") == null ? 0 : Integer.parseInt(params.get("offset"));
        } catch (NumberFormatException e) {
            return error(400, "Invalid limit or offset");
        }
        if (limit < 1 || limit > 50 || offset < 0)
            return error(400, "Invalid limit or offset");
        JsonArray items = new JsonArray();
        for (int i = offset; i < all.size() && i < offset + limit; i++)
            items.add(all.get(i));
        JsonObject out = new JsonObject();
        out.addProperty("href", href + "?offset=" + offset + "&limit=" + limit);
        out.add("items", items);
        out.addProperty("limit", limit);
        out.addProperty("offset", offset);
        out.addProperty("total", all.size());
        if (offset + limit < all.size())
            out.addProperty("next", href + "?offset=" + (offset + limit) + "&limit=" + limit);
        else
            out.add("next", null);
        return json(200, out);
    }

    private static StubServer.Response json(int status, JsonObject body) {
        return StubServer.Response.json(status, body.toString());
    }

    private static StubServer.Response error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("status", status);
        error.addProperty("message", message);
        JsonObject out = new JsonObject();
        out.add("error", error);
        return json(status, out);
    }
}
