package com.torlazo.fmworldapp.player_core.service;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;

/**
 * Player indipendente dall'implementazione usato da MediaPlaybackService.
 */
public abstract class PlayerAdapter {

    // riproduce lo streaming della radio descritta dal metadato
    public abstract void playFromMedia(MediaMetadataCompat metadata, Context context);

    public abstract MediaMetadataCompat getCurrentMedia();

    public abstract boolean isPlaying();

    // aggiunge / toglie la radio corrente dalle preferite
    public abstract void setFavorite();

    public final void play() {
        onPlay();
    }

    protected abstract void onPlay();

    public final void pause() {
        onPause();
    }

    protected abstract void onPause();

    public final void stop() {
        onStop();
    }

    protected abstract void onStop();
}
