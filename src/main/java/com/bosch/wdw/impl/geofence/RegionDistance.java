/*
 * Mutable pair of a region and its distance to a location as given by Geofence.distanceTo.
 * QuadNode.findNearest updates one instance in place while it searches.
 */
package com.bosch.wdw.impl.geofence;

public final class RegionDistance {

    private Geofence region;
    private double distance;

    RegionDistance(final Geofence reg, final double dist) {
        this.region = reg;
        this.distance = dist;
    }

    public Geofence getRegion() {
        return this.region;
    }

    public void setRegion(Geofence region) {
        this.region = region;
    }

    public double getDistance() {
        return this.distance;
    }

    public void setDistance(double distance){
        this.distance = distance;
    }
}
