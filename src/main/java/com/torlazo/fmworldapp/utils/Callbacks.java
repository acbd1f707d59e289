package com.torlazo.fmworldapp.utils;

/** Answers of ConnectionManager; callers override what they need and may call super. */
public abstract class Callbacks {

    public void onRadioFreqPerLocation(String cityName, String frequency) {
    }

    public void onError(String error) {
        LOG.error("Callbacks", error);
    }
}
