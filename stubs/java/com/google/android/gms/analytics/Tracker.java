/* Stand-in for play-services-analytics' Tracker: adds the screen name to each hit and queues it (see GoogleAnalytics). */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics mAnalytics;
    private String mScreenName;
    private boolean mAdvertisingIdCollection;

    Tracker(GoogleAnalytics analytics) {
        mAnalytics = analytics;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        mAdvertisingIdCollection = enabled;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (mScreenName != null)
            hit.put("&cd", mScreenName);
        // Here advertising-ID collection drives &aip, the anonymize-IP field, which the library
        // sets through setAnonymizeIp instead.
        hit.put("&aip", mAdvertisingIdCollection ? "0" : "1");
        mAnalytics.queue(hit);
    }
}
