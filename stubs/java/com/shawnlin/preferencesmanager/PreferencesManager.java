/*
 * Stand-in for com.shawnlin:PreferencesManager (not served by the registry): the calls the app makes, kept in
 * the SharedPreferences file named with setName(...).init().
 */
package com.shawnlin.preferencesmanager;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {

    private static SharedPreferences sPreferences;

    private final Context mContext;
    private String mName;

    public PreferencesManager(Context context) {
        mContext = context;
        mName = context.getPackageName();
    }

    public PreferencesManager setName(String name) {
        mName = name;
        return this;
    }

    public void init() {
        sPreferences = mContext.getSharedPreferences(mName, Context.MODE_PRIVATE);
    }

    private static SharedPreferences prefs() {
        if (sPreferences == null)
            throw new IllegalStateException("PreferencesManager is not initialized: call init() first");
        return sPreferences;
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static String getString(String key) {
        return prefs().getString(key, "");
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putFloat(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }

    public static float getFloat(String key, float defValue) {
        return prefs().getFloat(key, defValue);
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
