/*
 * Keeps gathered events in an in-memory list, in the order add was called.
 */
package com.jalvibex.library.events.manager;

import java.util.ArrayList;
import java.util.List;

public class ListEventsGatherer<T> implements EventsGatherer<T> {

    private final List<T> mEvents = new ArrayList<>();

    @Override
    public void add(T event) {
        mEvents.add(event);
    }

    public List<T> getAll() {
        // The live list itself, not a copy.
        return mEvents;
    }
}
