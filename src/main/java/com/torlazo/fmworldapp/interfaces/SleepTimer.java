/*
 * No-argument callback that fires through onTimeExpired.
 */
package com.torlazo.fmworldapp.interfaces;

public interface SleepTimer {
    void onTimeExpired();
}
