/*
 * Reports a selected time, as a long, through onTimeSelected.
 */
package com.torlazo.fmworldapp.interfaces;

public interface TimerCallback {
    void onTimeSelected(long time);
}
