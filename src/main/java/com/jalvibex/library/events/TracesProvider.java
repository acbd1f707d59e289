/*
 * Declares the source of the current value of every trace, which is used to seed each new events
 * file.
 */
package com.jalvibex.library.events;

import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.HashMap;

public interface TracesProvider {

    /**
     * Gets the current state of all traces.
     * @return Returns a map where the key is an id of a trace and the value is the state of the trace.
     */
    HashMap<String, TraceEvent>     getEventsState();
}
