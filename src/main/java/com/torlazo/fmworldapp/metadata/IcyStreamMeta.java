package com.torlazo.fmworldapp.metadata;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IcyStreamMeta {

    /** TAG for the logs */
    private static final String TAG = "RP - IcyStreamMeta";

    /** URL that gives the meta data. */
    private URL streamUrl;

    /** Metadata from the stream */
    private Map<String, String> metadata;

    /** Is there any error ? */
    private boolean isError;

    /**
     * Constructs an IcyStreamMeta.
     * The URL must point to a Shoutcast server and
     * to a stream that gives metadata.
     * @param u URL of the stream.
     */
    public IcyStreamMeta(URL u)
    {
        setStreamUrl(u);
        isError = false;
    }

    /**
     * Get the URL of the stream.
     */
    public URL getStreamUrl()
    {
        return streamUrl;
    }

    /**
     * Returns the full stream title,
     * typically formated like in <I>Artist - Song</I>.
     * This is the fastest method to get something
     * to display, but you might prefer to call
     * {@see #getArtist() getArtist()} and
     * {@see #getTitle() getTitle()}.
     *
     * If you know what you are doing, you can call
     * {@see #refreshMeta() refreshMeta()} before
     * callingthis method. It will update all the metadata.
     *
     * @return The full stream title, or
     *  an empty string if there is an error. In this case,
     *  the error flag is set.
     */
    public String getStreamTitle() throws IOException
    {
        Map<String, String> meta = getMetadata();
        if (meta == null)
            return "";
        if (!meta.containsKey("StreamTitle"))
            return "";

        return meta.get("StreamTitle").trim();
    }

    /**
     * Returns the artist of the current song in the stream.
     * Parsed from the metadata.
     *
     * If you know what you are doing, you can call
     * {@see #refreshMeta() refreshMeta()} before
     * callingthis method. It will update all the metadata.
     *
     * @return The artist, or an empty string if there is an error.
     * In this case, the error flag is set.
     */
    public String getArtist() throws IOException, StringIndexOutOfBoundsException {
        String streamTitle = "";
        Map<String, String> meta = getMetadata();
        if (meta == null)
            return "";
        if (!meta.containsKey("StreamTitle"))
            return "";

        streamTitle = meta.get("StreamTitle");
        String[] tmp = streamTitle.split("-");
        if(tmp.length > 0){
            return tmp[0].trim();
        } else {
            return "";
        }
    }

    /**
     * Returns the title of the current song in the stream.
     * Parsed from the metadata.
     *
     * If you know what you are doing, you can call
     * {@see #refreshMeta() refreshMeta()} before
     * callingthis method. It will update all the metadata.
     *
     * @return The title, or an empty string if there is an error.
     * In this case, the error flag is set.
     */
    public String getTitle() throws IOException, StringIndexOutOfBoundsException
    {
        String streamTitle = "";
        Map<String, String> meta = getMetadata();
        if (meta == null)
            return "";
        if (!meta.containsKey("StreamTitle"))
            return "";

        streamTitle = meta.get("StreamTitle");
        String[] tmp = streamTitle.split("-");
        if(tmp.length > 1){
            return tmp[1].trim();
        } else {
            return "";
        }
    }

    /**
     * Force refreshing the metadata.
     * You will need to call it if you want to grab
     * two different fields from two different songs.
     * For example, if you want the title of one song
     * and the artist of the following one.
     * In the case you call this method, the next
     * calls to {@see #getStreamTitle() getStreamTitle()},
     * {@see #getArtist() getArtist()} and {@see #getTitle() getTitle()},
     * won't refresh the metadata and return different elements.
     */
    public void refreshMeta() throws IOException {
        retreiveMetadata();
    }

    /**
     * Stores metadata,
     * retreives them if necessary.
     */
    private Map<String, String> getMetadata() throws IOException
    {
        if (metadata == null)
            refreshMeta();
        return metadata;
    }

    /**
     * Connects to a SHOUTcast server, reads the metadata block integrated
     * in the stream (e.g. StreamTitle='...';StreamUrl='';) and stores it parsed.
     */
    private void retreiveMetadata() throws IOException
    {
        URLConnection con = streamUrl.openConnection();
        con.setRequestProperty("Icy-MetaData", "1");
        con.setRequestProperty("Connection", "close");
        con.connect();

        Map<String, List<String>> map = con.getHeaderFields();
        InputStream is = con.getInputStream();

        int metaDataOffset = 0;
        if(map.containsKey("icy-metaint")){
            String headerVal = map.get("icy-metaint").get(0);
            metaDataOffset = Integer.parseInt(headerVal);
        }

        if (metaDataOffset == 0)
        {
            isError = true;
            Log.e(TAG, "retreiveMetadata - no offset");
            return;
        }

        int count = 0;
        int metaDataLength = 4080; // 4080 is the max length

        StringBuilder streamMetaData = new StringBuilder();

        // Stream position should be either at the beginning or right after headers
        while (true) {
            int b = is.read();

            // End of stream
            if (b == -1){
                break;
            }

            count++;

            // Length of the metadata
            if (count == metaDataOffset + 1) {
                metaDataLength = b * 16;
            }
            boolean inData = count > metaDataOffset + 1 && count <= (metaDataOffset + 1 + metaDataLength);
            if (inData) {
                if (b != 0)
                    streamMetaData.append((char)b);
            }

            if (count > (metaDataOffset + metaDataLength)){
                break;
            }
        }

        //perform data parsing
        this.metadata = parseMetadata(streamMetaData.toString());

        is.close();
    }

    /**
     * Is the metadata in an error state.
     * It turns "true" if the stream gives no metadata offset.
     */
    public boolean isError()
    {
        return isError;
    }

    /**
     * Changes the URL of the metadata.
     * Does not update the metadata.
     * You still need ton call {@see #refreshMeta() refreshMeta()}
     * after this call.
     */
    private void setStreamUrl(URL streamUrl){
        metadata = null;
        this.streamUrl = streamUrl;
        this.isError = false;
    }

    private static Map<String, String> parseMetadata(String metaString){
        Map<String, String> metaData = new HashMap<String, String>();
        String[] metaParts = metaString.split(";");
        Pattern p = Pattern.compile("^([a-zA-Z]+)=\\'(.*)\\'$");
        Matcher m;
        for (int i = 0; i < metaParts.length; i++) {
            m = p.matcher(metaParts[i]);
            if (m.find()) {
                metaData.put(m.group(1).trim(), m.group(2).trim());
            }
        }

        return metaData;
    }

}
