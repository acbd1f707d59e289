/*
 * Node of a region quad tree. Each node covers a latitude/longitude rectangle, keeps regions whose
 * bounding box lies in it but in no child, and creates up to four quadrant children on demand.
 * insert places a region as deep as it fits once a node passes capacity. findRegion walks down
 * only through rectangles that contain the point. findNearest prunes children by using each
 * child's rectangle as a Geofence. removeRegions drops matching regions and prunes children left
 * empty.
 */
package com.bosch.wdw.impl.geofence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class QuadNode {

    private final List<Geofence> regions = new LinkedList<>();
    /**
     * Slots 0 to 3 hold the south-west, south-east, north-east and north-west quadrants; a null
     * slot means no child there.
     */
    private final QuadNode[] children = new QuadNode[4];

    private final double midLatitude;
    private final double midLongitude;
    /**
     * The node's rectangle as a closed five-point ring, so distanceTo gives 0 inside it and the
     * distance to its nearest edge outside it.
     */
    private final Geofence boundary;
    private final int maxDepth;
    private int depth;
    private final GeoPoint minCorner;
    private final GeoPoint maxCorner;
    private final int capacity;

    QuadNode(final GeoPoint minCorner, final GeoPoint maxCorner, final int maxDepth, final int capacity) {
        this.minCorner = minCorner;
        this.maxCorner = maxCorner;
        this.maxDepth = maxDepth;

        // For the manager's root box this puts the midpoint, where the four quadrants meet, at
        // latitude 17.05 and longitude 52.7.
        this.midLatitude = (minCorner.getLatitude() + maxCorner.getLatitude()) / 2;
        this.midLongitude = (minCorner.getLongitude() + maxCorner.getLongitude()) / 2;

        this.capacity = capacity;
        GeoPoint southwest = new GeoPoint(minCorner.getLatitude(), minCorner.getLongitude());
        GeoPoint southeast = new GeoPoint(minCorner.getLatitude(), maxCorner.getLongitude());
        GeoPoint northeast = new GeoPoint(maxCorner.getLatitude(), maxCorner.getLongitude());
        GeoPoint northwest = new GeoPoint(maxCorner.getLatitude(), minCorner.getLongitude());
        // Repeats the south-west corner because containsPoint and distanceTo only join
        // neighbouring vertices; without it the west edge would be missing.
        GeoPoint anchor = new GeoPoint(minCorner.getLatitude(), minCorner.getLongitude());

        List<GeoPoint> boundsPolygon = new ArrayList<>(5);
        boundsPolygon.add(southwest);
        boundsPolygon.add(southeast);
        boundsPolygon.add(northeast);
        boundsPolygon.add(northwest);
        boundsPolygon.add(anchor);

        this.boundary = new Geofence(boundsPolygon, "nodeRepresentation", "NodeRepresentationCountry");
    }

    /**
     * Returns false only when the region's bounding box is not inside this node. Otherwise the
     * region is stored here or below and true is returned.
     */
    final boolean insert(final Geofence region, final int depth) {
        this.depth = depth;
        if (!region.isInsideBox(minCorner, maxCorner)) {
            return false;
        }

        // At maxDepth regions are stored without splitting, so the deepest nodes have no capacity
        // limit.
        boolean maxCapReached = depth >= maxDepth;
        if (maxCapReached) {
            regions.add(region);
            return true;
        } else {
            // isAddingData becomes true once any child exists, which means this node has already
            // split.
            boolean isAddingData = false;
            for (final QuadNode child : children) {
                if (child != null) {
                    isAddingData = true;
                }
            }
            if (!isAddingData) {
                // Before the split the node holds up to capacity regions. The next one, the 13th
                // with the manager's capacity of 12, pushes every held region that fits a quadrant
                // down, keeping only those that straddle a midline.
                if (regions.size() < capacity) {
                    regions.add(region);
                    return true;
                } else {
                    final Iterator<Geofence> iterator = regions.iterator();
                    while (iterator.hasNext()) {
                        final Geofence geofenceRegion = iterator.next();
                        if (insertIntoChild(geofenceRegion, depth)) {
                            iterator.remove();
                        }
                    }
                    // fall through
                }
                // If every pushed region straddled a midline, insertIntoChild dropped each new
                // child, so no child exists. The node then grows past capacity and retries the
                // push on each later insert.
                if (insertIntoChild(region, depth)) {
                    return true;
                }
                regions.add(region);
                return true;
            } else {
                // After the split a region goes to the first quadrant that fully contains it, and
                // stays here only if it crosses a midline.
                if (insertIntoChild(region, depth)) {
                    return true;
                }
                regions.add(region);
                return true;
            }
        }
    }

    /**
     * Tries quadrants in slot order. Quadrants share their midline edges inclusively, so a box
     * with zero extent on a midline fits two of them and goes to the first. A child created only
     * for this attempt is dropped again when the region does not fit, so unused quadrants stay
     * null.
     */
    private boolean insertIntoChild(final Geofence region, final int depth) {
        for (int i = 0; i < this.children.length; i++) {
            if (children[i] == null) {
                switch (i) {
                    case 0:
                        children[i] = createSouthWestChild();
                        break;
                    case 1:
                        children[i] = createSouthEastChild();
                        break;
                    case 2:
                        children[i] = createNorthEastChild();
                        break;
                    case 3:
                        children[i] = createNorthWestChild();
                        break;
                }
                if (children[i].insert(region, depth + 1)) {
                    return true;
                } else {
                    children[i] = null;
                    continue;
                }
            } else {
                if (children[i].insert(region, depth + 1)) {
                    return true;
                } else {
                    continue;
                }
            }
        }
        return false;
    }

    private QuadNode createSouthEastChild() {
        return new QuadNode(new GeoPoint(minCorner.getLatitude(), midLongitude),
                new GeoPoint(midLatitude, maxCorner.getLongitude()),
                maxDepth, capacity);
    }

    private QuadNode createNorthEastChild() {
        return new QuadNode(new GeoPoint(midLatitude, midLongitude),
                new GeoPoint(maxCorner.getLatitude(), maxCorner.getLongitude()),
                maxDepth, capacity);
    }

    private QuadNode createNorthWestChild() {
        return new QuadNode(new GeoPoint(midLatitude, minCorner.getLongitude()),
                new GeoPoint(maxCorner.getLatitude(), midLongitude),
                maxDepth, capacity);
    }

    private QuadNode createSouthWestChild() {
        return new QuadNode(new GeoPoint(minCorner.getLatitude(), minCorner.getLongitude()),
                new GeoPoint(midLatitude, midLongitude),
                maxDepth, capacity);
    }

    /**
     * Checks this node's own regions before its children. Where regions overlap, the answer
     * therefore depends on tree placement and list order, not on size. Returns null when no region
     * contains the point.
     */
    final Geofence findRegion(final GeoPoint location) {
        if (location.isWithin(minCorner, maxCorner)) {
            for (final Geofence region : regions) {
                if (region.containsPoint(location)) {
                    return region;
                }
            }
            for (final QuadNode child : children) {
                if (child != null) {
                    Geofence result = child.findRegion(location);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Mutates and returns the given match, replacing its region only when a distance is strictly
     * smaller. A child is skipped when its rectangle is farther away than the best distance so
     * far. A child containing the point has rectangle distance 0 and is always visited. This
     * node's own rectangle is not tested.
     */
    final RegionDistance findNearest(RegionDistance nearestMatch, final GeoPoint location) {
        for (final Geofence region : regions) {
            double distance = region.distanceTo(location);
            if (distance < nearestMatch.getDistance()) {
                nearestMatch.setRegion(region);
                nearestMatch.setDistance(distance);
            }
        }
        for (final QuadNode child : children) {
            if (child != null) {
                if (!(child.boundary.distanceTo(location) <= nearestMatch.getDistance())) {
                    continue;
                }
                nearestMatch = child.findNearest(nearestMatch, location);

            }
        }
        return nearestMatch;
    }

    /**
     * Appends regions in pre-order: this node's own regions, then each child in slot order.
     */
    public void collectRegions(final List<Geofence> allRegions) {
        allRegions.addAll(regions);
        for (final QuadNode child : children) {
            if (child != null) {
                child.collectRegions(allRegions);
            }
        }
    }

    public void removeRegions(final Filter<Geofence> predicate) {
        final Iterator<Geofence> iterator = regions.iterator();
        while (iterator.hasNext()) {
            final Geofence region = iterator.next();
            if (predicate.accept(region)) {
                iterator.remove();
            }
        }
        // Each child is cleaned first, then removed when it has no regions and no children of its
        // own. Because pruning runs bottom-up, a whole empty branch disappears in one call.
        for (int i = 0; i < children.length; i++) {
            if (children[i] != null) {
                children[i].removeRegions(predicate);
                QuadNode child = children[i];
                if (child.regions.isEmpty()) {
                    boolean nullChildren = true;
                    for (final QuadNode grandchild : child.children) {
                        if (grandchild != null) {
                            nullChildren = false;
                            break;
                        }
                    }
                    if (nullChildren) {
                        children[i] = null;
                    }
                }
            }
        }
    }
}
