/*
 * Thin wrappers over android.util.Log, with String.valueOf turning a null message into the text
 * "null".
 */
package com.torlazo.fmworldapp.utils;

import android.util.Log;

/** The app's log shorthand. */
public class LOG {

    private static final String TAG = "FMWORLD";

    /**
     * Uses the fixed "FMWORLD" tag.
     */
    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void warning(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }
}
