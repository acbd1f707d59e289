/*
 * Records named trace values as they change over time, keeps the newest value per key, and writes
 * batches of changed traces to an events file that is later merged into a JSON trace report.
 * addTrace records an event under mEventsSyncObject and schedules a write. writeEventsToFiles then
 * snapshots and clears the pending map on the worker thread and appends one length-prefixed
 * serialized record. setEventsFilePath closes the previous file and seeds the new one with the
 * provider's current state, while closeEventsFile parks pending traces so their last batch still
 * reaches the closed file. getEvents reads every record back, merges them per key, trims events
 * older than the buffer start and collapses consecutive repeated values.
 */
package com.jalvibex.library.events;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.events.manager.WriterEventsGatherer;
import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.serverapi.data.event.Trace;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.serverapi.data.event.TraceFile;
import com.jalvibex.library.util.FileUtils;
import com.jalvibex.library.util.LogWrapper;
import com.jalvibex.library.util.NumberUtils;
import com.jalvibex.library.util.ObjectUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.SerializationUtils;

/**
 * The pending-trace maps are guarded by mEventsSyncObject; mKeyToLastTraceMap is a concurrent map
 * because getLastTraceValue reads it without that lock.
 */
class TracesManager extends BaseEventsStore {

    /**
     * Told about value changes for the keys in sTraceKeysToNotify; it is copied into a local
     * before use because it can be replaced at any time.
     */
    private TracesListener                  mListener;
    /**
     * Supplies the full current trace state used to seed each new events file; when it is null, a
     * new file starts with no traces.
     */
    private TracesProvider                  mTracesProvider;

    /**
     * Written as the "version" field of both JSON outputs.
     */
    private static final int                EVENTS_FILE_VERSION     = 1;
    private static final String             sLogTag                 = TracesManager.class.getSimpleName();
    
    /**
     * Only changes to these keys reach mListener, and only through addTrace, never through the
     * seeding in setEventsFilePath.
     */
    private static final Set<String>        sTraceKeysToNotify      = new HashSet<>(Arrays.asList("network", "app_state"));

    /**
     * Maps keys to the last added trace event.
     */
    private final ConcurrentHashMap<String, TraceEvent> mKeyToLastTraceMap = new ConcurrentHashMap<>();

    /**
     * Maps keys to the added traces.
     */
    private final HashMap<String, Trace>    mKeyToTraceMap          = new HashMap<>();
    /**
     * Snapshot of pending traces taken by closeEventsFile; while it is non-null, the next write
     * uses it instead of the live map and then sets it back to null.
     */
    private HashMap<String, Trace>          mPreviousKeyToTraceMap;
    /**
     * Orders events by ascending timestamp so that removeOldEvents can scan from the oldest event.
     */
    private final Comparator<Event>         mEventsComparator       = new Comparator<Event>() {

        @Override
        public int compare(Event lhsEvent, Event rhsEvent) {
            return NumberUtils.compare(lhsEvent.timestamp, rhsEvent.timestamp);
        }
    };

    public TracesManager() {}

    public void setTracesProvider(final TracesProvider provider) {
        mTracesProvider = provider;
    }

    public void setListener(TracesListener listener) {
        this.mListener = listener;
    }
    
    public void registerTrace(final Trace trace) {
        // The entry is pending output and is removed by the next write or close that clears this
        // map.
        this.mKeyToTraceMap.put(trace.name, trace);
    }

    @Override
    public void setEventsFilePath(String filePath, final long bufferStartTimestamp) {
        // Discard max timestamp when changing the file path.
        mMaxTimestamp = null;

        synchronized (mEventsSyncObject) {
            // Closing first parks the old file's pending traces in mPreviousKeyToTraceMap before
            // the path is replaced.
            closeEventsFile();

            this.mEventsFilePath = filePath;

            if (mTracesProvider == null) {
                return;
            }

            final HashMap<String, TraceEvent> tracesState = mTracesProvider.getEventsState();
            if (tracesState.size() == 0) {
                return;
            }

            // Each current value is restamped to the buffer start and stored as a data event, with
            // no equality skip or notification, so the new file opens with every trace's state;
            // the provider's TraceEvent objects are modified in place.
            for (Map.Entry<String, TraceEvent> entry : tracesState.entrySet()) {
                entry.getValue().timestamp = bufferStartTimestamp;
                addTraceInternal(entry.getKey(), entry.getValue(), false, false, true);
            }

            submitWriteEventsTask();
        }
    }

