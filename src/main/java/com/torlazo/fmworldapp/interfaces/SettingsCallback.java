/*
 * Reports the new boolean state of three settings, one method for each.
 */
package com.torlazo.fmworldapp.interfaces;

public interface SettingsCallback {
    void onLocationSetting(boolean check);
    void onNotificationSetting(boolean check);
    void onBoschSetting(boolean check);
}
