/*
 * Supplies media metadata items through an iterator and defines a shared custom metadata key
 * string.
 */
package com.torlazo.fmworldapp.player_core.utils;

import android.support.v4.media.MediaMetadataCompat;

import java.util.Iterator;

public interface MusicProviderSource {

    String CUSTOM_METADATA_TRACK_SOURCE = "__SOURCE__";

    Iterator<MediaMetadataCompat> iterator();
}
