/*
 * Service that polls now-playing metadata for one stream on a worker thread and passes changes to
 * the MetadataRetriever singleton. Each start command creates a thread that either downloads plain
 * text from the retriever's URL, when Data.DIRECT_LINK_DOWNLOAD is set, or reads ICY metadata from
 * the stream itself. The thread runs parseRtlMeta for stations listed in getRtlMeta and reports
 * the text only when it differs from Data.BACKUP_METADATA, sleeping getInterval() between rounds.
 * stopUpdatingData clears the loop flag, interrupts the thread and stops the service. The two
 * image methods look up album art by search text and report a URL through onMetadataImageUrl.
 */
package com.torlazo.fmworldapp.metadata;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class BackgroundService extends Service {

    public static final String TAG = "HBG BackgroundService";

    /**
     * Thread who listens icy metadata or direct link string
     */
    private Thread updateData;
    /**
     * Loop condition for the worker thread; set when a loop starts and cleared only by
     * stopUpdatingData.
     */
    private boolean running;

    MetadataRetriever metadataRetriever;

    /**
     * Static, so it holds one value for every instance: true after stopUpdatingData, reset to
     * false on each start command.
     */
    public static boolean interruptedByLib = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The interrupt wakes the worker from Thread.sleep. That InterruptedException is caught and
     * printed, and the loop then sees running as false and exits. onDestroy calls this method
     * again; by then updateData is null, so only the flags and stopSelf repeat.
     */
    public void stopUpdatingData() {
        interruptedByLib = true;
        running = false;
        if (updateData != null) {
            updateData.interrupt();
            updateData = null;
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        stopUpdatingData();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read again on each start; if it is null the thread returns at once and nothing is
        // polled.
        metadataRetriever = MetadataRetriever.getSelf();
        interruptedByLib = false;
        // A null intent starts no thread.
        if (intent != null) {
            updateData = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (metadataRetriever == null)
                        return;

                    if (Data.DIRECT_LINK_DOWNLOAD) {

                        running = true;
                        while (running) {
                            try {
                                // Mode 1 makes a cache-busting GET. A read timeout returns an
                                // empty string, while other IOExceptions reach the catch below.
                                String newMetadata = Data.downloadFromUrl(metadataRetriever.getUrl(), 1);

                                // Compares against the shared last value, so the same text twice
                                // in a row is reported only once. Since the field is static, the
                                // last value survives a restart of the loop.
                                if (!Data.BACKUP_METADATA.equals(newMetadata)) {
                                    String[] rtlMeta = metadataRetriever.getRtlMeta();
                                    // For a listed station the raw text is replaced by
                                    // parseRtlMeta's result, which is empty when the XML is not a
                                    // music entry.
                                    for (String stationRtl : rtlMeta) {
                                        if (stationRtl.equals(metadataRetriever.getRadioId())) {
                                            newMetadata = parseRtlMeta(newMetadata);
                                        }
                                    }
                                    metadataRetriever.onMetadata(metadataRetriever.getUrl(), newMetadata, "", "");
                                    Data.BACKUP_METADATA = newMetadata;
                                }

                                try {
                                    Thread.sleep(metadataRetriever.getInterval());
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } catch (IOException e) {
                                // The sleep is skipped on this path, so after a failed download
                                // the next attempt starts at once.
                                metadataRetriever.onError("Cannot download string from " + metadataRetriever.getUrl());
                                e.printStackTrace();
                            }
                        }

                    } else {
                        IcyStreamMeta icy = null;
                        try {
                            icy = new IcyStreamMeta(new URL(metadataRetriever.getUrl()));
                        } catch (MalformedURLException e) {
                            Log.e(TAG, "Malformed URL: " + metadataRetriever.getUrl());
                            e.printStackTrace();
                        }

                        // A malformed URL stops the service before the loop starts and reports the
                        // URL through onError.
                        if (icy == null) {
                            stopUpdatingData();
                            metadataRetriever.onError("Cannot parse URL: " + metadataRetriever.getUrl());
                            return;
                        }

                        running = true;
                        while (running) {
                            try {
                                icy.refreshMeta();

                                String newMetadata = icy.getStreamTitle();
                                String[] radioRtl = metadataRetriever.getRtlMeta();
                                // Records whether this station is in the getRtlMeta list. Those
                                // stations send the parsed string with an empty title and artist
                                // instead of icy's values.
                                boolean hasRtl = false;
                                for (String stationRtl : radioRtl) {
                                    if (stationRtl.equals(metadataRetriever.getRadioId())) {
                                        newMetadata = parseRtlMeta(newMetadata);
                                        hasRtl = true;
                                    }

                                }

                                if (!Data.BACKUP_METADATA.equals(newMetadata)) {
                                    if (!hasRtl) {
                                        metadataRetriever.onMetadata(icy.getStreamUrl().toString(), newMetadata, icy.getTitle(), icy.getArtist());
                                    } else {
                                        metadataRetriever.onMetadata(icy.getStreamUrl().toString(), newMetadata, "", "");
                                    }
                                    Data.BACKUP_METADATA = newMetadata;
                                }

                                try {
                                    Thread.sleep(metadataRetriever.getInterval());
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } catch (IOException e) {
                                // As in the other loop, a failed refresh skips the sleep and the
                                // next attempt starts immediately.
                                metadataRetriever.onError("Cannot refresh metadata on " + metadataRetriever.getUrl());
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            updateData.start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Converts the XML text to JSON and returns "title - artist" only when songInfo.present.class
     * is "Music". Anything else gives an empty string, including XML that fails to parse or a
     * missing field.
     */
    private String parseRtlMeta(String meta) {
        JSONObject resultObject = null;

        try {
            resultObject = XML.toJSONObject(meta);
        } catch (JSONException e) {
            Log.e("JSON exception", e.getMessage());
            e.printStackTrace();
        }

        try {
            if (resultObject != null && resultObject.has("songInfo") &&
                    resultObject.getJSONObject("songInfo").has("present") &&
                    resultObject.getJSONObject("songInfo").getJSONObject("present").has("class") &&
                    "Music".equals(resultObject.getJSONObject("songInfo").getJSONObject("present").getString("class"))) {
                // The [e], [c] and [p] markers rebuild HTML entities that Html.fromHtml then
                // decodes. For example, title "Rock [e]amp[p] Roll" becomes "Rock &amp; Roll" and
                // then "Rock & Roll".
                return Html.fromHtml(resultObject.getJSONObject("songInfo").getJSONObject("present").getString("mus_sng_title").replace("[e]", "&").replace("[c]", "#").replace("[p]", ";") + " - " + resultObject.getJSONObject("songInfo").getJSONObject("present").getString("mus_art_name").replace("[e]", "&").replace("[c]", "#").replace("[p]", ";")).toString();
            }
        }

        catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Searches for one song by the given text; an empty download or an empty results array means
     * no callback. The 100x100 part of artworkUrl100 is swapped for the size chosen in
     * Data.WITH_IMAGE_SIZE, so MEDIUM gives 225x225.
     */
    public void downloadImageITunes(String param) {
        try {
            String data = downloadFromUrl("https://itunes.apple.com/search?term=" + URLEncoder.encode(param, "UTF-8") + "&entity=song&limit=1");

            if (!data.equals("")) {
                JSONObject artwork = new JSONObject(data);

                if (artwork.getJSONArray("results").length() > 0) {
                    String newSize = "100x100";
                    switch (Data.WITH_IMAGE_SIZE) {
                        case SMALL:
                            newSize = "100x100";
                            break;
                        case MEDIUM:
                            newSize = "225x225";
                            break;
                        case LARGE:
                            newSize = "600x600";
                            break;
                    }

                    String url = artwork.getJSONArray("results").getJSONObject(0).getString("artworkUrl100").replace("100x100", newSize);
                    Log.e(TAG, "Image (iTunes)\n" + url);
                    metadataRetriever.onMetadataImageUrl(url, param);
                }
            }
        } catch (UnsupportedEncodingException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the first track's album images and picks one by index only when there are exactly
     * three: 2 for SMALL, 1 for MEDIUM, 0 for LARGE. Any other image count reports nothing.
     */
    public void downloadImageSpotify(String param) {
        try {
            String data = downloadFromUrl("https://api.spotify.com/v1/search?type=track&limit=1&q=" + URLEncoder.encode(param, "UTF-8"));

            if (!data.equals("")) {
                JSONObject tracks = new JSONObject(data).getJSONObject("tracks");

                // images are ordered from largest to smallest
                String url = null;
                if (tracks != null && tracks.getJSONArray("items").length() > 0) {
                    JSONArray images = tracks.getJSONArray("items").getJSONObject(0).getJSONObject("album").getJSONArray("images");

                    if (images != null) {
                        if (images.length() == 3) {
                            switch (Data.WITH_IMAGE_SIZE) {
                                case SMALL:
                                    url = images.getJSONObject(2).getString("url");
                                    break;
                                case MEDIUM:
                                    url = images.getJSONObject(1).getString("url");
                                    break;
                                case LARGE:
                                    url = images.getJSONObject(0).getString("url");
                                    break;
                            }

                            if (url != null) {
                                Log.e(TAG, "Image (Spotify)\n" + url);
                                metadataRetriever.onMetadataImageUrl(url, param);
                            }
                        }
                    }
                }
            }
        } catch (UnsupportedEncodingException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocking GET with 2000 ms connect and read timeouts; a null or empty URL returns an empty
     * string at once. Lines are joined without separators. A failure while reading returns what
     * was read so far, and a failed request returns an empty string.
     */
    private String downloadFromUrl(String url) {
        if (url == null)
            return "";

        if (url.equals(""))
            return "";

        try {
            HttpGet httpRequest = new HttpGet(url);
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 2000);
            HttpConnectionParams.setSoTimeout(params, 2000);
            HttpClient httpclient = new DefaultHttpClient(params);
            HttpResponse response = httpclient.execute(httpRequest);

            StringBuilder total = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()), 65728);
                String line;
                while ((line = reader.readLine()) != null) {
                    total.append(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return total.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
