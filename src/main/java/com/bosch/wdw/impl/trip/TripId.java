package com.bosch.wdw.impl.trip;

import java.util.UUID;

/**
 * A trip identified by a unique id and a timestamp.
 */
public final class TripId {

    private final UUID id;

    private long timestamp;

    /**
     * Constructor of the equivalent data object to a trip.
     *
     * @param tripId unique trip id which identifies the trip.
     */
    public TripId(final UUID tripId) {
        id = tripId;
        timestamp = 0L;
    }

    /**
     * @return unique Id
     */
    public final UUID getId() {
        return id;
    }

    /**
     * @return timestamp
     */
    public final long getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public final String toString() {
        return "TripId{"
                + "uniqueTripId=" + id
                + ", timestamp=" + timestamp
                + '}';
    }
}
