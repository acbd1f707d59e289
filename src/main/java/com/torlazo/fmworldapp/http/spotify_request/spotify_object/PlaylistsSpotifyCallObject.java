package com.torlazo.fmworldapp.http.spotify_request.spotify_object;

import java.util.List;

/*
 * Risposta di me/playlists: pagina delle playlist dell'utente corrente
 * */
public class PlaylistsSpotifyCallObject {
    List<PlaylistSpotifyObject> items;

    public List<PlaylistSpotifyObject> getItems() {
        return items;
    }
}
