package com.bosch.wdw;

/**
 * The wrong-way-driver client, made by {@link WDWBuilder}.
 */
public interface WDWClient {

    /** Starts location, motion and push monitoring; errors go to the callback. */
    void startMonitoring();

    /** Stops all monitoring. */
    void stopMonitoring();

    /** Evaluates a server message (JSON) against the device's position and trips. */
    void evaluateMessage(String message);

    Availability getAvailability();
}
