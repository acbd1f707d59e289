/*
 * Shared static state for the metadata service: the last reported metadata text, album art
 * settings and the direct-link switch, plus a downloader whose behaviour is chosen by
 * typeDownload. BackgroundService's worker thread reads and writes BACKUP_METADATA and reads
 * DIRECT_LINK_DOWNLOAD and WITH_IMAGE_SIZE.
 */
package com.torlazo.fmworldapp.metadata;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Data {

    /**
     * Last text passed to onMetadata; since it starts empty, an empty first metadata string is
     * never reported.
     */
    public static String BACKUP_METADATA = "";

    /**
     * Manage album art image
     */
    public static MetadataRetriever.ImageSize WITH_IMAGE_SIZE = MetadataRetriever.ImageSize.MEDIUM;
    public static boolean WITH_IMAGE = true;

    /**
     * Listen on a metadata url (which returns a plain string)
     * instead of listen on icy metadata.
     */
    public static boolean DIRECT_LINK_DOWNLOAD = false;

    /**
     * Mode 1 returns an empty string for a null or empty URL or a read timeout. Mode 2 lets every
     * IOException through, including MalformedURLException for a bad URL. Mode 3 returns only the
     * first line, or null for an empty response, and an empty string on IOException. Any other
     * mode returns an empty string.
     */
    public static String downloadFromUrl(String url, int typeDownload) throws IOException {
        if(typeDownload == 1) {
            if (url == null)
                return "";

            if (url.equals(""))
                return "";

            try {
                HttpGet httpRequest = new HttpGet(url + "?nocache=" + new Random().nextLong());
                /* HERE YOU CONTROL THE CACHE */
                httpRequest.addHeader("Cache-Control", "no-cache; no-store");
                httpRequest.addHeader("Pragma", "no-cache");
                HttpParams params = new BasicHttpParams();
                // A connect timeout of 0 means no limit; reads give up after 2000 ms.
                HttpConnectionParams.setConnectionTimeout(params, 0);
                HttpConnectionParams.setSoTimeout(params, 2000);
                HttpClient httpclient = new DefaultHttpClient(params);

                HttpResponse response = httpclient.execute(httpRequest);

                StringBuilder total = new StringBuilder();
                // A failure while reading returns whatever lines were joined so far.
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

            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                return "";
            }
        }else if(typeDownload == 2){
            String result = "";
            URL theURL = new URL(url);
            URLConnection urlConnection = theURL.openConnection();
            urlConnection.setUseCaches(false);
            BufferedReader input = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line = "";
            // Lines are concatenated without separators, and the reader is closed even when
            // reading fails.
            try{
                while ((line = input.readLine()) != null)
                {
                    result += line;
                }
            } finally {
                input.close();
            }
            return result;
        }
        else if (typeDownload == 3) {

            try {
                URL theURL = new URL(url);
                BufferedReader input = new BufferedReader(
                        new InputStreamReader(theURL
                                .openStream()));
                String line = input.readLine();
                input.close();
                return line;
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }

        return "";
    }

}
