/*
 * Declares entry points for recording user-supplied general events and named trace values;
 * addUserTraceEvent also returns a boolean result.
 */
package com.jalvibex.library.events;

import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;

public interface UserEventsManager {

    /**
     * Adds a user event.
     * @param userEvent Event to add.
     */
    public void addUserEvent(final GeneralEvent userEvent);
    public boolean addUserTraceEvent(final String name, final TraceEvent traceEvent);
}
