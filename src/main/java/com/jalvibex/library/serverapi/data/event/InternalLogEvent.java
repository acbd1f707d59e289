package com.jalvibex.library.serverapi.data.event;

/**
 * A log line of the library itself (mostly failures), kept per fragment or per generation.
 */
public class InternalLogEvent extends Event {

    private static final long serialVersionUID = 1L;

    public String tag;
    public String message;
    public Scope scope;

    public InternalLogEvent() {
    }

    public InternalLogEvent(InternalLogEvent other) {
        super(other.timestamp);
        tag = other.tag;
        message = other.message;
        scope = other.scope;
    }

    public InternalLogEvent withMessage(String message) {
        this.message = message;
        return this;
    }
}
