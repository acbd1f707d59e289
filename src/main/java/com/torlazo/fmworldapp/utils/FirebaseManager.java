/*
 * A lazy singleton that wraps Firebase Analytics and Remote Config for the whole app. Event names
 * and config keys are the enum constants' name(), so renaming a constant changes what is logged or
 * read. The constructor registers the XML defaults, and the getters return those until a
 * fetchAndActivate through RemoteConfigFetchActivate succeeds.
 */
package com.torlazo.fmworldapp.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.torlazo.fmworldapp.R;

/** The app's Firebase use: analytics events by key, and remote config values (defaults in xml/remote_config_defaults). */
public class FirebaseManager {

    /**
     * Each constant's name is sent as the analytics event name.
     */
    public enum FIREBASE_KEY {
        Home_All_impression, Home_VisualRadio_impression, Home_World_impression, RadioPlay, RadioPlay_favorite,
        VisualRadioPlay, Radio_fullscreen_impression, Frequency_impression, Frequency_radio_play, Frequency_feedback,
        Region, City, Search, News_impression, MyFM_impression, Bosch_active, Bosch_deactive
    }

    public enum CATEGORY_EVENTS {
        TT, RV, WO
    }

    /**
     * The names must match the keys in remote_config_defaults and on the server.
     */
    public enum REMOTE_CONFIG_KEYS {
        hasCategories, news_limit, banner_text, banner_link
    }

    public interface RemoteConfigCallbacks {
        void onSuccess();

        void onError();
    }

    private static FirebaseManager mInstance;

    private final FirebaseAnalytics mFirebaseAnalytics;
    private final FirebaseRemoteConfig mRemoteConfig;

    private FirebaseManager(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Setting defaults is asynchronous, so a read made right away may still get the library's
        // own empty values (false, "").
        mRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; the application context
     * keeps it from holding an Activity.
     */
    public static synchronized FirebaseManager getInstance(Context context) {
        if (mInstance == null)
            mInstance = new FirebaseManager(context.getApplicationContext());
        return mInstance;
    }

    public void LogEvents(FIREBASE_KEY key) {
        mFirebaseAnalytics.logEvent(key.name(), new Bundle());
    }

    public void LogEvents(FIREBASE_KEY key, String value) {
        Bundle params = new Bundle();
        // The single value is sent as the ITEM_NAME parameter of the event.
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, value);
        mFirebaseAnalytics.logEvent(key.name(), params);
    }

    /** Fetches and activates the remote config, then tells the caller whether it worked. */
    public void RemoteConfigFetchActivate(Activity activity, final RemoteConfigCallbacks callbacks) {
        // Binding the listener to the activity means it is dropped when the activity stops, so a
        // slow fetch may never call back.
        mRemoteConfig.fetchAndActivate().addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                // Success means the task finished, even when its result is false because no new
                // values were activated.
                if (task.isSuccessful())
                    callbacks.onSuccess();
                else
                    callbacks.onError();
            }
        });
    }

    public boolean getConfigParametersBoolean(REMOTE_CONFIG_KEYS key) {
        return mRemoteConfig.getBoolean(key.name());
    }

    public String getConfigParametersString(REMOTE_CONFIG_KEYS key) {
        return mRemoteConfig.getString(key.name());
    }
}
