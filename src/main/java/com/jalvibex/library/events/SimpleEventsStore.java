/*
 * Keeps events in memory and writes them in batches to a fragment file on the storage worker, then
 * reads the fragments back for export. addEvent and addEvents add events under mEventsSyncObject
 * and queue a write. writeEventsToFiles takes the pending list and appends it as a 4-byte
 * big-endian length followed by the Java-serialized list. getEvents reads those frames back,
 * filters them by timestamp and passes them to a gatherer. setEventsFilePath must be called before
 * events are stored. Events flagged to be kept while no file is open wait in mInitialEvents until
 * the next path is set.
 */
package com.jalvibex.library.events;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.events.manager.EventsGatherer;
import com.jalvibex.library.events.manager.WriterEventsGatherer;
import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.util.FileUtils;
import com.jalvibex.library.util.LogWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

/**
 *
 * Base implementation of all events managers. Stores all events in single list and handles all events in the same way.
 *
 *
 * @param <T> Specifying types derived from {@link com.jalvibex.library.serverapi.data.event.Event}
 */

abstract class SimpleEventsStore<T extends Event> extends BaseEventsStore {

    /**
     * Holds events added since the last batch was written. It is changed only under
     * mEventsSyncObject.
     */
    private final ArrayList<T> mEvents;
    /**
     * Holds events that arrived while no file was open, or that isActual rejected, and were
     * flagged to be kept. They are re-stamped and stored when the next file path is set.
     */
    private final ArrayList<T> mInitialEvents;
    /**
     * Holds events left unwritten when a file was closed. getEventsToWrite prefers this list until
     * a write clears it.
     */
    private ArrayList<T> mPreviousFragmentEvents;
    private String mLogTag;

    /**
    *
    * Constructor
    *
    * @param logTag Tag for logging
    */

    protected SimpleEventsStore(final String logTag) {

        mEvents = new ArrayList<>();
        mInitialEvents = new ArrayList<>();
        mLogTag = logTag;
    }

    @Override
    public void setEventsFilePath(final String filePath, final long endTimestamp) {

        // Cleared before the lock is taken and before the old file is closed.
        mMaxTimestamp = null;
        synchronized (mEventsSyncObject) {
            // Closes any open file first, so its pending events go into mPreviousFragmentEvents
            // before the new path is set.
            closeEventsFile();
            mEventsFilePath = filePath;
            if (!mInitialEvents.isEmpty()) {
                for (final T logEvent : mInitialEvents)
                {
                    // Every held event gets the new file's endTimestamp, whatever time it first
                    // had.
                    logEvent.timestamp = endTimestamp;
                }
                // Passing the list through a HashSet drops events that are equal under their
                // equals and hashCode, and it does not keep the original order. Because the events
                // go through addEvents, any that are still not actual are dropped rather than held
                // again.
                addEvents(new ArrayList<T>(new HashSet<>(mInitialEvents)));
                mInitialEvents.clear();
            }
        }
    }

    @Override
    public void closeEventsFile() {

        synchronized (mEventsSyncObject) {
            // With no open file, closing does nothing, and calling it twice queues only one close
            // task.
            if (mEventsFilePath == null) {
                return;
            }
            if (mEvents.size() > 0) {
                // Moves pending events aside, so events added after a new path is set stay
                // separate from them.
                mPreviousFragmentEvents = new ArrayList<>(mEvents);
                mEvents.clear();
            }
            mCloseFileFuture = JalvibexEnvironment.getInstance().getStorageWorker().submit(new Runnable() {
                @Override
                public void run() {
                    closeFileInternal();
                }
            });
            // With the path cleared, addEvent keeps or drops incoming events until
            // setEventsFilePath is called again.
            mEventsFilePath = null;
        }
    }

    public void addEvents(final List<T> eventsList) {

        synchronized (mEventsSyncObject) {
            if (mEventsFilePath == null) {
                return;
            }

            boolean write = false;
            for (final T event : eventsList) {
                // The |= operator does not short-circuit, so every event in the list is offered to
                // addEventInternal. A single write task is then queued if at least one was
                // accepted.
                write |= addEventInternal(event, false);
            }

            if (!write) {
                return;
            }

            submitWriteEventsTask();
        }
    }

    public void addEvent(final T event, final boolean copyEventWhenClosed) {

        synchronized (mEventsSyncObject) {
            if (mEventsFilePath == null) {
                // With no open file, only events flagged copyEventWhenClosed are kept, and the
                // rest are discarded.
                if (copyEventWhenClosed) {
                    mInitialEvents.add(event);
                }
                return;
            }

            if (!addEventInternal(event, copyEventWhenClosed)) {
                return;
            }

            submitWriteEventsTask();
        }
    }

    protected boolean addEventInternal(final T event, final boolean copyEventWhenClosed) {

        // An event that isActual rejects is never added to mEvents. It is held for the next file
        // only when the flag is set.
        if (!isActual(event)) {
            if (copyEventWhenClosed) {
                mInitialEvents.add(event);
            }
            return false;
        }
        mEvents.add(event);

        return true;
    }

