/*
 * Common contract for warning producers such as LocationMonitor and WarningEvaluationDispatcher,
 * which callers start, stop and feed messages.
 */
package com.bosch.wdw.impl.evaluation;

import com.bosch.wdw.impl.me.data.ServerMessage;
import com.bosch.wdw.impl.trip.TripId;

public interface WarningSource {
    void stop();
    void start();
    void evaluate(ServerMessage serverMessage);
    void addTripRecord(TripId trip);
    void addListener(WarningListener listener);
    void removeListener(WarningListener listener);
}
