/*
 * Stores internal log events per fragment file, caps how many one fragment accepts, and reads them
 * back into a versioned InternalLogFile, as an object or as JSON. The cap counter is reset
 * whenever a new file path is set, which starts a new fragment.
 */
package com.jalvibex.library.events;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.events.manager.ListEventsGatherer;
import com.jalvibex.library.serverapi.data.event.InternalLogEvent;
import com.jalvibex.library.serverapi.data.event.InternalLogFile;

import java.io.IOException;
import java.util.List;

class InternalLogsManager extends SimpleEventsStore<InternalLogEvent> {

    private static final String sLogTag = InternalLogsManager.class.getSimpleName();

    private static final int EVENTS_FILE_VERSION = 1;

    /**
     * At most 200 ordinary logs per fragment, plus one marker log when the next one arrives.
     */
    private static final int MAX_EVENTS_IN_FRAGMENT = 200;
    private volatile int mEventsInFragmentCount;

    public InternalLogsManager() {
        super(sLogTag);
    }

    public InternalLogFile getInternalLogFile(List<String> bundles, long generationTimestamp) throws IOException {
        InternalLogFile internalLogFile = new InternalLogFile();
        internalLogFile.version = EVENTS_FILE_VERSION;

        waitForCloseFileFuture(sLogTag);

        ListEventsGatherer<InternalLogEvent> gatherer = new ListEventsGatherer<>();
        getEvents(bundles, generationTimestamp, gatherer);

        internalLogFile.logs = gatherer.getAll();

        return internalLogFile;
    }

    @Override
    public String getEventsJson(List<String> bundles, long generationTimestamp) throws IOException {
        return JalvibexEnvironment.getInstance().getGson().toJson(getInternalLogFile(bundles, generationTimestamp));
    }

    @Override
    public void writeEventsToFile(List<String> bundles, long generationTimestamp, String eventFile) throws IOException {
        writeEventsToFile(bundles, generationTimestamp, eventFile, "logs", EVENTS_FILE_VERSION);
    }

    @Override
    public void setEventsFilePath(String eventFile, long generationTimestamp) {
        // Resetting before the super call makes the new file count from zero.
        mEventsInFragmentCount = 0;
        super.setEventsFilePath(eventFile, generationTimestamp);
    }

    @Override
    protected boolean addEventInternal(InternalLogEvent event, boolean copyEventWhenClosed) {
        if (!isActual(event)) {
            return false;
        }

        InternalLogEvent savedEvent = event;

        // Trace: counts 0 to 199 store events as given; at 200 a copy carrying the limit message
        // is stored instead, leaving the caller's event unchanged, and the count becomes 201;
        // after that every event is refused. If the store rejects an event the count stays, so the
        // marker is tried again with the next event.
        if (mEventsInFragmentCount == MAX_EVENTS_IN_FRAGMENT) {
            savedEvent = new InternalLogEvent(event);
            savedEvent.withMessage("Too many internal logs for the fragment.");
        }
        else if (mEventsInFragmentCount > MAX_EVENTS_IN_FRAGMENT) {
            return false;
        }

        boolean added = super.addEventInternal(savedEvent, copyEventWhenClosed);
        if (added) {
            mEventsInFragmentCount++;
        }
        return added;
    }
}
