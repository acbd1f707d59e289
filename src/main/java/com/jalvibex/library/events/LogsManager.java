/*
 * Collects log events through the shared event store and turns the stored batches into a log
 * document. getEventsJson builds the whole document in memory and returns it as a string.
 * writeEventsToFile streams the same content into a file instead.
 */
package com.jalvibex.library.events;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.events.manager.ListEventsGatherer;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.library.serverapi.data.event.LogFile;

import java.io.IOException;
import java.util.List;

/**
 *
 * Manager for application logs
 *
 */

public class LogsManager extends SimpleEventsStore<LogEvent> {

    private static final String sLogTag = LogsManager.class.getSimpleName();
    /**
     * Written as the "version" field by both output paths, so the JSON string and the streamed
     * file always carry the same number.
     */
    private static final int LOG_FILE_VERSION = 1;

    public LogsManager() {

        super(sLogTag);
    }

    @Override
    public String getEventsJson(List<String> eventsFilePaths, long fromTimestamp) throws IOException {

        final LogFile logFile = new LogFile();
        logFile.version = LOG_FILE_VERSION;
        // Waits for any close task queued by closeEventsFile before the files are read back, so a
        // fragment that is still being closed is not read half-written.
        waitForCloseFileFuture(sLogTag);
        final ListEventsGatherer<LogEvent> gatherer = new ListEventsGatherer<>();
        // Only events with a timestamp at or after fromTimestamp are gathered, in file order and
        // then in stored order within each file.
        getEvents(eventsFilePaths, fromTimestamp, gatherer);
        logFile.logs = gatherer.getAll();
        return JalvibexEnvironment.getInstance().getGson().toJson(logFile);
    }

    @Override
    public void writeEventsToFile(List<String> sourcePaths, long fromTimestamp, String destinationPath) throws IOException {

        // Streams the events under the "logs" key, matching the field that getEventsJson fills.
        // For example, with version 1 this gives {"logs":[...],"version":1} without holding every
        // event in memory.
        writeEventsToFile(sourcePaths, fromTimestamp, destinationPath, "logs", LOG_FILE_VERSION);
    }
}
