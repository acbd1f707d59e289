/*
 * Stand-in for play-services-analytics (its implementation is not served; Google's servers are not rebuilt):
 * trackers collect hits locally, dispatchLocalHits writes them to the log.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final List<Map<String, String>> mPending = new ArrayList<>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null)
            sInstance = new GoogleAnalytics();
        return sInstance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker(this);
    }

    void queue(Map<String, String> hit) {
        synchronized (mPending) {
            mPending.add(hit);
        }
    }

    public void dispatchLocalHits() {
        synchronized (mPending) {
            for (Map<String, String> hit : mPending)
                Log.d("GoogleAnalytics", String.valueOf(hit));
            mPending.clear();
        }
    }
}
