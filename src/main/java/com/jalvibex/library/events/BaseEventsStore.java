/*
 * Common base for event stores. It holds a lock object, an optional maximum-timestamp filter, the
 * open output stream and a pending close-file task. It also coalesces background write requests:
 * at most one writeEventsToFiles task is queued on the storage worker until a subclass sets
 * mAreEventsCopied back to true.
 */
package com.jalvibex.library.events;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.util.LogWrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Future;

abstract class BaseEventsStore {

    protected final Object mEventsSyncObject = new Object();

    protected volatile Long mMaxTimestamp;
    protected volatile Future mCloseFileFuture;
    protected volatile boolean mAreEventsCopied = true;
    protected volatile String mEventsFilePath;

    protected OutputStream mOutputStream;

    /**
     * Four-byte buffer marked at position 0 on construction, so reset() returns it to the start.
     */
    protected final ByteBuffer mWorkerThreadBuffer = ByteBuffer.allocate(4);

    protected BaseEventsStore() {
        ((Buffer) mWorkerThreadBuffer).mark();
    }

    protected abstract void writeEventsToFiles();

    public abstract void writeEventsToFile(List<String> eventsFilePaths, long fromTimestamp, String destinationFilePath) throws IOException;

    public abstract void setEventsFilePath(String filePath, long generationTimestamp);

    public abstract String getEventsJson(List<String> eventsFilePaths, long fromTimestamp) throws IOException;

    public abstract void closeEventsFile();

    public void setMaxTimestamp(long maxTimestamp) {
        this.mMaxTimestamp = maxTimestamp;
    }

    protected boolean isActual(Event event) {
        // A null limit accepts every event. Otherwise the limit is inclusive: with a limit of
        // 5000, an event at 5000 passes and one at 5001 does not.
        return mMaxTimestamp == null || event.timestamp <= mMaxTimestamp;
    }

    protected void closeFileInternal() {
        OutputStream outputStream = mOutputStream;
        if (outputStream == null) { return; }

        // Close failures are swallowed, and the field is cleared regardless, so a later open
        // starts fresh.
        try { outputStream.close(); } catch (IOException e) { }
        mOutputStream = null;
    }

    protected void waitForCloseFileFuture(String logTag) {
        Future closeFileFuture = mCloseFileFuture;
        if (closeFileFuture != null) {
            // Blocks until a pending close finishes; a failure is logged, not rethrown.
            try {closeFileFuture.get();} catch (Exception e) {
                LogWrapper.logException(logTag, "mCloseFileFuture failed", e);
            }
        }
    }

    protected void submitWriteEventsTask() {
        // Once a task is submitted, the flag stays false until a subclass sets it true again, so
        // repeated calls queue nothing more.
        if (mAreEventsCopied) {
            JalvibexEnvironment.getInstance().getStorageWorker().submit(new Runnable() {
                @Override
                public void run() {
                    writeEventsToFiles();
                }
            });
            mAreEventsCopied = false;
        }
    }
}
