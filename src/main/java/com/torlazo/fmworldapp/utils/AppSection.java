package com.torlazo.fmworldapp.utils;

/** Section of the app the radio grid shows: radios or TV channels. */
public enum AppSection {
    RADIO, TV
}
