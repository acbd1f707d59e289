package com.jalvibex.library.data;

import java.util.LinkedHashMap;

/**
 * The fragments of a generation by file path, and the id that the bundle made of them gets.
 */
public class CompositeVideoInfo {

    public String BundleId;
    public LinkedHashMap<String, VideoInfoItem> Items = new LinkedHashMap<>();

    public String getBundleId() {
        return BundleId;
    }
}