    @Override
    public void closeEventsFile() {
        synchronized (mEventsSyncObject) {
            if (this.mEventsFilePath == null) {
                return;
            }

            // we need to use this map as a buffer, it will be copied and written to file later
            if (mKeyToTraceMap.size() > 0) {
                // The copy is what the pending write will still emit for the closed file; clearing
                // the live map lets new traces collect separately for the next file.
                mPreviousKeyToTraceMap = new HashMap<>(mKeyToTraceMap);
                mKeyToTraceMap.clear();
            }
            // Kept in mCloseFileFuture so that getEventsJson can wait for this close to finish
            // before reading the files.
            mCloseFileFuture = JalvibexEnvironment.getInstance().getStorageWorker().submit(new Runnable() {
                @Override
                public void run() {
                    closeFileInternal();
                }
            });
            // Cleared last, so addTrace calls that arrive afterwards update last values but store
            // no events until a new path is set.
            this.mEventsFilePath = null;
        }
    }

    /**
     * Get a last trace value for the provided key.
     * @param key Key to get value for.
     * @return Returns a value for the provided key or null if no value was found.
     */
    public Object getLastTraceValue(final String key) {
        // Reads the concurrent map without mEventsSyncObject; the value reflects every accepted
        // addTrace or seeding call, including calls made while no events file was set.
        if (mKeyToLastTraceMap.containsKey(key)) {
            return mKeyToLastTraceMap.get(key).value;
        }
        return null;
    }

    /**
     * Adds a trace event.
     * @param key The key used to identify the trace.
     * @param traceEvent The data associated with the trace.
     * @return True if the event has been added and scheduled for writing, false if it was skipped because
     * the value did not change or no events file is set.
     */
    public boolean addTrace(final String key, final TraceEvent traceEvent) {
        synchronized (mEventsSyncObject) {
            // An event is stored for output only when a file is open and isActual accepts it;
            // otherwise only the last value is updated. A value equal to the key's previous value
            // is rejected entirely.
            if (!addTraceInternal(key, traceEvent, true, true, mEventsFilePath != null && isActual(traceEvent))) {
                return false;
            }

            // With no file set, a changed value still updates the last value and notifies the
            // listener, but the method reports false.
            if (mEventsFilePath == null) {
                return false;
            }

            submitWriteEventsTask();

            return true;
        }
    }

    // Internal implementation of the addTrace method, it does not check mEventsFilePath
    private boolean addTraceInternal(final String key, final TraceEvent traceEvent,
                                     final boolean shouldSkipEqualValue,
                                     final boolean shouldNotifyOnTrace,
                                     final boolean isDataTrace) {
        // The trace type is fixed the first time a key appears in this map: null gives String, a
        // Boolean gives Bool, a value whose toString parses as a number (e.g. 42 or "3.5") gives
        // Number, and anything else (e.g. "wifi") gives String. Because writes clear this map, the
        // type is derived again from the next event after each write.
        if (!this.mKeyToTraceMap.containsKey(key)) {
            final Trace trace = new Trace().withName(key);
            if (traceEvent.value == null) {
                trace.type = Trace.Type.String.toString();
            } else if (traceEvent.value instanceof Boolean) {
                trace.type = Trace.Type.Bool.toString();
            } else if (org.apache.commons.lang3.math.NumberUtils.isNumber(traceEvent.value.toString())) {
                trace.type = Trace.Type.Number.toString();
            } else {
                trace.type = Trace.Type.String.toString();
            }
            this.mKeyToTraceMap.put(key, trace);
        }

        // A key with no previous value always counts as changed, so its first event is never
        // skipped.
        boolean isValueChanged = true;

        if (mKeyToLastTraceMap.containsKey(key)) {
            isValueChanged = !ObjectUtils.equals(mKeyToLastTraceMap.get(key).value, traceEvent.value);
        }

        if (shouldSkipEqualValue && !isValueChanged) {
            return false;
        }

        if (shouldNotifyOnTrace && isValueChanged && sTraceKeysToNotify.contains(key)) {
            final TracesListener listener = mListener;
            if (listener != null) {
                listener.onTrace(key, traceEvent.value);
            }
        }

        if (isDataTrace) {
            final Trace trace = mKeyToTraceMap.get(key);
            if (trace.events == null) {
                trace.events = new ArrayList<>();
            }
            // Events are appended in call order; getEvents sorts them by timestamp later.
            trace.events.add(traceEvent);
        }

        // Updated even when no event is stored, so equality checks and getLastTraceValue follow
        // the newest value whatever the file state.
        this.mKeyToLastTraceMap.put(key, traceEvent);
        return true;
    }

