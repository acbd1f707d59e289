package com.bosch.wdw.impl.trip.motion;

import com.bosch.wdw.Availability;
import com.bosch.wdw.Error;

/**
 * Listens for message when motion data is available or an error occurred.
 */
public interface MotionStatusListener {

    /**
     * Notifies about the availability of motion data.
     *
     * @param availability indicates whether motion data is available or not
     */
    void onAvailabilityChanged(Availability availability);

    /**
     * Indicates if there is an error while trying to interact with the motion data.
     *
     * @param error current error situation when trying to interact with the motion data
     */
    void onError(Error error);
}
