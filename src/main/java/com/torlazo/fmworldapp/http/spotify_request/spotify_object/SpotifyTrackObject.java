/*
 * Gson target for the music search reply that keeps only tracks.items. Any other part of the reply
 * is dropped during parsing.
 */
package com.torlazo.fmworldapp.http.spotify_request.spotify_object;

import com.torlazo.fmworldapp.http.spotify_request.spotify_object.tracks_for_playlist.Track;

import java.util.List;

/*
 * Risposta della ricerca (search?type=track): {tracks: {items: [brani]}}
 * */
public class SpotifyTrackObject {
    Tracks tracks;

    public Tracks getTracks() {
        return tracks;
    }

    public static class Tracks {
        List<Track> items;

        public List<Track> getItems() {
            return items;
        }
    }
}
