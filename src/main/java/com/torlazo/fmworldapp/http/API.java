/*
 * Holds static helpers and shared state for the whole app. Backend, cover, weather and
 * music-search calls report through a CallbackApi. Favourites, the cached app and the radio page
 * lists live in static fields and PreferencesManager. Radio lookup, cover updates and
 * previous/next navigation scan these lists together with DataManager's, matching radios by id. A
 * static initializer subscribes to DataManager metadata on first use of the class, and the weather
 * call posts its own results to the main thread.
 */
package com.torlazo.fmworldapp.http;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.torlazo.fmworldapp.BuildConfig;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.http.new_request.ApiUtils;
import com.torlazo.fmworldapp.http.new_request.RequestRetrofit;
import com.torlazo.fmworldapp.http.spotify_request.ApiUtilsSpotify;
import com.torlazo.fmworldapp.http.spotify_request.spotify_object.SpotifyTrackObject;
import com.torlazo.fmworldapp.interfaces.MetadataListener;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.manager.SpotifyManager;
import com.torlazo.fmworldapp.objects.api.App;
import com.torlazo.fmworldapp.objects.api.AppObject;
import com.torlazo.fmworldapp.objects.api.CoverObject;
import com.torlazo.fmworldapp.objects.api.Frequency;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.pages.PageRadio;
import com.torlazo.fmworldapp.player_core.utils.RadioInAppState;
import com.torlazo.fmworldapp.service.CoverService;
import com.torlazo.fmworldapp.ui.MainActivity;
import com.torlazo.fmworldapp.ui.MainApplication;
import com.torlazo.fmworldapp.utils.FirebaseManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Static facade of the app over the backend (RequestRetrofit), DataManager and the app data kept in memory and in
 * PreferencesManager: favourites, the special and normal radio arrays of the radio page, the cached app, covers,
 * the last stream metadata, frequencies, weather and the banner.
 */
public class API {

    /**
     * Key under which the favourites are stored as a Gson JSON array of Radio. They are read back
     * and parsed again on every query.
     */
    private static final String FAVORITE_RADIOS = "FAVORITE_RADIOS";
    private static final String COVER_URL = "http://cover.radio-services.example:3258/onair";
    private static final String WEATHER_URL = "https://api.openweathermap.org/data/2.5/weather";

    /**
     * Set only by a successful getRadioInPageBundle. Until then getAppData falls back to
     * cachedApp.
     */
    private static App appData;
    /**
     * The raw text and its parsed form are kept in step by setCachedAppData. cachedApp is null
     * when the text is null or cannot be parsed.
     */
    private static String cachedAppData;
    private static App cachedApp;

    /**
     * These start empty so the scans in getRadio, setRadiosCover and the navigation code work
     * before any setter runs. The setters then replace them by reference.
     */
    private static ArrayList<Radio> normalRadios = new ArrayList<>();
    private static ArrayList<Radio> specialRadios = new ArrayList<>();

    private static PageRadio radioFragment;
    /**
     * Set by the radio page and only read back through isRadioFragmentActive.
     */
    private static boolean radioFragmentActive = false;

    /**
     * Latest metadata pushed by DataManager, or null until the first update arrives after class
     * initialization.
     */
    private static String lastMetadataFull;

    static {
        // The static block runs once, when any member of API is first touched. Metadata sent
        // before that is never seen here.
        DataManager.getInstance().registerMetadataUpdate(new MetadataListener() {
            @Override
            public void onMetadataUpdated(String metadata) {
                lastMetadataFull = metadata;
            }
        });
    }

    //region --- app data ---

    public static String getAppToken() {
        // Prefers the current bundle's token, then the first bundle in the list, then null. For
        // example, with no current bundle and bundles [A, B], A's token is returned.
        if (DataManager.getInstance().getCurrentBundle() != null)
            return DataManager.getInstance().getCurrentBundle().getToken();
        if (!DataManager.getInstance().getBundles().isEmpty())
            return DataManager.getInstance().getBundles().get(0).getToken();
        return null;
    }

