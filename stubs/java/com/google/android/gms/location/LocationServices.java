/*
 * Stand-in for Play services' com.google.android.gms.location.LocationServices (play-services-location 17.0.0;
 * Play services is not available here): the API that a GoogleApiClient adds (a real Api of play-services-base) and
 * the fused location provider, which hands on the fixes of Android's own LocationManager.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API",
            new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
            }, new Api.ClientKey<>());

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
