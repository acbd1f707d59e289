package com.bosch.wdw;

/**
 * Receives the events of a {@link WDWClient}; called on a worker thread.
 */
public interface WDWClientCallback {

    void onAreaEntered();

    void onAreaLeft();

    void onAvailabilityChanged(Availability availability);

    /** Telemetry recorded inside a geofenced area, as JSON. */
    void onDataCollected(String data);

    void onErrorOccured(Error error);

    void onWarningReceived(WarningEvent warningEvent);
}
