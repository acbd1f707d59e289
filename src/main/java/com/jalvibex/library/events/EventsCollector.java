/*
 * Pausable source reporting its latest trace events keyed by trace name.
 */
package com.jalvibex.library.events;

import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.HashMap;

public interface EventsCollector extends Pausable {

    HashMap<String, TraceEvent> getEventsState();

}
