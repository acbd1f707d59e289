package com.bosch.wdw.impl.geofence;

public abstract class Filter2<T> {
    public abstract boolean accept(final T toCheck);
}
