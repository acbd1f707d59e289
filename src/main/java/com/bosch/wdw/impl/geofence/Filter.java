/*
 * Abstract predicate: subclasses decide in accept whether a value passes.
 */
package com.bosch.wdw.impl.geofence;

public abstract class Filter<T> {
    public abstract boolean accept(final T toCheck);
}
