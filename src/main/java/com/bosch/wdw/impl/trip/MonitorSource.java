package com.bosch.wdw.impl.trip;

/**
 * Source of trip, sensor, availability and error events.
 */
public interface MonitorSource {

    /**
     * Starts the monitoring process and whenever an event was registered the corresponding listener is called.
     */
    void start();

    /**
     * Stops the monitoring process and no listener is called. The information, which listeners are registered is not deleted.
     */
    void stop();

    /**
     * Adds the transmitted listener as listener, which are called, when an event is registered.
     *
     * @param listener the listener to add
     */
    void addListener(MonitorListener listener);

    /**
     * Removes the transmitted listener from the listener, which are called, when an event is registered.
     *
     * @param listener the listener to remove
     */
    void removeListener(MonitorListener listener);
}
