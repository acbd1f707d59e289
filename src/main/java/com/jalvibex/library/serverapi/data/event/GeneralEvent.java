/*
 * A named event with free-form params; the no-argument constructor stamps the current time, and
 * withName returns this for chaining.
 */
package com.jalvibex.library.serverapi.data.event;

import java.util.HashMap;

public class GeneralEvent extends Event {

    private static final long serialVersionUID = 1L;

    public String name;
    public HashMap<String, Object> params;

    public GeneralEvent() {
    }

    public GeneralEvent(long timestamp) {
        super(timestamp);
    }

    public GeneralEvent withName(String name) {
        this.name = name;
        return this;
    }
}
