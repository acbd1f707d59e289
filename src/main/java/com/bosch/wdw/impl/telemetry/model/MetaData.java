/*
 * Immutable holder for the trip, fleet, hid and country code strings written to the meta section
 * of the telemetry JSON.
 */
package com.bosch.wdw.impl.telemetry.model;

public final class MetaData {
    private final String tripId;
    private final String fleetId;
    private final String hid;
    private final String countryCode;

    /**
     * Argument order is tripId, fleetId, hid, countryCode. All four are plain strings, so swapped
     * arguments still compile.
     */
    public MetaData(String tripId, String fleetId, String hid, String countryCode) {
        this.tripId = tripId;
        this.fleetId = fleetId;
        this.hid = hid;
        this.countryCode = countryCode;
    }

    public String getTripId() {
        return tripId;
    }

    public String getFleetId() {
        return fleetId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getHid() { return hid; }

    @Override
    public String toString() {
        // Labels the hid field as hId in the text.
        return "MetaData{"
                + "tripId='" + tripId + '\''
                + ", fleetId='" + fleetId + '\''
                + ", hId='" + hid + '\''
                + ", countryCode='" + countryCode + '\''
                + '}';
    }
}
