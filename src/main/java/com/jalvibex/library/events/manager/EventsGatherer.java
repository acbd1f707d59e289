package com.jalvibex.library.events.manager;

import java.io.IOException;

/**
 * Receives the events read back from the fragment files.
 */
public interface EventsGatherer<T> {
    void add(T event) throws IOException;
}
