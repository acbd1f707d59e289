/*
 * Samples device metrics and reports each one as a timestamped trace event. resume starts a
 * one-second fixed-rate poll on a single-thread executor, and each poll sends its values to the
 * events manager. getEventsState runs one poll on the caller's thread and stores the latest value
 * for each key in mTracesState instead of sending it. pause cancels the schedule, and a later
 * resume starts a new one on the same executor. The CPU helper objects are reused between polls,
 * so CPU usage is reported only once the raw data holds enough samples.
 */
package com.jalvibex.library.events;

import android.content.Context;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.CpuInfoHelper;
import com.jalvibex.library.util.DeviceInfoProvider;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 *
 * Events collector that polls system info
 *
 */

public class SystemTracesGenerator implements EventsCollector {

    /**
     * Used as both the period and the unit count with TimeUnit.SECONDS, so polls start one second
     * apart.
     */
    private static final int POLL_SYSTEM_INFO_INTERVAL_SEC = 1;

    private ScheduledFuture mCurrentFuture;
    /**
     * Maps a trace key to its most recent value. Only getEventsState writes it, and it returns
     * this same map, not a copy.
     */
    private final HashMap<String, TraceEvent> mTracesState = new HashMap<>();
    private ScheduledThreadPoolExecutor mExecutor = new ScheduledThreadPoolExecutor(1);
    private final CpuInfoHelper mCpuInfoHelper = new CpuInfoHelper();
    private final CpuInfoHelper.CpuUsageInfo mCpuUsageInfo = new CpuInfoHelper.CpuUsageInfo();
    private final CpuInfoHelper.CpuUsageRawData mCpuUsageRawData = new CpuInfoHelper.CpuUsageRawData();
    /**
     * Read once at construction and used to read this process's CPU statistics on every poll.
     */
    private final int mProcessPid;
    private Context mContext;

    public SystemTracesGenerator(final Context context) {

        mProcessPid = android.os.Process.myPid();
        mContext = context;
    }

    @Override
    public synchronized void resume() {

        // Calling resume while a schedule is active does nothing, so polls never run twice per
        // interval.
        if (mCurrentFuture != null) {
            return;
        }

        final Runnable task = new Runnable() {
            @Override
            public void run() {

                pollSystemInfo(false);
            }
        };

        // An initial delay of zero runs the first poll at once.
        mCurrentFuture = mExecutor.scheduleAtFixedRate(task, 0, POLL_SYSTEM_INFO_INTERVAL_SEC, TimeUnit.SECONDS);
    }

    @Override
    public synchronized void pause() {

        if (mCurrentFuture == null) {
            return;
        }

        // cancel(false) stops future runs but lets a poll already running finish.
        mCurrentFuture.cancel(false);
        // Clearing the future lets a later resume schedule again on the same executor.
        mCurrentFuture = null;
    }

    @Override
    public HashMap<String, TraceEvent> getEventsState() {

        // The poll runs on the caller's thread, so the first call can take as long as a full
        // sample.
        pollSystemInfo(true);
        return mTracesState;
    }

    @SuppressWarnings("deprecation")
    private void pollSystemInfo(final boolean forceUpdateState) {

        // Every trace from one poll shares this timestamp.
        final long ts = new Date().getTime();

        final DeviceInfoProvider deviceInfoProvider = JalvibexEnvironment.getInstance().getDeviceInfoProvider();

        TraceEvent traceEvent = new TraceEvent(ts);
        traceEvent.value = deviceInfoProvider.getExternalStorageFreeSizeMb();
        save(SystemTraces.SD_CARD_FREE, traceEvent, forceUpdateState);

        traceEvent = new TraceEvent(ts);
        traceEvent.value = deviceInfoProvider.getExternalStorageSizeMb();
        save(SystemTraces.SD_CARD_TOTAL, traceEvent, forceUpdateState);

        traceEvent = new TraceEvent(ts);
        traceEvent.value = deviceInfoProvider.getInternalStorageFreeSizeMb();
        save(SystemTraces.DISK_MEMORY_FREE, traceEvent, forceUpdateState);

        traceEvent = new TraceEvent(ts);
        traceEvent.value = deviceInfoProvider.getFreeMemoryMb(mContext);
        save(SystemTraces.RAM_MEMORY_SYSTEM_FREE, traceEvent, forceUpdateState);

        traceEvent = new TraceEvent(ts);
        // The network status is stored as text, while the other values are numbers.
        traceEvent.value = deviceInfoProvider.getNetworkStatus(mContext).toString();
        save(SystemTraces.NETWORK_STATUS, traceEvent, forceUpdateState);

        // Fresh system and process stats are fed in on every poll, but usage is computed only when
        // the raw data reports itself filled. Until then, no CPU traces are produced.
        mCpuUsageRawData.update(mCpuInfoHelper.readSystemStat(), mCpuInfoHelper.readProcessStat(mProcessPid));
        if (mCpuUsageRawData.isFilled()) {
            mCpuInfoHelper.fillCpuUsageInfo(mCpuUsageRawData, mCpuUsageInfo);
            // A negative usage is skipped, so the CPU keys can be missing from a poll or from the
            // state map.
            if (mCpuUsageInfo.TotalCpuUsage >= 0) {
                traceEvent = new TraceEvent(ts);
                traceEvent.value = mCpuUsageInfo.TotalCpuUsage;
                save(SystemTraces.TOTAL_CPU_USAGE, traceEvent, forceUpdateState);
            }

            if (mCpuUsageInfo.ProcessCpuUsage >= 0) {
                traceEvent = new TraceEvent(ts);
                traceEvent.value = mCpuUsageInfo.ProcessCpuUsage;
                save(SystemTraces.APP_CPU_USAGE, traceEvent, forceUpdateState);
            }
        }
    }

    private void save(final String tag, final TraceEvent event, final boolean forceUpdateState) {

        // A forced update only overwrites the stored value for the key. Otherwise the event goes
        // to the events manager.
        if (forceUpdateState) {
            mTracesState.put(tag, event);
        }
        else {
            JalvibexEnvironment.getInstance().getEventsManager().addSystemTrace(tag, event);
        }
    }

}