    @Override
    public String getEventsJson(final List<String> bufferFilePaths, final long bufferStartTimestamp) throws IOException {

        TraceFile traceFile = new TraceFile();
        traceFile.version = EVENTS_FILE_VERSION;

        // Waits for the pending close so the last batch of the closed file is on disk before it is
        // read.
        waitForCloseFileFuture(sLogTag);

        traceFile.traces = getEvents(bufferFilePaths, bufferStartTimestamp);

        return JalvibexEnvironment.getInstance().getGson().toJson(traceFile);
    }

    @Override
    public void writeEventsToFile(final List<String> bufferFilePaths, final long bufferStartTimestamp,
                                  final String outFilePath) throws IOException {
        // The single quotes escape the braces for MessageFormat, which gives the header
        // {"traces":[ and the footer ],"version":1}.
        final String traceFileJsonHeader    = MessageFormat.format("'{'\"{0}\":[", "traces");
        final String traceFileJsonFooter    = MessageFormat.format("],\"version\":{0}'}'", Integer.toString(EVENTS_FILE_VERSION));

        waitForCloseFileFuture(sLogTag);
        FileUtils.deleteFile(outFilePath);

        Writer writer = new BufferedWriter(new FileWriter(outFilePath));
        try {
            writer.append(traceFileJsonHeader);

            // Traces are passed one at a time through the gatherer between the header and footer,
            // rather than building the whole JSON string in memory.
            final Trace[] traces = getEvents(bufferFilePaths, bufferStartTimestamp);
            final WriterEventsGatherer<Trace> eventsGatherer = new WriterEventsGatherer<>(writer,
                    JalvibexEnvironment.getInstance().getGson());
            for (final Trace trace : traces) {
                eventsGatherer.add(trace);
            }

            writer.append(traceFileJsonFooter);
        } finally {
            writer.flush();
            writer.close();
        }
    }

    /**
     * Each file is a sequence of records: a 4-byte length in ByteBuffer's default big-endian
     * order, followed by that many bytes of a serialized HashMap from key to Trace, as appended by
     * writeEventsToFiles.
     */
    private Trace[] getEvents(final List<String> tracesFilePaths, final long bufferStartTimestamp) throws IOException {
        final HashMap<String, Trace> masterTraces = new HashMap<>();

        ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
        byte[] partBytes = null;
        for(int i = 0; i < tracesFilePaths.size(); ++i) {
            final File tracesFile = new File(tracesFilePaths.get(i));
            // Paths whose files don't exist are skipped, so an empty list or a list of missing
            // files yields an empty array.
            if (!tracesFile.exists()) {
                continue;
            }

            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(new FileInputStream(tracesFilePaths.get(i)));
                while (bis.read(lengthBuffer.array()) == 4) {
                    int partBytesCount = lengthBuffer.asIntBuffer().get(0);
                    // A non-positive length or a short payload stops reading this file only;
                    // records merged before that point are kept.
                    if (partBytesCount <= 0) {
                        LogWrapper.warn(sLogTag, "Broken touches file: [" + tracesFilePaths.get(i) +
                                "]. Part bytes count is " + partBytesCount);
                        break;
                    }

                    if (partBytes == null || partBytes.length < partBytesCount) {
                        // The scratch array grows with 50% headroom and is reused across records
                        // and files; e.g. a 200-byte record allocates 300 bytes, so a later
                        // 250-byte record needs no new array.
                        partBytes = new byte[partBytesCount * 3 / 2];
                    }

                    if (bis.read(partBytes, 0, partBytesCount) < partBytesCount) {
                        LogWrapper.warn(sLogTag, "Broken touches file: [" + tracesFilePaths.get(i) + "]");
                        break;
                    }

                    HashMap<String, Trace> traces = SerializationUtils.deserialize(partBytes);
                    for (Map.Entry<String, Trace> traceEntry : traces.entrySet()) {
                        // The first Trace seen for a key becomes the master and keeps its type;
                        // later records only add their events to it.
                        if (!masterTraces.containsKey(traceEntry.getKey())) {
                            masterTraces.put(traceEntry.getKey(), traceEntry.getValue());
                        } else if (traceEntry.getValue().events != null) {
                            final Trace masterTrace = masterTraces.get(traceEntry.getKey());
                            if (masterTrace.events == null) {
                                masterTrace.events = new ArrayList<>(traceEntry.getValue().events.size());
                            }
                            masterTrace.events.addAll(traceEntry.getValue().events);
                        }
                    }
                }
            } finally {
                if (bis != null) {
                    bis.close();
                }
            }
        }

        // Trimming runs before deduplication, so a value clamped to the buffer start can still
        // absorb later events with the same value.
        removeOldEvents(masterTraces, bufferStartTimestamp);
        removeRepeatedEvents(masterTraces);

