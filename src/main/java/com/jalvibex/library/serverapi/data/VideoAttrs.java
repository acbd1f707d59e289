package com.jalvibex.library.serverapi.data;

/**
 * How the bundle's video is encoded.
 */
public class VideoAttrs {

    public String codec;
    public int width;
    public int height;
    public int fps;
}
