/*
 * Stand-in for the Google Cast framework's com.google.android.gms.cast.MediaMetadata (play-services-cast 18.1.0;
 * the cast device and Play services are not available here): the string fields by key that describe a media item
 * sent to the cast device.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.HashMap;
import java.util.Map;

public class MediaMetadata {

    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final int MEDIA_TYPE_MUSIC_TRACK = 3;

    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    public static final String KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE";

    private final Map<String, String> strings = new HashMap<>();

    public MediaMetadata(int mediaType) {
    }

    public void putString(String key, String value) {
        strings.put(key, value);
    }

    public String getString(String key) {
        return strings.get(key);
    }

    public void addImage(WebImage image) {
    }
}
