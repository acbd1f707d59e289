/*
 * Keeps one process-wide instance that builds a Google Analytics tracker the first time each
 * Target is asked for and then returns the same tracker. Both methods are synchronized, so
 * concurrent first calls share one instance and one tracker per target.
 */
package com.torlazo.fmworldapp.analytics;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.ui.MainApplication;

import java.util.HashMap;
import java.util.Map;

/** The app's Google Analytics trackers, one per target, made on first use from the app's tracker config. */
public final class AnalyticsTrackers {

    public enum Target {
        APP
    }

    private static AnalyticsTrackers sInstance;

    private final Map<Target, Tracker> mTrackers = new HashMap<>();

    private AnalyticsTrackers() {
    }

    public static synchronized AnalyticsTrackers getInstance() {
        if (sInstance == null)
            sInstance = new AnalyticsTrackers();
        return sInstance;
    }

    public synchronized Tracker get(Target target) {
        // Only the first request for a target builds a tracker. Later calls return the cached one,
        // so the tracker config is read once per target.
        if (!mTrackers.containsKey(target)) {
            Tracker tracker;
            switch (target) {
                case APP:
                // The default label shares the APP branch, so an enum constant added without its
                // own case also gets the global tracker config.
                default:
                    tracker = GoogleAnalytics.getInstance(MainApplication.getInstance()).newTracker(R.xml.global_tracker);
                    break;
            }
            mTrackers.put(target, tracker);
        }
        return mTrackers.get(target);
    }
}