    protected void writeEventsToFile(final List<String> eventsFilePaths, final long fromTimestamp, final String destinationFilePath, final String fileType, final int version) throws IOException {

        // The quoted braces are MessageFormat escapes. For example, fileType "logs" with version 1
        // gives the prefix {"logs":[ and the suffix ],"version":1}.
        final String prefix = MessageFormat.format("'{'\"{0}\":[", fileType);
        final String suffix = MessageFormat.format("],\"version\":{0}'}'", Integer.toString(version));

        // Waits for a pending close, as getEventsJson does, so the last fragment is read whole.
        waitForCloseFileFuture(mLogTag);
        FileUtils.deleteFile(destinationFilePath);

        final BufferedWriter writer = new BufferedWriter(new FileWriter(destinationFilePath));
        try {
            writer.append(prefix);
            getEvents(eventsFilePaths, fromTimestamp, new WriterEventsGatherer<>(writer, JalvibexEnvironment.getInstance().getGson()));

            writer.append(suffix);
        }
        finally {
            // The writer is flushed and closed even when reading fails, so a failed export leaves
            // a partial file without the suffix.
            writer.flush();
            writer.close();
        }
    }

    @SuppressWarnings("deprecation")
    protected void getEvents(List<String> eventsFilePaths, long fromTimestamp, EventsGatherer<T> gatherer) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        byte[] eventsBuffer = null;

        for (int i = 0; i < eventsFilePaths.size(); i++) {
            File eventsFile = new File(eventsFilePaths.get(i));
            if (!eventsFile.exists()) {
                continue;
            }

            BufferedInputStream inputStream = null;
            try {
                inputStream = new BufferedInputStream(new FileInputStream(eventsFilePaths.get(i)));
                // Each frame starts with a 4-byte length. A read that returns fewer bytes ends
                // this file, which is the normal end of a fragment.
                while (inputStream.read(buffer.array()) == 4) {
                    int eventsBytesCount = buffer.asIntBuffer().get(0);
                    // A zero or negative length marks a damaged frame. Reading stops for this file
                    // only, events already gathered are kept, and the next path is still
                    // processed.
                    if (eventsBytesCount <= 0) {
                        LogWrapper.warn(mLogTag, "Broken events file: [" + eventsFilePaths.get(i) + "]. Part bytes count is " + eventsBytesCount);
                        break;
                    }

                    if (eventsBuffer == null || eventsBuffer.length < eventsBytesCount) {
                        // The buffer is reused across frames and files and grows to one and a half
                        // times the needed size. For example, a 300-byte frame with no buffer, or
                        // with a smaller one, allocates 450 bytes.
                        eventsBuffer = new byte[eventsBytesCount * 3 / 2];
                    }

                    int bytesRead = inputStream.read(eventsBuffer, 0, eventsBytesCount);
                    // A short read means the frame was cut off, so this file is abandoned after
                    // the events it has already yielded.
                    if (bytesRead < eventsBytesCount) {
                        LogWrapper.warn(mLogTag, "Broken events file: [" + eventsFilePaths.get(i) + "]");
                        break;
                    }

                    List<T> localEvents = SerializationUtils.deserialize(eventsBuffer);

                    for (T event : localEvents) {
                        // The lower bound is inclusive: an event stamped exactly fromTimestamp is
                        // included.
                        if (event.timestamp >= fromTimestamp) {
                            gatherer.add(event);
                        }
                    }
                }
            }
            finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void writeEventsToFiles() {

        try {

            // The output stream is opened the first time a write runs for the current path. If the
            // file cannot be created, the method returns and the events stay pending.
            if (mOutputStream == null) {
                final File eventsFile = new File(mEventsFilePath);
                if (!FileUtils.createNewFileSilently(eventsFile, true)) {
                    return;
                }

                mOutputStream = new BufferedOutputStream(new FileOutputStream(eventsFile));
            }

            final ArrayList<T> localList;
            // Under the lock, the pending list is copied and cleared and the previous-fragment
            // list is dropped. Serialization and disk I/O then run outside the lock.
            synchronized (mEventsSyncObject) {
                final ArrayList<T> eventsToWrite = getEventsToWrite();
                localList = new ArrayList<>(eventsToWrite);
                eventsToWrite.clear();
                mPreviousFragmentEvents = null;
                mAreEventsCopied = true;
            }

            final byte[] objectBytes = SerializationUtils.serialize(localList);
            // Cast keeps the call bound to Buffer.reset() on older runtimes
            ((Buffer) mWorkerThreadBuffer).reset();
            // Writes the frame read by getEvents. For example, a 300-byte batch is written as the
            // bytes 00 00 01 2C followed by the 300 bytes.
            mWorkerThreadBuffer.putInt(objectBytes.length);
            mOutputStream.write(mWorkerThreadBuffer.array());
            mOutputStream.write(objectBytes);

            mOutputStream.flush();
        }
        catch (final Exception ex) {
            // Any failure is logged and swallowed. The batch taken from the lists above is not put
            // back.
            LogWrapper.logException(mLogTag, "Couldn't write events to file [" + mEventsFilePath + "]", null);
        }
    }

    /**
     * Returns the live list, not a copy, so the caller's clear() also empties the stored list.
     */
    private ArrayList<T> getEventsToWrite() {

        return mPreviousFragmentEvents == null ? mEvents : mPreviousFragmentEvents;
    }

}
