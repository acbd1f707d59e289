package com.jalvibex.library.events;

import android.util.Log;

/**
 * Level of a host log line, with android.util.Log's numbers.
 */
public enum JalvibexLogLevel {
    Info(Log.INFO);

    private final int mIntValue;

    JalvibexLogLevel(int intValue) {
        mIntValue = intValue;
    }

    public int getIntValue() {
        return mIntValue;
    }
}
