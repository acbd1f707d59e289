/*
 * Immutable width and height pair; DeviceInfoProvider returns the screen's dp size in it.
 */
package com.jalvibex.library.util;

/**
 * Width and height (android.util.Size needs API 21).
 */
public class SizeCompat {

    private final int mWidth;
    private final int mHeight;

    public SizeCompat(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
