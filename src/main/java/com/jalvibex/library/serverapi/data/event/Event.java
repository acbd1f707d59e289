package com.jalvibex.library.serverapi.data.event;

import java.io.Serializable;
import java.util.Date;

/**
 * Base of every recorded event; events are stored Java-serialized in the fragment files.
 */
public class Event implements Serializable {

    private static final long serialVersionUID = 1L;

    public long timestamp;

    public Event() {
        this(new Date().getTime());
    }

    public Event(long timestamp) {
        this.timestamp = timestamp;
    }
}
