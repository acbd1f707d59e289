/*
 * Collects BodyParamsTracks entries into one list, which removeTracksFromPlaylist sends as its
 * DELETE body. The list starts empty, and addTracks appends without checking for duplicates.
 */
package com.torlazo.fmworldapp.http.spotify_request.spotify_object;

import java.util.ArrayList;
import java.util.List;

public class DeleteSpotifyTracksParams {
    List<BodyParamsTracks> tracks;

    public DeleteSpotifyTracksParams() {
        this.tracks = new ArrayList<>();
    }

    public List<BodyParamsTracks> getTracks() {
        return tracks;
    }

    /**
     * Passing null here makes a later addTracks throw NullPointerException.
     */
    public void setTracks(List<BodyParamsTracks> tracks) {
        this.tracks = tracks;
    }

    public void addTracks(BodyParamsTracks track) {
        this.tracks.add(track);
    }
}
