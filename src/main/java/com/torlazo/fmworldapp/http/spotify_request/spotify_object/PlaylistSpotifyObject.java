package com.torlazo.fmworldapp.http.spotify_request.spotify_object;

import com.torlazo.fmworldapp.http.spotify_request.spotify_object.tracks_for_playlist.PlaylistTracksSpotifyCallObject;

/*
 * Playlist spotify: id, nome e brani (oggetto di paginazione con gli item della playlist)
 * */
public class PlaylistSpotifyObject {
    String id;
    String name;
    PlaylistTracksSpotifyCallObject tracks;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public PlaylistTracksSpotifyCallObject getTracks() {
        return tracks;
    }
}