        return masterTraces.values().toArray(new Trace[masterTraces.values().size()]);
    }

    /**
     * Removes traces which follow each other and have the same values.
     * @param masterTraces Traces to clean up.
     */
    private void removeRepeatedEvents(final HashMap<String, Trace> masterTraces) {
        // A trace with fewer than two events has nothing to collapse.
        for (Trace masterTrace : masterTraces.values()) {
            if (masterTrace.events == null || masterTrace.events.size() < 2) {
                continue;
            }

            // Keeps the first event of each run of equal values, so values a, a, b, b, a become a,
            // b, a. removeOldEvents has already sorted the list, so the kept event is the earliest
            // in each run.
            Object lastValue = masterTrace.events.get(0).value;
            int itemIndex = 1;
            while(itemIndex < masterTrace.events.size()) {
                if (ObjectUtils.equals(masterTrace.events.get(itemIndex).value, lastValue)) {
                    // Removing an event shifts the next one into itemIndex, so the index stays put
                    // and lastValue is unchanged.
                    masterTrace.events.remove(itemIndex);
                    continue;
                }

                lastValue = masterTrace.events.get(itemIndex).value;
                ++itemIndex;
            }
        }
    }

    private void removeOldEvents(final HashMap<String, Trace> masterTraces, final long bufferStartTimestamp) {
        for (Trace masterTrace : masterTraces.values()) {
            removeOldEvents(masterTrace.events, bufferStartTimestamp);
        }
    }

    private void removeOldEvents(final List<? extends Event> events, final long bufferStartTimestamp) {
        if (events == null) {
            return;
        }

        // Sorting first makes the events older than the buffer start a prefix of the list.
        Collections.sort(events, mEventsComparator);

        int indexToRemove = -1;
        for (int i = 0; i < events.size(); ++i) {
            if (events.get(i).timestamp < bufferStartTimestamp) {
                indexToRemove = i;
            } else {
                break;
            }
        }

        // The newest event before the start is kept and moved to the start, because it holds the
        // value in effect when the buffer begins; only older events are removed. E.g. with
        // timestamps 10, 20, 30 and a start of 25, the event at 20 becomes 25 and the one at 10 is
        // removed, leaving 25, 30.
        if (indexToRemove >= 0) {
            events.get(indexToRemove).timestamp = bufferStartTimestamp;
            --indexToRemove;
        }

        if (indexToRemove >= 0) {
            for (int i = 0; i <= indexToRemove; ++i) {
                events.remove(0);
            }
        }
    }

    @Override
    protected void writeEventsToFiles() {
        try {
            // The output stream is opened on the first write to a path; if the file can't be
            // created, the write is skipped and the pending traces stay for a later attempt.
            if (mOutputStream == null) {
                final File eventsFile = new File(mEventsFilePath);
                boolean createdNewFileSilently = FileUtils.createNewFileSilently(eventsFile, true);
                if (!createdNewFileSilently) {
                    return;
                }
                mOutputStream = new BufferedOutputStream(new FileOutputStream(eventsFile));
            }

            HashMap<String, Trace> keyToTraceMapCopy;

            // Lock while copying traces, mKeyToTraceMap could be modified by other threads at the same time.
            synchronized (mEventsSyncObject) {
                // The copy is serialized outside the lock. Clearing the source means each record
                // holds only the traces added since the previous write, and getEvents merges them
                // back together.
                HashMap<String, Trace> eventsToWrite = getEventsToWrite();
                keyToTraceMapCopy = new HashMap<>(eventsToWrite);
                eventsToWrite.clear();

                // Once the closed file's snapshot has been written, later writes go back to the
                // live map.
                mPreviousKeyToTraceMap = null;
                mAreEventsCopied = true;
            }

            final byte[] serializedTraces = SerializationUtils.serialize(keyToTraceMapCopy);

            ((Buffer) mWorkerThreadBuffer).reset();
            // The length prefix is written before the payload, matching the record format that
            // getEvents reads.
            mWorkerThreadBuffer.putInt(serializedTraces.length);

            mOutputStream.write(mWorkerThreadBuffer.array());
            mOutputStream.write(serializedTraces);

            mOutputStream.flush();
        } catch (Exception exc) {
            // Exceptions are logged and not rethrown, so a failed write does not propagate to the
            // worker.
            LogWrapper.logException(sLogTag, "Couldn't write events to file [" + mEventsFilePath + "]", null);
        }
    }

    private HashMap<String, Trace> getEventsToWrite() {
        // A snapshot from closeEventsFile takes priority; in that pass the live map is left
        // untouched and its traces wait for the following write.
        return (mPreviousKeyToTraceMap != null) ? mPreviousKeyToTraceMap : mKeyToTraceMap;
    }
}
