package com.torlazo.fmworldapp.http.spotify_request.spotify_object.tracks_for_playlist;

import java.util.List;

/*
 * Pagina dei brani di una playlist (playlists/{playlist_id}/tracks)
 * */
public class PlaylistTracksSpotifyCallObject {
    List<Item> items;

    public List<Item> getItems() {
        return items;
    }
}
