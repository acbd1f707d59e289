/*
 * Builds the radio catalog as media items. iterator() downloads one JSON page with
 * fetchJSONFromUrl and walks the array at results.app.radios. Each entry is registered with
 * MusicProvider as a Radio and turned into a MediaMetadataCompat by buildFromJSON. A download or
 * I/O failure gives an empty iterator, while malformed or incomplete JSON ends in a
 * RuntimeException.
 */
package com.torlazo.fmworldapp.player_core.utils;

import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.player_core.service.contentcatalogs.MusicProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteJSONSourceRadio implements MusicProviderSource {

    protected static final String CATALOG_URL = "http://api.radio-catalog.example/v0.1/apps/mobile/YOUR_APP_KEY/page/0";
    private static final String JSON_APP = "app";
    private static final String JSON_RADIOS = "radios";


    private static final String JSON_RESULTS = "results";
    private static final String JSON_STREAMS = "streams";
    private static final String JSON_STREAM_URL = "url";
    private static final String JSON_NAME = "name";
    private static final String JSON_IMAGE = "image_url";
    private static final String JSON_ID = "id";

    private static final String TAG = RemoteJSONSourceRadio.class.getSimpleName();


    @Override
    public Iterator<MediaMetadataCompat> iterator() {
        try {
            // The path keeps everything up to and including the last slash, so ".../page/0"
            // becomes ".../page/".
            int slashPos = CATALOG_URL.lastIndexOf('/');
            String path = CATALOG_URL.substring(0, slashPos + 1);
            JSONObject jsonObj = fetchJSONFromUrl(CATALOG_URL);
            ArrayList<MediaMetadataCompat> tracks = new ArrayList<>();
            if (jsonObj != null) {

                // Each lookup throws JSONException when its key is missing, and the catch below
                // turns that into a RuntimeException, so one bad page aborts the whole catalog.
                JSONArray radios = jsonObj.getJSONObject(JSON_RESULTS).getJSONObject(JSON_APP).getJSONArray(JSON_RADIOS);

                if (radios != null) {

                    Gson gson = new Gson();

                    for (int j = 0; j < radios.length(); j++) {

                        // Each entry is parsed twice, once by Gson into a Radio for MusicProvider
                        // and once by org.json into metadata. The index j is passed along because
                        // it decides the genre.
                        MusicProvider.addRadio(gson.fromJson(radios.getString(j), Radio.class));
                        tracks.add(buildFromJSON(j, radios.getJSONObject(j), path));
                    }
                }
            }
            return tracks.iterator();
        } catch (JSONException e) {
            Log.e(TAG, "Could not retrieve music list " + e.getMessage());
            throw new RuntimeException("Could not retrieve music list", e);
        }
    }

    private MediaMetadataCompat buildFromJSON(int pos, JSONObject json, String basePath) throws JSONException {
        String name = json.getString(JSON_NAME);

        // The genre comes from the position in the catalog: j = 3 gives "TOP 10", and j = 10 gives
        // this default.
        String genre = "Most listened";

        // the first ten radios of the catalog form the top list
        if (pos < 10)
            genre = "TOP 10";

        // Only the first stream is used, and an entry with an empty streams array throws
        // JSONException, which aborts the whole list.
        String source = json.getJSONArray(JSON_STREAMS).getJSONObject(0).getString(JSON_STREAM_URL);
        String iconUrl = json.getString(JSON_IMAGE);

        Log.d(TAG, "Found music track: " + json);

        String id = json.getString(JSON_ID);

        // Live radios have no real artist or length, so fixed values fill those fields. The stream
        // URL travels under the custom source key.
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
                .putString(CUSTOM_METADATA_TRACK_SOURCE, source)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "Web Radio")
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "")
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 1000)
                .putString(MediaMetadataCompat.METADATA_KEY_GENRE, genre)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, iconUrl)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, name)
                .build();
    }

    /**
     * Returns the parsed page. Connection or read errors are logged and yield null, while JSON
     * syntax errors propagate to the caller.
     */
    private JSONObject fetchJSONFromUrl(String urlString) throws JSONException {
        BufferedReader reader = null;
        try {
            URL url = new URL(urlString);
            URLConnection urlConnection = url.openConnection();
            // The body is always decoded as ISO-8859-1, whatever charset the server declares.
            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "iso-8859-1"));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line breaks, and the lines are joined with no separator, which is
            // harmless between JSON tokens.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return new JSONObject(sb.toString());
        } catch (JSONException e) {
            // This rethrow keeps parse errors out of the generic catch below, so iterator() can
            // fail loudly instead of returning an empty list.
            throw e;
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse the json for media list", e);
            return null;
        } finally {
            // The reader is closed on every path, and a failure while closing is ignored.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
