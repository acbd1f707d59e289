package com.torlazo.fmworldapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.torlazo.fmworldapp.R;

/**
 * Settings read in several places: the dark theme switch and the wrong-way-driver (Bosch) service choice, both
 * in the settings file of the app.
 */
public class HelperManager {

    private static final String BOSCH_SERVICE_KEY = "bosch_service_key";

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences(context.getString(R.string.SETTINGS_FILE_NAME), Context.MODE_PRIVATE);
    }

    public static boolean savedThemeDark(Context context) {
        return settings(context).getBoolean(context.getString(R.string.theme_key), false);
    }

    public static void setBoschService(Context context, boolean active) {
        settings(context).edit().putBoolean(BOSCH_SERVICE_KEY, active).apply();
    }

    public static boolean BoschServiceIsActive(Context context) {
        return settings(context).getBoolean(BOSCH_SERVICE_KEY, false);
    }

    /** The Bosch helper is shown at start until the user has chosen to turn the service on or not. */
    public static boolean shouldShowBoschServiceHelper(Context context) {
        return !settings(context).contains(BOSCH_SERVICE_KEY);
    }
}
