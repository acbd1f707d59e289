package com.bosch.wdw.impl.listener;

import com.bosch.wdw.Availability;
import com.bosch.wdw.impl.motion2.GeofenceEvent;
import com.bosch.wdw.impl.trip.TripId;

public interface GeofenceListener {

   void onGeofenceEntered(TripId tripId, String geofenceId, String countryCode);

   void onPositionUpdate(TripId tripId);

   void onEvent(GeofenceEvent geofenceEvent);

   void onAvailabilityChanged(Availability availability);
}
