/*
 * Maps a location to the names of the tiles that cover it and its surroundings. Each tile spans 2
 * degrees of longitude and 1 degree of latitude. The class also owns the GeofenceManager that
 * TileCache fills.
 */
package com.bosch.wdw.impl.tilecache;

import android.location.Location;

import com.bosch.wdw.impl.geofence.GeofenceManager;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class TileIndex {
    /**
     * Latitude is floored to whole degrees, and longitude to the even degree at or below it.
     * Example: lat 48.7 and lng 9.2 give N48 and floor 9 minus 1 = 8, so the name is "E008_N48".
     * lng -2.5 floors to -3, minus 1 gives -4, so "W004".
     */
    private static String tileName(double lat, double lng) {
        double theTileLatitude = Math.floor(lat) - Math.abs(Math.floor(lat)) % 1;
        double theTileLongitude = Math.floor(lng) - Math.abs(Math.floor(lng)) % 2;
        String latPrefix = (theTileLatitude >= 0) ? "N" : "S";
        String lngPrefix = (theTileLongitude >= 0) ? "E" : "W";
        return String.format(Locale.US, "%s%03d_%s%02d", lngPrefix,
                (int) Math.abs(theTileLongitude), latPrefix, (int) Math.abs(theTileLatitude));
    }

    private final GeofenceManager manager = new GeofenceManager();

    public static Set<String> tilesFor(Location currentLocation) {
        // Probes the location and eight points 0.25 degrees away from it. The set drops
        // duplicates, so it holds one to four names. Example: lat 48.9 and lng 9.2 give E008_N48
        // and E008_N49.
        Set<String> tiles = new HashSet<String>(9);
        if (currentLocation == null) {
            return tiles;
        }

        tiles.add(currentLocation == null ? ""
                : tileName(currentLocation.getLatitude(), currentLocation.getLongitude()));
        tiles.add(tileName(currentLocation.getLatitude(), currentLocation.getLongitude() + 0.25));
        tiles.add(tileName(currentLocation.getLatitude(), currentLocation.getLongitude() - 0.25));
        tiles.add(tileName(currentLocation.getLatitude() + 0.25, currentLocation.getLongitude()));
        tiles.add(
                tileName(currentLocation.getLatitude() + 0.25, currentLocation.getLongitude() + 0.25));
        tiles.add(
                tileName(currentLocation.getLatitude() + 0.25, currentLocation.getLongitude() - 0.25));
        tiles.add(tileName(currentLocation.getLatitude() - 0.25, currentLocation.getLongitude()));
        tiles.add(
                tileName(currentLocation.getLatitude() - 0.25, currentLocation.getLongitude() + 0.25));
        tiles.add(
                tileName(currentLocation.getLatitude() - 0.25, currentLocation.getLongitude() - 0.25));
        return tiles;
    }

    public final GeofenceManager getManager() {
        return manager;
    }
}
