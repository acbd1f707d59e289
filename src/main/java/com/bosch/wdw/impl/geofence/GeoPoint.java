/*
 * Immutable latitude/longitude pair in degrees, with an inclusive rectangle test used by the quad
 * tree.
 */
package com.bosch.wdw.impl.geofence;

public final class GeoPoint {

    private final double longitude;
    private final double latitude;

    public GeoPoint(final double lat, final double lon) {
        this.latitude = lat;
        this.longitude = lon;
    }

    final double getLatitude() {
        return latitude;
    }

    final double getLongitude() {
        return longitude;
    }

    /**
     * True inside or on the edge of the rectangle whose south-west corner is source and north-east
     * corner is target.
     */
    final boolean isWithin(final GeoPoint source, final GeoPoint target) {
        return ((getLatitude() >= source.getLatitude() && getLatitude() <= target.getLatitude()) && (getLongitude() >= source.getLongitude() && getLongitude() <= target.getLongitude()));
    }
}
