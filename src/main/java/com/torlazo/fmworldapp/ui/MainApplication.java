/*
 * Application object that sets up process-wide services before any activity runs: multidex, a
 * crash handler that shows a toast and then defers to the previous handler, the "PREFS" preference
 * store, analytics and Crashlytics. It restores the last saved location and the cached app data
 * from that store. It also keeps the current location with the time it was set and offers Google
 * Analytics helpers for screens, exceptions and events.
 */
package com.torlazo.fmworldapp.ui;

import android.content.Context;
import android.location.Location;
import android.widget.Toast;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.analytics.AnalyticsTrackers;
import com.torlazo.fmworldapp.http.API;
import com.shawnlin.preferencesmanager.PreferencesManager;

import java.util.Date;

public class MainApplication extends MultiDexApplication {

    public static final String PREF_APP_DATA = "app_data";
    public static final String PREF_LOC_LAT = "location_lat";
    public static final String PREF_LOC_LNG = "location_lng";

    private Location location;
    private Date lastLocationUpdate;

    private static MainApplication mInstance;
    private static GoogleAnalytics sAnalytics;
    private static Tracker sTracker;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes from secondary dex files can be
        // loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The previous handler is saved so the finally block still passes the crash on after the
        // toast, even if showing the toast throws.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
    {
        public void uncaughtException(Thread t, Throwable e)
        {
            try {
                if (e.getMessage() != null)
                    Toast.makeText(MainApplication.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(MainApplication.this, R.string.generic_error, Toast.LENGTH_SHORT).show();
            } finally {
                if (previousHandler != null) previousHandler.uncaughtException(t, e);
            }
        }
    });

        // getInstance returns null until this line has run.
        mInstance = this;

        // The store must be initialised before the getFloat and getString reads below.
        new PreferencesManager(this).setName("PREFS").init();

        sAnalytics = GoogleAnalytics.getInstance(this);

        FirebaseCrashlytics.getInstance();

        // Coordinates are stored as floats, with 0 meaning unset. A location is restored only if
        // both are non-zero, so a saved latitude of exactly 0 is not restored.
        float locLat = PreferencesManager.getFloat(PREF_LOC_LAT, 0);
        float locLng = PreferencesManager.getFloat(PREF_LOC_LNG, 0);

        if (locLat != 0 && locLng != 0) {
            Location l = new Location("");
            l.setLatitude(locLat);
            l.setLongitude(locLng);

            // setLocation also stamps lastLocationUpdate with the current time and writes the
            // coordinates back to the store.
            setLocation(l);
        }

        // Passes null to API when no app data has been stored.
        API.setCachedAppData(PreferencesManager.getString(PREF_APP_DATA, null));
    }

    public static synchronized MainApplication getInstance() {
        return mInstance;
    }

    public Location getLocation() {
        return location;
    }

    public Date getLastLocationUpdate() {
        return lastLocationUpdate;
    }

    /**
     * loc must be non-null. The coordinates are narrowed to float for storage, so after a restart
     * they come back with less precision.
     */
    public void setLocation(Location loc) {
        location = loc;
        lastLocationUpdate = new Date();
        PreferencesManager.putFloat(PREF_LOC_LAT, (float) loc.getLatitude());
        PreferencesManager.putFloat(PREF_LOC_LNG, (float) loc.getLongitude());
    }

    /**
     * Returns the APP tracker from AnalyticsTrackers, not the one built by getDefaultTracker.
     */
    public synchronized Tracker getGoogleAnalyticsTracker() {
        return AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
    }

    /***
     * Tracking screen view
     *
     * @param screenName screen name to be displayed on GA dashboard
     */
    public void trackScreenView(String screenName) {
        Tracker t = getGoogleAnalyticsTracker();

        // Set screen name.
        t.setScreenName(screenName);

        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());

        // Sends queued hits right away instead of waiting for the next dispatch.
        GoogleAnalytics.getInstance(this).dispatchLocalHits();
    }

    /***
     * Tracking exception
     *
     * @param e exception to be tracked
     */
    public void trackException(Exception e) {
        // A null exception is ignored; any other is sent as non-fatal, with a description built
        // from the current thread's name.
        if (e != null) {
            Tracker t = getGoogleAnalyticsTracker();

            t.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(
                            new StandardExceptionParser(this, null)
                                    .getDescription(Thread.currentThread().getName(), e))
                    .setFatal(false)
                    .build()
            );
        }
    }

    /***
     * Tracking event
     *
     * @param category event category
     * @param action   action of the event
     * @param label    label
     */
    public void trackEvent(String category, String action, String label) {
        Tracker t = getGoogleAnalyticsTracker();

        // Build and send an Event.
        t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());

    }

    /**
     * Built lazily from R.xml.global_tracker. It relies on sAnalytics, which onCreate sets, so it
     * must not be called before the application is created.
     */
    public synchronized Tracker getDefaultTracker() {
        if (sTracker == null) {
            sTracker = sAnalytics.newTracker(R.xml.global_tracker);
        }

        return sTracker;
    }



}
