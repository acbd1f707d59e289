package com.bosch.wdw;

/**
 * Whether the SDK can currently do its work (location, motion data and, if configured, push messages).
 */
public enum Availability {
    AVAILABLE,
    UNAVAILABLE
}
