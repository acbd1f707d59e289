/*
 * Fixed buffer thresholds for the video player, shared as plain integer constants.
 */
package com.torlazo.fmworldapp.ui.fragments;

public class VideoPlayerConfig {
    //player configuration
    public static final int MIN_BUFFER_DURATION = 3000;
    public static final int MAX_BUFFER_DURATION = 5000;
    public static final int MIN_PLAYBACK_START_BUFFER = 1500;
    public static final int MIN_PLAYBACK_RESUME_BUFFER = 5000;
}
