/*
 * Stores general events in files and reads them back as a versioned JSON file whose events list
 * holds everything gathered from the requested bundles; writing to a file uses the same version
 * under the events key.
 */
package com.jalvibex.library.events;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.events.manager.ListEventsGatherer;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.GeneralEventFile;

import java.io.IOException;
import java.util.List;

class GeneralEventsManager
        extends SimpleEventsStore<GeneralEvent> {

    private static final String sLogTag = GeneralEventsManager.class.getSimpleName();

    private static final int EVENTS_FILE_VERSION = 1;

    @Override
    public String getEventsJson(List<String> bundles, long generationTimestamp) throws IOException {
        GeneralEventFile file = new GeneralEventFile();
        file.version = EVENTS_FILE_VERSION;

        // Blocks until a pending file close finishes, so reading does not overlap a close still in
        // progress.
        waitForCloseFileFuture(sLogTag);

        ListEventsGatherer<GeneralEvent> gatherer = new ListEventsGatherer<>();

        getEvents(bundles, generationTimestamp, gatherer);
        file.events = gatherer.getAll();

        return JalvibexEnvironment.getInstance().getGson().toJson(file);
    }
    public GeneralEventsManager() {
        super(sLogTag);
    }

    @Override
    public void writeEventsToFile(List<String> bundles, long generationTimestamp, String eventFile) throws IOException {
        writeEventsToFile(bundles, generationTimestamp, eventFile, "events", EVENTS_FILE_VERSION);
    }
}
