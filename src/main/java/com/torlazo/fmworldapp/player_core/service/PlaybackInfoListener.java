/*
 * Abstract callbacks through which the player reports playback state and metadata; completion
 * defaults to doing nothing.
 */
package com.torlazo.fmworldapp.player_core.service;

import android.support.v4.media.session.PlaybackStateCompat;

abstract public class PlaybackInfoListener {

    abstract public void onPlaybackStateChange(PlaybackStateCompat stateCompat);

    abstract public void onMetadataChange(String metadata);

    public void onPlaybackCompleted() {

    }
}