    /** Loads one page of the bundle's radios: onApp with the app, then onRadios with its radios. */
    public static void getRadioInPageBundle(RequestRetrofit request, String bundleToken, int page, final CallbackApi callback) {
        // A null request falls back to the default client, so callers may pass a prepared client
        // or none.
        if (request == null)
            request = ApiUtils.getRetrofitClient();
        request.getRadioInPageBundle(bundleToken, page).enqueue(new Callback<AppObject>() {
            @Override
            public void onResponse(Call<AppObject> call, Response<AppObject> response) {
                // A missing level anywhere in body, results or app counts as failure. This means a
                // 200 reply with no app also ends in onError, with code 200.
                if (response.isSuccessful() && response.body() != null && response.body().getResults() != null
                        && response.body().getResults().getApp() != null) {
                    App app = response.body().getResults().getApp();
                    // A missing radios list becomes an empty one, so onRadios never receives null.
                    if (app.getRadios() == null)
                        app.setRadios(new ArrayList<Radio>());
                    // Each loaded page replaces appData rather than adding to it. It is set before
                    // the callbacks so that a getAppData call inside them sees this page.
                    appData = app;
                    // onApp is always delivered before onRadios for the same reply.
                    callback.onApp(app);
                    callback.onRadios(app.getRadios());
                } else {
                    callback.onError(new Result(response.code(), response.message(), null));
                }
            }

            @Override
            public void onFailure(Call<AppObject> call, Throwable t) {
                // Code 0 marks a failure with no HTTP response. String.valueOf turns a null
                // message into the text "null".
                callback.onError(new Result(0, String.valueOf(t.getMessage()), null));
            }
        });
    }

    /** The app last loaded, else the cached one. */
    public static App getAppData() {
        return appData != null ? appData : getCachedApp();
    }

    public static String getCachedAppData() {
        return cachedAppData;
    }

    /** Keeps the app data (JSON text of an App) in memory and in PreferencesManager under "app_data". */
    public static void setCachedAppData(String data) {
        // cachedApp is cleared first, so a null or unparsable input never leaves an older parsed
        // app behind.
        cachedAppData = data;
        cachedApp = null;
        // Null clears only the in-memory copies. The method returns before putString, so the
        // stored preference is left as it was.
        if (data == null)
            return;
        try {
            cachedApp = new Gson().fromJson(data, App.class);
        } catch (RuntimeException e) {
            cachedApp = null;
        }
        PreferencesManager.putString(MainApplication.PREF_APP_DATA, data);
    }

    public static App getCachedApp() {
        return cachedApp;
    }

    //endregion

    //region --- favourites ---

    public static ArrayList<Radio> getRadiosFavorite() {
        // Each call deserializes a new list. Edits to the returned list are not saved unless
        // passed through setFavorite.
        String json = PreferencesManager.getString(FAVORITE_RADIOS, null);
        if (json == null)
            return new ArrayList<>();
        ArrayList<Radio> list = new Gson().fromJson(json, new TypeToken<ArrayList<Radio>>() {}.getType());
        // Gson can yield null (for instance for the text null), so an empty list is returned
        // instead.
        return list != null ? list : new ArrayList<Radio>();
    }

    public static boolean isFavorite(Radio radio) {
        // A radio with a null id is never a favourite.
        return radio != null && radio.getId() != null && isFavoriteByID(radio.getId());
    }

    public static boolean isFavoriteByID(int id) {
        // Each call re-reads and re-parses the stored favourites, then scans them linearly.
        for (Radio favorite : getRadiosFavorite())
            if (favorite.getId() != null && favorite.getId() == id)
                return true;
        return false;
    }

