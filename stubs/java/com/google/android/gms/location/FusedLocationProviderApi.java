/*
 * Stand-in for Play services' com.google.android.gms.location.FusedLocationProviderApi (play-services-location
 * 17.0.0; Play services is not available here). Called members only. It fuses what Android's own LocationManager
 * has: the newest last fix of the GPS and network providers, and the updates of both, handed on to the listener on
 * the main thread until it is removed or its client disconnects. Callers hold the location permission.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

@SuppressLint("MissingPermission")
public class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client);
        Location newest = null;
        for (String provider : PROVIDERS) {
            Location fix = manager.getAllProviders().contains(provider) ? manager.getLastKnownLocation(provider) : null;
            if (fix != null && (newest == null || fix.getTime() > newest.getTime())) newest = fix;
        }
        return newest;
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        final LocationManager manager = locationManager(client);
        final android.location.LocationListener handOn = listener::onLocationChanged;
        for (String provider : PROVIDERS) {
            if (manager.getAllProviders().contains(provider))
                manager.requestLocationUpdates(provider, 0, 0, handOn, Looper.getMainLooper());
        }
        client.register(listener, () -> manager.removeUpdates(handOn));
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        client.unregister(listener);
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
