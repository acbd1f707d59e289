package com.torlazo.fmworldapp.http.spotify_request.spotify_object.tracks_for_playlist;

/*
 * Elemento di una playlist: contiene il brano
 * */
public class Item {
    Track track;

    public Track getTrack() {
        return track;
    }

    // l'elemento della playlist è identificato dal suo brano
    public String getId() {
        return track != null ? track.getId() : null;
    }
}