    /** Adds or removes the radio from the favourites, stores them and tells the open screens. */
    public static void setFavorite(Radio radio, boolean isFavorite, Context context) {
        ArrayList<Radio> favorites = getRadiosFavorite();
        // The loop walks backwards so that remove(i) does not shift entries not yet visited. Every
        // copy with the same id is removed. For example, ids [3, 7, 3] with radio 3 leave [7].
        for (int i = favorites.size() - 1; i >= 0; i--)
            if (favorites.get(i).getId() != null && favorites.get(i).getId().equals(radio.getId()))
                favorites.remove(i);
        // Adding always appends, so marking a radio again moves it to the end of the favourites
        // order.
        if (isFavorite)
            favorites.add(radio);
        PreferencesManager.putString(FAVORITE_RADIOS, new Gson().toJson(favorites));

        // Open screens are told only when an activity instance is returned. Otherwise the change
        // is just stored.
        MainActivity main = MainActivity.getInstance(false);
        if (main != null)
            main.onFavoriteChanged(radio, isFavorite);
    }

    /** A poll cell is VOTING, a radio of the sponsored list or with a sponsored stream SPONSORED, then FAVORITE. */
    public static RadioInAppState isSpecial(Radio radio) {
        // The order of the checks sets the precedence: poll beats sponsored, which beats
        // favourite. For example, a favourite radio whose first stream is sponsored gets
        // SPONSORED.
        if (radio.getPollUrl() != null)
            return RadioInAppState.VOTING;
        // Only the first stream decides the stream-level sponsorship.
        if (radio.getStreams() != null && !radio.getStreams().isEmpty() && radio.getStreams().get(0).isSponsored())
            return RadioInAppState.SPONSORED;
        for (Radio sponsored : DataManager.getInstance().getSponsoredRadios())
            if (sponsored.getId() != null && sponsored.getId().equals(radio.getId()))
                return RadioInAppState.SPONSORED;
        if (isFavorite(radio))
            return RadioInAppState.FAVORITE;
        return RadioInAppState.NORMAL;
    }

    //endregion

    //region --- radio page arrays and navigation ---

    public static void setRadioFragment(PageRadio fragment) {
        radioFragment = fragment;
    }

    public static void setRadioFragmentActive(boolean active) {
        radioFragmentActive = active;
    }

    public static boolean isRadioFragmentActive() {
        return radioFragmentActive;
    }

    public static void setNormalRadiosArray(ArrayList<Radio> radios) {
        normalRadios = radios;
    }

    public static void setSpecialRadiosArray(ArrayList<Radio> radios) {
        specialRadios = radios;
    }

    public static ArrayList<Radio> getSpecialRadiosArray() {
        return specialRadios;
    }

    /** Fills list with the radios of the current category (NORMAL) or of the special strip (SPECIAL). */
    public static void getNewArrayOfCurrentCategory(ArrayList<Radio> list, RadioInAppState state) {
        // The caller's list is cleared and refilled. Any state other than SPECIAL, such as
        // FAVORITE, takes the category path. That path uses DataManager's current array when it is
        // non-empty and normalRadios otherwise.
        list.clear();
        if (state == RadioInAppState.SPECIAL)
            list.addAll(specialRadios);
        else if (!DataManager.getInstance().getCurrentArrayRadios().isEmpty())
            list.addAll(DataManager.getInstance().getCurrentArrayRadios());
        else
            list.addAll(normalRadios);
    }

    /** The radio with this id among the arrays the app holds. */
    public static Radio getRadio(int id) {
        // The order of the lists is the search priority, and the first id match wins. If an id
        // exists in several lists, the object from the earliest list is returned. Favourites are
        // freshly deserialized objects, so a radio found only there is a separate copy.
        List<List<Radio>> lists = new ArrayList<>();
        lists.add(DataManager.getInstance().getCurrentArrayRadios());
        lists.add(normalRadios);
        lists.add(specialRadios);
        lists.add(DataManager.getInstance().getSponsoredRadios());
        lists.add(DataManager.getInstance().getRadios());
        if (getAppData() != null && getAppData().getRadios() != null)
            lists.add(getAppData().getRadios());
        lists.add(getRadiosFavorite());
        lists.add(DataManager.getInstance().getRecentRadios());
        // The Integer id is unboxed for the comparison only after the null check.
        for (List<Radio> radios : lists)
            for (Radio radio : radios)
                if (radio.getId() != null && radio.getId() == id)
                    return radio;
        return null;
    }

