/*
 * Represents one polygon region as an ordered vertex list, with its bounding box, id, country code
 * and a mutable label. containsPoint does an even-odd ray test. distanceTo uses that test to
 * return 0 for points inside, and otherwise returns the smallest distance to any edge. isInsideBox
 * lets the quad tree place a region by its bounding box alone.
 */
package com.bosch.wdw.impl.geofence;

import android.location.Location;

import java.util.List;

public final class Geofence {
    /**
     * The geometry below treats latitude as x and longitude as y. The list is stored as given, not
     * copied, so later changes to it reach containsPoint and distanceTo but not the bounding box.
     */
    private final List<GeoPoint> vertices;

    private final double minLatitude;
    private final double maxLatitude;
    private final double minLongitude;
    private final double maxLongitude;
    private final String id;
    private final String countryCode;
    private String label;

    public Geofence(final List<GeoPoint> polygonPoints, String id, String countryCode) {
        this.vertices = polygonPoints;
        this.id = id;
        this.countryCode = countryCode;

        // Starting at the infinities lets the first vertex set all four bounds; with no vertices
        // they stay infinite.
        double tmpMinLongitude = Double.POSITIVE_INFINITY;
        double tmpMinLatitude = Double.POSITIVE_INFINITY;
        double tmpMaxLatitude = Double.NEGATIVE_INFINITY;
        double tmpMaxLongitude = Double.NEGATIVE_INFINITY;

        for (GeoPoint point : polygonPoints) {
            tmpMinLatitude = Math.min(tmpMinLatitude, point.getLatitude());
            tmpMinLongitude = Math.min(tmpMinLongitude, point.getLongitude());

            tmpMaxLatitude = Math.max(tmpMaxLatitude, point.getLatitude());
            tmpMaxLongitude = Math.max(tmpMaxLongitude, point.getLongitude());
        }
        this.minLatitude = tmpMinLatitude;
        this.minLongitude = tmpMinLongitude;
        this.maxLatitude = tmpMaxLatitude;
        this.maxLongitude = tmpMaxLongitude;
    }

    /**
     * Edges join only neighbouring list entries, so the ring must repeat its first vertex at the
     * end to be closed, as GeoJSON rings and QuadNode's boundary do.
     */
    final boolean containsPoint(final GeoPoint location) {
        boolean isInside = false;
        for (int counter = 1; counter < vertices.size(); counter++) {
            double xi = vertices.get(counter).getLatitude();
            double yi = vertices.get(counter).getLongitude();

            double xj = vertices.get(counter - 1).getLatitude();
            double yj = vertices.get(counter - 1).getLongitude();

            // An edge counts when it straddles the point's longitude and its crossing latitude
            // lies above the point's latitude; an odd count means inside. The longitude range is
            // half-open, so a shared vertex is counted once. A flat edge with yi == yj fails both
            // range checks, so its division is never evaluated.
            if (((yi <= location.getLongitude() && location.getLongitude() < yj) ||
                    (yj <= location.getLongitude() && location.getLongitude() < yi))
                    && (location.getLatitude() < (xj - xi) * (location.getLongitude() - yi)
                    / (yj - yi) + xi)) {
                isInside = !isInside;
            }
        }
        return isInside;
    }

    /**
     * True when the whole bounding box lies in the inclusive rectangle from p1 (south-west) to p2
     * (north-east).
     */
    final boolean isInsideBox(final GeoPoint p1, final GeoPoint p2) {
        return (minLatitude >= p1.getLatitude() && maxLatitude <= p2.getLatitude())
                && (minLongitude >= p1.getLongitude() && maxLongitude <= p2.getLongitude());
    }

    /**
     * Returns 0 for a point inside, and otherwise the smallest distance in meters to any edge.
     * With fewer than two vertices the loop is skipped and positive infinity is returned.
     */
    final double distanceTo(final GeoPoint location) {
        if (containsPoint(location)) {
            return 0;
        }
        double closestDistance = Double.POSITIVE_INFINITY;
        for (int i = 0; i < vertices.size() - 1; i++) {
            final GeoPoint p1 = vertices.get(i);
            final GeoPoint p2 = vertices.get(i + 1);

            final double ab = distanceBetween(p1, location);
            final double bc = distanceBetween(p2, location);
            final double ac = distanceBetween(p2, p1);

            final boolean isAbHypotenuse, isObtuse;
            final double x, y;

            // ab, bc and ac are the sides of the triangle formed by p1, p2 and the location. When
            // a side touching the location is longest and its square exceeds the sum of the other
            // two squares, the angle at the opposite endpoint is obtuse. The perpendicular foot
            // then falls outside the segment, so the nearer endpoint gives the distance.
            if (bc > ac && bc > ab) {
                x = ac;
                y = ab;
                isObtuse = bc * bc > x * x + y * y;
                isAbHypotenuse = true;
            } else if (ab > ac && ab > bc) {
                x = ac;
                y = bc;
                isObtuse = ab * ab > x * x + y * y;
                isAbHypotenuse = true;
            } else {
                // When the segment itself is longest, or sides tie, the perpendicular foot is used
                // instead.
                isAbHypotenuse = false;
                isObtuse = false;
            }

            final double distance;
            if (isAbHypotenuse && isObtuse) {
                distance = Math.min(ab, bc);
            } else {
                final double abx = p2.getLatitude() - p1.getLatitude();
                final double aby = p2.getLongitude() - p1.getLongitude();
                final double acx = location.getLatitude() - p1.getLatitude();
                final double acy = location.getLongitude() - p1.getLongitude();
                // This is a plane projection in degrees: d is the cross product divided by the
                // squared edge length, and the location is shifted by d along the edge's normal.
                // Example: p1 (0,0), p2 (0,2) and location (1,1) give d = -0.5 and foot (0,1).
                final double d = (abx * acy - aby * acx) / (abx * abx + aby * aby);
                final double nearestLongitude = location.getLongitude() - abx * d;
                final double nearestLatitude = location.getLatitude() + aby * d;
                distance = distanceBetween(location, new GeoPoint(nearestLatitude, nearestLongitude));
            }

            if (distance < closestDistance) {
                closestDistance = distance;
            }
        }


        return closestDistance;
    }

    /**
     * Uses Android's ellipsoidal distance and reads only the first result slot, the distance in
     * meters.
     */
    private static double distanceBetween(final GeoPoint source, final GeoPoint target) {
        float[] result = new float[1];
        Location.distanceBetween(source.getLatitude(), source.getLongitude(),
                target.getLatitude(), target.getLongitude(), result);
        return result[0];
    }

    public String getId() {
        return id;
    }

    public String getCountryCode() {
        return countryCode;
    }

    /**
     * The label is the only mutable field, and the constructor leaves it null.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
