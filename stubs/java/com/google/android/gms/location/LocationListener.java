/*
 * Stand-in for Play services' com.google.android.gms.location.LocationListener (play-services-location 17.0.0;
 * Play services is not available here): what the fused location stand-in hands each fix to.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