    /** The radios the players step through: the current category's, as getNewArrayOfCurrentCategory gives them. */
    private static ArrayList<Radio> playerRadios() {
        // The list is rebuilt on every call, so navigation always follows the current category as
        // it is now.
        ArrayList<Radio> radios = new ArrayList<>();
        getNewArrayOfCurrentCategory(radios, RadioInAppState.NORMAL);
        return radios;
    }

    /**
     * Matches the current radio by id within the player list. It returns -1 when there is no
     * current radio or it is not in that list.
     */
    private static int currentIndex() {
        Radio current = DataManager.getInstance().getCurrentRadio();
        if (current == null)
            return -1;
        ArrayList<Radio> radios = playerRadios();
        for (int i = 0; i < radios.size(); i++)
            if (radios.get(i).getId() != null && radios.get(i).getId().equals(current.getId()))
                return i;
        return -1;
    }

    public static boolean hasNextRadio() {
        int index = currentIndex();
        // With 5 radios, index 3 has a next radio and index 4 does not. An index of -1 also gives
        // false.
        return index >= 0 && index < playerRadios().size() - 1;
    }

    public static boolean hasPreviousRadio() {
        return currentIndex() > 0;
    }

    /** The radio offset places after (before, when negative) the current one. */
    public static Radio getRadioNextTo(int offset) {
        // For example, with the current radio at index 2, an offset of -1 gives the radio at index
        // 1. hasNextRadio and hasPreviousRadio bound the offsets +1 and -1.
        return playerRadios().get(currentIndex() + offset);
    }

    //endregion

    //region --- covers ---

    public static void startCoverService(Context context) {
        context.startService(new Intent(context, CoverService.class));
    }

    public static void stopCoverService(Context context) {
        context.stopService(new Intent(context, CoverService.class));
    }

    /** Puts each on-air cover on the radio with its id (fmw_id) and returns those radios. */
    public static ArrayList<Radio> setRadiosCover(ArrayList<CoverObject> covers) {
        ArrayList<Radio> withCover = new ArrayList<>();
        // The same id can be held by different objects in several lists, so every matching object
        // gets the cover. The current radio is added as its own list because it may be in none of
        // the others.
        List<List<Radio>> lists = new ArrayList<>();
        lists.add(normalRadios);
        lists.add(specialRadios);
        lists.add(DataManager.getInstance().getCurrentArrayRadios());
        lists.add(DataManager.getInstance().getSponsoredRadios());
        if (getAppData() != null && getAppData().getRadios() != null)
            lists.add(getAppData().getRadios());
        if (DataManager.getInstance().getCurrentRadio() != null) {
            ArrayList<Radio> current = new ArrayList<>();
            current.add(DataManager.getInstance().getCurrentRadio());
            lists.add(current);
        }
        for (CoverObject cover : covers) {
            Radio first = null;
            for (List<Radio> radios : lists)
                for (Radio radio : radios)
                    if (radio.getId() != null && radio.getId() == cover.getFmw_id()) {
                        radio.setCover(cover);
                        // Only the first matching object per cover goes into the result, so
                        // changed radios are not counted twice across lists.
                        if (first == null)
                            first = radio;
                    }
            if (first != null)
                withCover.add(first);
        }
        return withCover;
    }

