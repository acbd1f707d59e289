package com.jalvibex.library.events;

/**
 * Level of a host log line, with android.util.Log's numbers.
 */
public enum JalvibexLogLevel {
    Info(4);

    private final int mIntValue;

    JalvibexLogLevel(int intValue) {
        mIntValue = intValue;
    }

    public int getIntValue() {
        return mIntValue;
    }
}
