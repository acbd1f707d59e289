package com.jalvibex.library.util;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {

    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    private ThreadUtils() {
    }

    public static void postToUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Runs at once on the UI thread, otherwise posts to it.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            postToUiThread(runnable);
        }
    }

    /**
     * Runs the task, trying again after delayMs up to attempts times; the last failure is logged.
     */
    public static boolean tryToRun(ThrowingRunnable runnable, int delayMs, int attempts, String logTag) {
        for (int i = 1; ; ++i) {
            try {
                runnable.run();
                return true;
            } catch (Exception e) {
                if (i >= attempts) {
                    LogWrapper.logException(logTag, "Failed after " + attempts + " attempts", e);
                    return false;
                }
            }
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
