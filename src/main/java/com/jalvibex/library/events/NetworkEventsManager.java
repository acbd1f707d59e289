/*
 * Collects network events through the shared event store and turns stored batches into a versioned
 * document. It works the same way as the log manager: getEventsJson waits for a pending close,
 * gathers events from the given files into a list and serializes a NetworkEventFile with Gson.
 * writeEventsToFile streams the same data to disk under the "events" key.
 */
package com.jalvibex.library.events;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.events.manager.ListEventsGatherer;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.serverapi.data.event.NetworkEventFile;

import java.io.IOException;
import java.util.List;

/**
 * The class is package-private with a protected constructor, so only code in this package can
 * create or extend it.
 */
class NetworkEventsManager extends SimpleEventsStore<NetworkEvent> {

    private static final String sLogTag = NetworkEventsManager.class.getSimpleName();

    private static final int EVENTS_FILE_VERSION = 1;

    protected NetworkEventsManager() {

        super(sLogTag);
    }

    @Override
    public String getEventsJson(List<String> eventFilePaths, long fromTimestamp) throws IOException {

        final NetworkEventFile eventsFile = new NetworkEventFile();
        eventsFile.version = EVENTS_FILE_VERSION;
        // Waits for the close task queued by closeEventsFile, so the last fragment is complete
        // before getEvents reads the files.
        waitForCloseFileFuture(sLogTag);
        final ListEventsGatherer<NetworkEvent> list = new ListEventsGatherer<>();
        getEvents(eventFilePaths, fromTimestamp, list);
        eventsFile.events = list.getAll();

        return JalvibexEnvironment.getInstance().getGson().toJson(eventsFile);
    }

    @Override
    public void writeEventsToFile(List<String> sourcePaths, long fromTimestamp, String destinationPath) throws IOException {

        // Uses "events" as the array key and EVENTS_FILE_VERSION as the version, giving a file
        // shaped like {"events":[...],"version":1}.
        writeEventsToFile(sourcePaths, fromTimestamp, destinationPath, "events", EVENTS_FILE_VERSION);
    }
}
