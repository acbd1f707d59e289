/*
 * Player event listener covering loading, pause, play, stop, error text, realtime flag, metadata
 * text and a metadata image with its URL.
 */
package com.torlazo.fmworldapp.interfaces;

import android.graphics.Bitmap;

public interface PlayerStateChangedListener {

    void onPlayerLoading();

    void onPlayerPause();

    void onPlayerPlay();

    void onPlayerStop();

    void onPlayerError(String error);

    void onPlayerRealtime(boolean isRealtime);

    void onPlayerMetadata(String metadata, String trackName, String album);

    void onPlayerMetadataImage(String imageUrl, Bitmap image);

}
