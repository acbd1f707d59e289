/*
 * Stores recorded touch events and writes them in a touch file at version 1, either as a JSON
 * string through the shared Gson instance or through the base store's file writer under the key
 * "events".
 */
package com.jalvibex.library.events;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.events.manager.ListEventsGatherer;
import com.jalvibex.library.serverapi.data.event.TouchEvent;
import com.jalvibex.library.serverapi.data.event.TouchFile;

import java.io.IOException;
import java.util.List;

class TouchesManager extends SimpleEventsStore<TouchEvent> {
    private static final String sLogTag = TouchesManager.class.getSimpleName();
    private static final int EVENTS_FILE_VERSION = 1;

    public TouchesManager() {
        super(sLogTag);
    }

    @Override
    public String getEventsJson(List<String> eventsFilePaths, long fromTimestamp) throws IOException {
        TouchFile file = new TouchFile();
        file.version = EVENTS_FILE_VERSION;

        // Waits for any pending file close in the base store before gathering, then collects
        // the files' events from fromTimestamp on.
        waitForCloseFileFuture(sLogTag);
        ListEventsGatherer<TouchEvent> gatherer = new ListEventsGatherer<>();
        getEvents(eventsFilePaths, fromTimestamp, gatherer);

        file.events = gatherer.getAll();

        return JalvibexEnvironment.getInstance().getGson().toJson(file);
    }

    @Override
    public void writeEventsToFile(List<String> eventsFilePaths, long fromTimestamp, String filePath) throws IOException {
        writeEventsToFile(eventsFilePaths, fromTimestamp, filePath, "events", EVENTS_FILE_VERSION);
    }
}
