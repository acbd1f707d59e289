package com.jalvibex.library.util;

/**
 * Delays for retries that grow by a factor: initial, initial * factor, ...; with stopAfterMaxCount
 * the series is finished after maxCount delays, otherwise it keeps the last delay.
 */
public class Timeouts {

    private final int mInitialMs;
    private final int mMaxCount;
    private final float mFactor;
    private final boolean mStopAfterMaxCount;
    private int mCount;

    public Timeouts(int initialMs, int maxCount, float factor, boolean stopAfterMaxCount) {
        mInitialMs = initialMs;
        mMaxCount = maxCount;
        mFactor = factor;
        mStopAfterMaxCount = stopAfterMaxCount;
    }

    public synchronized void reset() {
        mCount = 0;
    }

    public synchronized boolean isFinished() {
        return mStopAfterMaxCount && mCount >= mMaxCount;
    }

    public synchronized long next() {
        long delay = (long) (mInitialMs * Math.pow(mFactor, Math.min(mCount, mMaxCount - 1)));
        ++mCount;
        return delay;
    }
}
