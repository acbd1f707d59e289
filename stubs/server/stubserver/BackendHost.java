/*
 * Stand-in for the app's backend API host (http://api2.radio-backend.example/22SDK/Api/, see the app's
 * http/new_request/ApiUtils and RequestRetrofit). Answers from stubs/data/backend/ (bundles.json,
 * categories.json, radios.json): bundles; a bundle's categories; its sponsored radios; its radios page by page;
 * its radios of one category page by page; its visual-radio (TV) channels; a name search. Each radio in the data
 * carries the bundle tokens and category ids it belongs to, which are used for filtering and left out of the
 * answers. Also draws the PNG images that the data's image URLs point at (/22SDK/images/...).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

class BackendHost implements StubServer.Host {

    static final String HOST = "api2.radio-backend.example";
    /** Radios per page of the paged requests. */
    static final int PAGE_SIZE = 20;

    private static final String API = "/22SDK/Api/";
    private static final Pattern CATEGORIES = Pattern.compile("api_fm_world/dev/v0\\.1/apps/mobile/([^/]+)/categories");
    private static final Pattern SPONSORED = Pattern.compile("api_fm_world/dev/v0\\.1/apps/mobile/([^/]+)/sponsored");
    private static final Pattern APP_PAGE = Pattern.compile("api_fm_world/(?:dev/)?v0\\.1/apps/mobile/([^/]+)/page/(-?\\d+)");
    private static final Pattern CATEGORY_PAGE = Pattern.compile(
            "api_fm_world/dev/v0\\.1/radios/([^/]+)/categories/filter/([^/]+)/page/(-?\\d+)");
    private static final Pattern TVS = Pattern.compile("api_fm_world/dev/v0\\.1/tvs/([^/]+)");
    private static final Pattern QUERY = Pattern.compile("api_fm_world/v0\\.1/apps/mobile/([^/]+)/query/(.+)");

    private final StubServer server;

    BackendHost(StubServer server) {
        this.server = server;
    }

    @Override
    public StubServer.Response handle(StubServer.Request request) throws Exception {
        String path = request.path.replaceAll("/{2,}", "/");
        if (path.startsWith("/22SDK/images/") && path.endsWith(".png"))
            return image(path);
        if (!"GET".equals(request.method))
            return error(405, "Method not allowed");
        if (!path.startsWith(API))
            return error(404, "Not found");
        String route = path.substring(API.length());
        Matcher m;

        if (route.equals("api_fm_world/dev/v0.1/apps/mobile/bundles")) {
            JsonObject results = new JsonObject();
            results.add("bundles", data("bundles.json"));
            return ok(results);
        }
        if ((m = CATEGORIES.matcher(route)).matches()) {
            String token = decode(m.group(1));
            if (!knownBundle(token))
                return error(404, "Bundle not found");
            JsonArray categories = new JsonArray();
            for (JsonElement e : data("categories.json")) {
                JsonObject category = e.getAsJsonObject().deepCopy();
                if (contains(category.getAsJsonArray("bundles"), token)) {
                    category.remove("bundles");
                    categories.add(category);
                }
            }
            JsonObject results = new JsonObject();
            results.add("categories", categories);
            return ok(results);
        }
        if ((m = SPONSORED.matcher(route)).matches()) {
            String token = decode(m.group(1));
            if (!knownBundle(token))
                return error(404, "Bundle not found");
            JsonArray radios = new JsonArray();
            for (JsonObject radio : radiosOf(token, false))
                if (radio.get("sponsored").getAsBoolean())
                    radios.add(clean(radio));
            return ok(app(radios, null));
        }
        if ((m = APP_PAGE.matcher(route)).matches()) {
            String token = decode(m.group(1));
            if (!knownBundle(token))
                return error(404, "Bundle not found");
            JsonArray all = new JsonArray();
            for (JsonObject radio : radiosOf(token, false))
                all.add(radio);
            int page = Integer.parseInt(m.group(2));
            return ok(app(page(all, page), hasMore(all, page)));
        }
        if ((m = CATEGORY_PAGE.matcher(route)).matches()) {
            String token = decode(m.group(1));
            String category = decode(m.group(2));
            if (!knownBundle(token))
                return error(404, "Bundle not found");
            JsonArray all = new JsonArray();
            for (JsonObject radio : radiosOf(token, category.equals("RV")))
                if (contains(radio.getAsJsonArray("categories"), category))
                    all.add(radio);
            int page = Integer.parseInt(m.group(3));
            JsonObject results = new JsonObject();
            results.add("radios", page(all, page));
            results.addProperty("canLoadMore", hasMore(all, page));
            return ok(results);
        }
        if ((m = TVS.matcher(route)).matches()) {
            String token = decode(m.group(1));
            if (!knownBundle(token))
                return error(404, "Bundle not found");
            JsonArray radios = new JsonArray();
            for (JsonObject radio : radiosOf(token, true))
                radios.add(clean(radio));
            return ok(app(radios, null));
        }
        if ((m = QUERY.matcher(route)).matches()) {
            String token = decode(m.group(1));
            if (!knownBundle(token))
                return error(404, "Bundle not found");
            String query = decode(m.group(2)).trim().toLowerCase(Locale.ROOT);
            JsonArray radios = new JsonArray();
            for (JsonObject radio : radiosOf(token, false)) {
                if (query.isEmpty() || !radio.get("name").getAsString().toLowerCase(Locale.ROOT).contains(query))
                    continue;
                JsonObject found = new JsonObject();
                found.add("id", radio.get("id"));
                found.add("name", radio.get("name"));
                found.add("image_url", radio.get("image_url"));
                found.add("stream", radio.getAsJsonArray("streams").get(0).getAsJsonObject().get("url"));
                radios.add(found);
            }
            JsonObject results = new JsonObject();
            results.add("radios", radios);
            return ok(results);
        }
        return error(404, "Not found");
    }

    /** The bundle's radios, or its TV channels. */
    private Iterable<JsonObject> radiosOf(String token, boolean tv) throws Exception {
        java.util.List<JsonObject> list = new java.util.ArrayList<>();
        for (JsonElement e : data("radios.json")) {
            JsonObject radio = e.getAsJsonObject();
            if (contains(radio.getAsJsonArray("bundles"), token) && radio.get("tv").getAsBoolean() == tv)
                list.add(radio);
        }
        return list;
    }

    private static JsonArray page(JsonArray all, int page) {
        JsonArray radios = new JsonArray();
        for (int i = Math.max(0, page) * PAGE_SIZE; page >= 0 && i < all.size() && i < (page + 1) * PAGE_SIZE; i++)
            radios.add(clean(all.get(i).getAsJsonObject()));
        return radios;
    }

    private static boolean hasMore(JsonArray all, int page) {
        return page >= 0 && (page + 1) * PAGE_SIZE < all.size();
    }

    /** A radio as the app reads it: without the stub's own bundle, category, sponsored and tv keys. */
    private static JsonObject clean(JsonObject radio) {
        JsonObject copy = radio.deepCopy();
        copy.remove("bundles");
        copy.remove("categories");
        copy.remove("sponsored");
        copy.remove("tv");
        return copy;
    }

    private static JsonObject app(JsonArray radios, Boolean canLoadMore) {
        JsonObject app = new JsonObject();
        app.add("radios", radios);
        if (canLoadMore != null)
            app.addProperty("canLoadMore", canLoadMore);
        JsonObject results = new JsonObject();
        results.add("app", app);
        return results;
    }

    private boolean knownBundle(String token) throws Exception {
        for (JsonElement e : data("bundles.json"))
            if (e.getAsJsonObject().get("token").getAsString().equals(token))
                return true;
        return false;
    }

    private static boolean contains(JsonArray array, String value) {
        if (array == null)
            return false;
        for (JsonElement e : array)
            if (e.getAsString().equals(value))
                return true;
        return false;
    }

    private JsonArray data(String file) throws Exception {
        return JsonParser.parseString(server.readData("backend/" + file)).getAsJsonArray();
    }

    private static String decode(String part) {
        return URLDecoder.decode(part.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static StubServer.Response ok(JsonObject results) {
        JsonObject body = new JsonObject();
        body.add("results", results);
        return StubServer.Response.json(200, new Gson().toJson(body));
    }

    private static StubServer.Response error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return StubServer.Response.json(status, new Gson().toJson(body));
    }

    /** A square image whose colour comes from its path, so each radio keeps its own. */
    static StubServer.Response image(String path) throws Exception {
        int hash = path.hashCode();
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((hash & 0xff) / 255f, 0.6f, 0.85f)));
        g.fillRect(0, 0, 96, 96);
        g.setColor(Color.WHITE);
        g.fillOval(28, 28, 40, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new StubServer.Response(200, "image/png", out.toByteArray());
    }
}
