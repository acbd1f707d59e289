/*
 * Stand-in for Play services' com.google.android.gms.location.LocationRequest (play-services-location 17.0.0;
 * Play services is not available here). Called members only: create(); the stand-in hands on every fix.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static LocationRequest create() {
        return new LocationRequest();
    }
}
