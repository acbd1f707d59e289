package com.jalvibex.library.events;

/**
 * Level of a host log line, with android.util.Log's numbers.
 */
public enum JalvibexLogLevel {
    Verbose(2),
    Debug(3),
    Info(4),
    Warn(5),
    Error(6);

    private final int mIntValue;

    JalvibexLogLevel(int intValue) {
        mIntValue = intValue;
    }

    public int getIntValue() {
        return mIntValue;
    }
}
