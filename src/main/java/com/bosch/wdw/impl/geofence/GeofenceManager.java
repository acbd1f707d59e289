/*
 * Holds loaded geofences in a quad tree over a fixed rectangle and answers which region contains a
 * point and which region is nearest. Both lookups cache their last answer: findRegion rechecks the
 * previous match before searching, and nearestMatch refines one RegionDistance object across
 * calls.
 */
package com.bosch.wdw.impl.geofence;

import java.util.LinkedList;
import java.util.List;

public final class GeofenceManager {

    private final int maxDepth = 11; // maximum depth of the quad tree
    private final int capacity = 12; // regions a node holds before it is split
    private Geofence firstRegion = null;
    private Geofence lastMatch;
    private RegionDistance nearestCache;

    private final QuadNode root;

    public GeofenceManager() {
        // A region whose bounding box is not fully inside this rectangle is rejected by the root's
        // insert, and load ignores that result.
        GeoPoint southwest = new GeoPoint(-22.3, -61.1);
        GeoPoint northeast = new GeoPoint(56.4, 166.5);

        root = new QuadNode(southwest,
                northeast,
                maxDepth, capacity);
    }

    public final void load(final List<Geofence> regions) {
        for (final Geofence reg : regions) {
            root.insert(reg, 0);
        }
        // firstRegion seeds nearestMatch, and every non-empty load replaces it.
        if (!regions.isEmpty()) {
            firstRegion = regions.get(0);
        }
    }

    public final Geofence findRegion(final GeoPoint location) {
        if (lastMatch != null && lastMatch.containsPoint(location)) {
            return lastMatch;
        } else {
            lastMatch = root.findRegion(location);
            return lastMatch;
        }
    }

    /**
     * Returns null until a region has been loaded. The returned object is the cache itself, so it
     * changes on later calls. Its distance is recomputed for the new location before the tree
     * search, so comparisons run against the current position.
     */
    public final RegionDistance nearestMatch(final GeoPoint location) {
        if (nearestCache == null && firstRegion != null) {
            nearestCache = new RegionDistance(firstRegion, firstRegion.distanceTo(location));
        }
        if (nearestCache != null) {
            nearestCache.setDistance(nearestCache.getRegion().distanceTo(location));
            nearestCache = root.findNearest(nearestCache, location);
        }
        return nearestCache;
    }

    public final List<Geofence> getAllRegions() {
        final List<Geofence> result = new LinkedList<>();
        root.collectRegions(result);
        return result;
    }

    public final void removeRegions(final Filter<Geofence> predicate) {
        root.removeRegions(predicate);
    }
}
