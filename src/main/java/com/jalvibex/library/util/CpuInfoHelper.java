package com.jalvibex.library.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * CPU usage of the system and of this process between two readings of /proc (in percent; -1 when
 * unknown, e.g. where /proc/stat is not readable).
 */
public class CpuInfoHelper {

    public static class CpuUsageInfo {
        public float TotalCpuUsage = -1;
        public float ProcessCpuUsage = -1;
    }

    /**
     * The last two readings: {total jiffies, idle jiffies} of the system and the process's jiffies.
     */
    public static class CpuUsageRawData {
        private long[] mPreviousSystem;
        private long[] mCurrentSystem;
        private long mPreviousProcess = -1;
        private long mCurrentProcess = -1;

        public void update(long[] systemStat, long processStat) {
            mPreviousSystem = mCurrentSystem;
            mPreviousProcess = mCurrentProcess;
            mCurrentSystem = systemStat;
            mCurrentProcess = processStat;
        }

        public boolean isFilled() {
            return mPreviousSystem != null && mCurrentSystem != null;
        }
    }

    /**
     * {total, idle} jiffies from the first line of /proc/stat, or null.
     */
    public long[] readSystemStat() {
        String line = readFirstLine("/proc/stat");
        if (line == null || !line.startsWith("cpu ")) {
            return null;
        }
        String[] parts = line.trim().split("\\s+");
        long total = 0;
        for (int i = 1; i < parts.length; ++i) {
            total += Long.parseLong(parts[i]);
        }
        long idle = Long.parseLong(parts[4]) + (parts.length > 5 ? Long.parseLong(parts[5]) : 0);
        return new long[]{total, idle};
    }

    /**
     * utime + stime jiffies of the process from /proc/[pid]/stat, or -1.
     */
    public long readProcessStat(int pid) {
        String line = readFirstLine("/proc/" + pid + "/stat");
        if (line == null || line.lastIndexOf(')') < 0) {
            return -1;
        }
        String[] parts = line.substring(line.lastIndexOf(')') + 2).split("\\s+");
        // Fields after the command name start at state (field 3); utime and stime are fields 14 and 15.
        return Long.parseLong(parts[11]) + Long.parseLong(parts[12]);
    }

    public void fillCpuUsageInfo(CpuUsageRawData data, CpuUsageInfo info) {
        long totalDelta = data.mCurrentSystem[0] - data.mPreviousSystem[0];
        long idleDelta = data.mCurrentSystem[1] - data.mPreviousSystem[1];
        if (totalDelta <= 0) {
            info.TotalCpuUsage = -1;
            info.ProcessCpuUsage = -1;
            return;
        }
        info.TotalCpuUsage = 100f * (totalDelta - idleDelta) / totalDelta;
        info.ProcessCpuUsage = data.mPreviousProcess < 0 || data.mCurrentProcess < 0 ? -1
                : 100f * (data.mCurrentProcess - data.mPreviousProcess) / totalDelta;
    }

    private static String readFirstLine(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            return reader.readLine();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