    /** Loads the on-air covers onto the app's radios, then onSuccess. */
    public static void getCover(final CallbackApi callback) {
        // On success the covers are applied and then onSuccess is called. The list returned by
        // setRadiosCover is not used here.
        ApiUtils.getRetrofitClient().getCover(COVER_URL).enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response) {
                // A successful reply without an onair entry is reported through onError with its
                // 2xx code.
                if (response.isSuccessful() && response.body() != null && response.body().get("onair") != null) {
                    Gson gson = new Gson();
                    // The body arrives as a generic map, so the onair value is serialized back to
                    // JSON and parsed again into typed CoverObjects.
                    ArrayList<CoverObject> covers = gson.fromJson(gson.toJson(response.body().get("onair")),
                            new TypeToken<ArrayList<CoverObject>>() {}.getType());
                    setRadiosCover(covers);
                    callback.onSuccess();
                } else {
                    callback.onError(new Result(response.code(), response.message(), null));
                }
            }

            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                callback.onError(new Result(0, String.valueOf(t.getMessage()), null));
            }
        });
    }

    /** Cover of the track on air on the current radio, if the cover service gave one. */
    public static String getLastCoverUrl() {
        Radio current = DataManager.getInstance().getCurrentRadio();
        // Returns null when there is no current radio or the cover has no now part.
        if (current == null || current.getCover() == null || current.getCover().getNow() == null)
            return null;
        // A track cover is preferred over the program cover. When now has both, the track's cover
        // is returned even if it is null.
        if (current.getCover().getNow().getTrack() != null)
            return current.getCover().getNow().getTrack().getCover();
        if (current.getCover().getNow().getProgram() != null)
            return current.getCover().getNow().getProgram().getCover();
        return null;
    }

    //endregion

    //region --- metadata ---

    public static String getLastMetadataFull() {
        // Updated by the listener registered in the static block.
        return lastMetadataFull;
    }

    public static String getLastTrackName() {
        return "";
    }

    public static String getLastAlbum() {
        return "";
    }

    //endregion

    //region --- frequency, weather, banner, music search ---

    /** Frequencies of the radio around a position: onFrequencies, onError when none can be had. */
    public static void getFrequency(Integer radioId, double latitude, double longitude, final CallbackApi callback) {
        // Coordinates are sent as text from String.valueOf, so 45.46 becomes "45.46".
        enqueueFrequencies(ApiUtils.getRetrofitClient().getFrequenciesPerLocation(radioId,
                String.valueOf(latitude), String.valueOf(longitude)), callback);
    }

    /** Frequencies of the radio in a locality (city, else province). */
    public static void getFrequency(Integer radioId, String city, String province, String region, final CallbackApi callback) {
        // The city is used when it is non-empty. Otherwise the province is sent as it is.
        String locality = city != null && !city.isEmpty() ? city : province;
        enqueueFrequencies(ApiUtils.getRetrofitClient().getFrequenciesLocality(radioId, locality), callback);
    }

    private static void enqueueFrequencies(Call<HashMap<String, Object>> call, final CallbackApi callback) {
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Gson gson = new Gson();
                    try {
                        // The results value is serialized and read back as a JSONObject. A missing
                        // results or frequencies entry throws JSONException and goes to onError
                        // with the reply's code.
                        JSONObject results = new JSONObject(gson.toJson(response.body().get("results")));
                        JSONArray array = results.getJSONArray("frequencies");
                        ArrayList<Frequency> frequencies = new ArrayList<>();
                        // Each entry is parsed into its own Frequency. An empty array still calls
                        // onFrequencies, with an empty list.
                        for (int i = 0; i < array.length(); i++)
                            frequencies.add(gson.fromJson(array.getJSONObject(i).toString(), Frequency.class));
                        callback.onFrequencies(frequencies);
                    } catch (JSONException e) {
                        callback.onError(new Result(response.code(), e.getMessage(), null));
                    }
                } else {
                    callback.onError(new Result(response.code(), response.message(), null));
                }
            }

            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                callback.onError(new Result(0, String.valueOf(t.getMessage()), null));
            }
        });
    }

    /** Current weather (OpenWeatherMap) at a position: onJson with the reply, onError otherwise, on the main thread. */
    public static void getWeather(final String latitude, final String longitude, final CallbackApi callback) {
        // The query is built by concatenation with metric units, Italian text and the key from the
        // build config. Latitude and longitude are inserted as given.
        final String url = WEATHER_URL + "?lat=" + latitude + "&lon=" + longitude + "&units=metric&lang=it&appid="
                + BuildConfig.OWM_API_KEY;
        // OkHttp runs its callbacks on a background thread, so results are posted to the main
        // looper here. Retrofit calls get main-thread callbacks from their client instead.
        final Handler main = new Handler(Looper.getMainLooper());
        new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, final IOException e) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(new Result(0, e.getMessage(), null));
                    }
                });
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                final int code = response.code();
                // The body is read on the background thread before posting, because string() does
                // I/O and an OkHttp body can be consumed only once.
                final String body = response.body() != null ? response.body().string() : null;
                // Success needs both a 2xx code and a body.
                final boolean ok = response.isSuccessful() && body != null;
                final String message = response.message();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!ok) {
                            // On failure the raw body, if any, travels in the Result for the
                            // caller to inspect.
                            callback.onError(new Result(code, message, body));
                            return;
                        }
                        try {
                            // The JSON is parsed on the main thread. Text that is not a JSON
                            // object goes to onError together with the code and raw body.
                            callback.onJson(new JSONObject(body));
                        } catch (JSONException e) {
                            callback.onError(new Result(code, e.getMessage(), body));
                        }
                    }
                });
            }
        });
    }

    /** The banner of the radio pages, from the app's remote config: onBanner(text, link) when there is one. */
    public static void bannerText(CallbackApi callback) {
        // If there is no application context or no banner text, the method returns with no
        // callback at all, not even onError.
        Context context = MainApplication.getInstance();
        if (context == null)
            return;
        FirebaseManager firebase = FirebaseManager.getInstance(context);
        String text = firebase.getConfigParametersString(FirebaseManager.REMOTE_CONFIG_KEYS.banner_text);
        String link = firebase.getConfigParametersString(FirebaseManager.REMOTE_CONFIG_KEYS.banner_link);
        // The link is passed on as read and may be null or empty.
        if (text != null && !text.isEmpty())
            callback.onBanner(text, link);
    }

    /** Searches the music web API with the saved sign-in token: onSpotifySearch with the reply. */
    public static void getSpotifySearch(String query, String type, final CallbackApi callback) {
        Context context = MainApplication.getInstance();
        // The token is read from the private preferences file named by SPOTIFY_PREF_KEY.
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.SPOTIFY_PREF_KEY), Context.MODE_PRIVATE);
        String token = prefs.getString(SpotifyManager.SharedPrefKey.token.name(), "");
        // A null or empty type falls back to "track".
        ApiUtilsSpotify.getRetrofitClient().getTrack("Bearer " + token, query,
                type == null || type.isEmpty() ? "track" : type, 1).enqueue(new Callback<SpotifyTrackObject>() {
            @Override
            public void onResponse(Call<SpotifyTrackObject> call, Response<SpotifyTrackObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        // The typed body is serialized back through Gson. The listener therefore
                        // sees only the fields SpotifyTrackObject declares (tracks.items with id,
                        // name, uri).
                        callback.onSpotifySearch(new JSONObject(new Gson().toJson(response.body())));
                    } catch (JSONException e) {
                        callback.onError(new Result(response.code(), e.getMessage(), null));
                    }
                } else {
                    callback.onError(new Result(response.code(), response.message(), null));
                }
            }

            @Override
            public void onFailure(Call<SpotifyTrackObject> call, Throwable t) {
                callback.onError(new Result(0, String.valueOf(t.getMessage()), null));
            }
        });
    }

    //endregion
}
