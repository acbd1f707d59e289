/*
 * One timestamped value of a trace, stored as an untyped Object; the no-argument constructor uses
 * the current time.
 */
package com.jalvibex.library.serverapi.data.event;

/**
 * A trace's value from its timestamp on.
 */
public class TraceEvent extends Event {

    private static final long serialVersionUID = 1L;

    public Object value;

    public TraceEvent() {
    }

    public TraceEvent(long timestamp) {
        super(timestamp);
    }

    public TraceEvent withValue(Object value) {
        this.value = value;
        return this;
    }
}
