/*
 * Stand-in for the app's backend API host (http://api2.radio-backend.example/22SDK/Api/, see the app's
 * http/new_request/ApiUtils and RequestRetrofit). Answers from stubs/data/backend/ (bundles.json,
 * categories.json, radios.json): bundles; a bundle's categories; its sponsored radios; its radios page by page;
 * its radios of one category page by page; its visual-radio (TV) channels; a name search; a radio's frequency
 * nearest to a position (geo/radio/<id>/geolocate, transmitters in geolocate.json). Each radio in the data
 * carries the bundle tokens and category ids it belongs to, which are used for filtering and left out of the
 * answers. Also regions, provinces and frequencies, radios near a position, news (geo.json, frequencies.json,
 * news.json) and the frequency report form (stored in memory). Also draws the PNG images that the data's image
 * URLs point at (/22SDK/images/...).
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
    private static final Pattern GEOLOCATE = Pattern.compile("api_fm_world/dev/v0\\.1/geo/radio/(\\d+)/geolocate");
    /** Farthest transmitter (km) whose frequency the geolocate request reports. */
    static final double GEOLOCATE_RANGE_KM = 150;

    private static final Pattern PROVINCES = Pattern.compile("DEV/api_fm_world/v0\\.1/geo/countries/IT/regions/(\\d+)/provinces");
    private static final Pattern CITY_FREQUENCIES = Pattern.compile("DEV/api_fm_world/v0\\.1/frequencies/cities/(\\d+)");
    private static final Pattern RADIO_FREQUENCIES = Pattern.compile("DEV/api_fm_world/v0\\.1/frequencies/radio/(\\d+)");
    private static final Pattern RADIOS_NEAR = Pattern.compile("(?:api_fm_world/dev|DEV/api_fm_world)/v0\\.1/geo/radios_near");
    private static final Pattern NEWS_ITEMS = Pattern.compile("api_fm_world/dev/v0\\.1/news/items/(\\d+)");
    /** Radius of the nearby radios, in km. */
    static final double NEAR_KM = 150;

    private final StubServer server;
    /** The reports posted to form_report.php, in order. */
    final java.util.List<JsonObject> reports = new java.util.concurrent.CopyOnWriteArrayList<>();

    BackendHost(StubServer server) {
        this.server = server;
    }

    @Override
    public StubServer.Response handle(StubServer.Request request) throws Exception {
        String path = request.path.replaceAll("/{2,}", "/");
        if (path.startsWith("/22SDK/images/") && path.endsWith(".png"))
            return image(path);
        if ("POST".equals(request.method) && path.equals(API + "api_fm_world/v0.1/form_report.php"))
            return report(request);
        if (!"GET".equals(request.method))
            return error(405, "Method not allowed");
        if (!path.startsWith(API))
            return error(404, "Not found");
        String route = path.substring(API.length());
        Matcher m;
        StubServer.Response geoOrNews = geoOrNews(route, request);
        if (geoOrNews != null)
            return geoOrNews;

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
        if ((m = GEOLOCATE.matcher(route)).matches())
            return geolocate(Integer.parseInt(m.group(1)), request.params());
        return error(404, "Not found");
    }

    /**
     * The radio's frequencies in the transmitter city nearest to latitude/longitude (stubs/data/backend/
     * geolocate.json), within GEOLOCATE_RANGE_KM: {location: {city_name, locality_name}, frequencies: [...]};
     * farther away, an empty location and no frequencies.
     */
    private StubServer.Response geolocate(int radioId, java.util.Map<String, String> params) throws Exception {
        double lat, lon;
        try {
            lat = Double.parseDouble(params.get("latitude"));
            lon = Double.parseDouble(params.get("longitude"));
        } catch (RuntimeException e) {
            return error(400, "latitude and longitude required");
        }
        String city = "";
        double nearest = GEOLOCATE_RANGE_KM;
        JsonArray transmitters = data("geolocate.json");
        for (JsonElement e : transmitters) {
            JsonObject t = e.getAsJsonObject();
            double km = km(lat, lon, t.get("latitude").getAsDouble(), t.get("longitude").getAsDouble());
            if (t.get("radio_id").getAsInt() == radioId && km <= nearest) {
                nearest = km;
                city = t.get("city_name").getAsString();
            }
        }
        JsonArray frequencies = new JsonArray();
        for (JsonElement e : transmitters) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("radio_id").getAsInt() == radioId && t.get("city_name").getAsString().equals(city)) {
                JsonObject frequency = new JsonObject();
                frequency.add("frequency", t.get("frequency"));
                frequency.add("radio_id", t.get("radio_id"));
                frequencies.add(frequency);
            }
        }
        JsonObject location = new JsonObject();
        location.addProperty("city_name", city);
        location.addProperty("locality_name", city);
        JsonObject results = new JsonObject();
        results.add("location", location);
        results.add("frequencies", frequencies);
        return ok(results);
    }

    /**
     * Regions, a region's provinces, a province's frequencies, a radio's frequencies, the radios near a position
     * (nearest first, then by id; within NEAR_KM of a province where they broadcast) from geo.json and frequencies.json, and
     * the latest news (newest first) from news.json; null for another route.
     */
    private StubServer.Response geoOrNews(String route, StubServer.Request request) throws Exception {
        Matcher m;
        JsonObject results = new JsonObject();
        if (route.equals("DEV/api_fm_world/v0.1/geo/countries/IT/regions")) {
            JsonArray regions = new JsonArray();
            for (JsonElement e : data("geo.json"))
                regions.add(idName(e.getAsJsonObject()));
            results.add("regions", regions);
        } else if ((m = PROVINCES.matcher(route)).matches()) {
            JsonObject region = null;
            for (JsonElement e : data("geo.json"))
                if (e.getAsJsonObject().get("id").getAsString().equals(m.group(1)))
                    region = e.getAsJsonObject();
            if (region == null)
                return error(404, "Region not found");
            JsonArray provinces = new JsonArray();
            for (JsonElement e : region.getAsJsonArray("provinces"))
                provinces.add(idName(e.getAsJsonObject()));
            results.add("provinces", provinces);
        } else if ((m = CITY_FREQUENCIES.matcher(route)).matches()) {
            if (province(Integer.parseInt(m.group(1))) == null)
                return error(404, "City not found");
            JsonArray frequencies = new JsonArray();
            for (JsonElement e : data("frequencies.json")) {
                JsonObject f = e.getAsJsonObject(), radio = radio(f.get("radio_id").getAsInt());
                if (f.get("province").getAsString().equals(m.group(1)) && radio != null) {
                    JsonObject out = new JsonObject();
                    out.add("frequency", f.get("frequency"));
                    out.add("radio_id", radio.get("id"));
                    out.add("radio_name", radio.get("name"));
                    out.add("image_url", radio.get("image_url"));
                    out.add("stream", radio.getAsJsonArray("streams").get(0).getAsJsonObject().get("url"));
                    frequencies.add(out);
                }
            }
            results.add("frequencies", frequencies);
        } else if ((m = RADIO_FREQUENCIES.matcher(route)).matches()) {
            JsonArray frequencies = new JsonArray();
            for (JsonElement e : data("frequencies.json")) {
                JsonObject f = e.getAsJsonObject();
                if (f.get("radio_id").getAsString().equals(m.group(1))) {
                    JsonObject out = new JsonObject();
                    out.add("frequency", f.get("frequency"));
                    out.add("city_name", province(f.get("province").getAsInt()).get("name"));
                    frequencies.add(out);
                }
            }
            results.add("frequencies", frequencies);
        } else if (RADIOS_NEAR.matcher(route).matches()) {
            java.util.Map<String, String> params = request.params();
            double lat, lng;
            try {
                lat = Double.parseDouble(params.get("latitude"));
                lng = Double.parseDouble(params.get("longitude"));
            } catch (RuntimeException e) {
                return error(400, "latitude and longitude required");
            }
            java.util.Map<Integer, Double> nearest = new java.util.HashMap<>();
            java.util.Map<Integer, JsonArray> frequencies = new java.util.HashMap<>();
            for (JsonElement e : data("frequencies.json")) {
                JsonObject f = e.getAsJsonObject(), province = province(f.get("province").getAsInt());
                double km = km(lat, lng, province.get("latitude").getAsDouble(), province.get("longitude").getAsDouble());
                int id = f.get("radio_id").getAsInt();
                if (km > NEAR_KM || radio(id) == null)
                    continue;
                frequencies.computeIfAbsent(id, k -> new JsonArray()).add(f.get("frequency"));
                nearest.merge(id, km, Math::min);
            }
            java.util.List<Integer> ids = new java.util.ArrayList<>(nearest.keySet());
            ids.sort(java.util.Comparator.comparing((Integer id) -> nearest.get(id)).thenComparing(id -> id));
            JsonArray radios = new JsonArray();
            for (int id : ids) {
                JsonObject radio = radio(id), out = new JsonObject();
                out.add("radio_id", radio.get("id"));
                out.add("radio_name", radio.get("name"));
                out.add("frequency", frequencies.get(id));
                out.add("image_url", radio.get("image_url"));
                out.add("stream", radio.getAsJsonArray("streams").get(0).getAsJsonObject().get("url"));
                radios.add(out);
            }
            results.add("radios", radios);
        } else if ((m = NEWS_ITEMS.matcher(route)).matches()) {
            java.util.List<JsonObject> news = new java.util.ArrayList<>();
            for (JsonElement e : data("news.json"))
                news.add(e.getAsJsonObject());
            news.sort(java.util.Comparator.comparing((JsonObject n) -> n.get("date").getAsString()).reversed());
            JsonArray items = new JsonArray();
            for (int i = 0; i < news.size() && i < Integer.parseInt(m.group(1)); i++)
                items.add(news.get(i));
            results.add("news", items);
        } else {
            return null;
        }
        return ok(results);
    }

    /** A frequency report: name, email, telephone, iva, description; email and description are required. */
    private StubServer.Response report(StubServer.Request request) {
        JsonObject form;
        try {
            form = JsonParser.parseString(request.bodyText()).getAsJsonObject();
        } catch (RuntimeException e) {
            return error(400, "Invalid JSON");
        }
        for (String key : new String[]{"email", "description"})
            if (!form.has(key) || form.get(key).isJsonNull() || form.get(key).getAsString().trim().isEmpty())
                return error(422, key + " required");
        reports.add(form);
        JsonObject results = new JsonObject();
        results.addProperty("id", reports.size());
        return ok(results);
    }

    private static JsonObject idName(JsonObject o) {
        JsonObject out = new JsonObject();
        out.add("id", o.get("id"));
        out.add("name", o.get("name"));
        return out;
    }

    private JsonObject province(int id) throws Exception {
        for (JsonElement r : data("geo.json"))
            for (JsonElement p : r.getAsJsonObject().getAsJsonArray("provinces"))
                if (p.getAsJsonObject().get("id").getAsInt() == id)
                    return p.getAsJsonObject();
        return null;
    }

    private JsonObject radio(int id) throws Exception {
        for (JsonElement e : data("radios.json"))
            if (e.getAsJsonObject().get("id").getAsInt() == id && !e.getAsJsonObject().get("tv").getAsBoolean())
                return e.getAsJsonObject();
        return null;
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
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
