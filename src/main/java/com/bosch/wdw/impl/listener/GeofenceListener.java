/*
 * Callbacks for a trip entering a geofence (with its id and country code), leaving one, motion
 * events and availability changes.
 */
package com.bosch.wdw.impl.listener;

import com.bosch.wdw.Availability;
import com.bosch.wdw.impl.trip.motion.MotionValues;
import com.bosch.wdw.impl.trip.TripId;

public interface GeofenceListener {

   void onGeofenceEntered(TripId tripId, String geofenceId, String countryCode);

   void onGeofenceLeft(TripId tripId);

   void onEvent(MotionValues motionValues);

   void onAvailabilityChanged(Availability availability);
}
