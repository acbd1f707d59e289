/*
 * Stand-in for the Google Cast framework's com.google.android.gms.cast.MediaStatus (play-services-cast 18.1.0;
 * the cast device and Play services are not available here): the player states RemoteMediaClient reports.
 */
package com.google.android.gms.cast;

public class MediaStatus {

    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
}
