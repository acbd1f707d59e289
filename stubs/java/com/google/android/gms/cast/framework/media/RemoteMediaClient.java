/*
 * Stand-in for the Google Cast framework's com.google.android.gms.cast.framework.media.RemoteMediaClient
 * (play-services-cast-framework 18.1.0; the cast device and Play services are not available here): the media player
 * of the session's cast device. It keeps the loaded MediaInfo and the player state that load / play / pause / stop
 * give it, and tells the registered callbacks of each status change on the main thread, as the device's status
 * answers reach the real client.
 */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaStatus;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Callback> callbacks = new ArrayList<>();
    private MediaInfo mediaInfo;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;

    public void load(MediaLoadRequestData loadRequestData) {
        if (loadRequestData.getMediaInfo() == null) {
            // nothing to play: the device answers with an error, its status stays
            return;
        }
        mediaInfo = loadRequestData.getMediaInfo();
        setPlayerState(Boolean.FALSE.equals(loadRequestData.getAutoplay())
                ? MediaStatus.PLAYER_STATE_PAUSED : MediaStatus.PLAYER_STATE_PLAYING);
    }

    public void play() {
        if (mediaInfo != null) {
            setPlayerState(MediaStatus.PLAYER_STATE_PLAYING);
        }
    }

    public void pause() {
        if (mediaInfo != null) {
            setPlayerState(MediaStatus.PLAYER_STATE_PAUSED);
        }
    }

    public void stop() {
        if (mediaInfo != null) {
            mediaInfo = null;
            setPlayerState(MediaStatus.PLAYER_STATE_IDLE);
        }
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public int getPlayerState() {
        return playerState;
    }

    public void registerCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    private void setPlayerState(int state) {
        playerState = state;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // a copy: a callback may unregister itself
                for (Callback callback : new ArrayList<>(callbacks)) {
                    callback.onStatusUpdated();
                }
            }
        });
    }

    public static class Callback {

        public void onStatusUpdated() {
        }
    }
}
