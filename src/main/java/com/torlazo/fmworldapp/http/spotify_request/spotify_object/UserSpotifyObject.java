package com.torlazo.fmworldapp.http.spotify_request.spotify_object;

/*
 * Utente spotify corrente (GET me); nessun campo viene letto dall'app
 * */
public class UserSpotifyObject {
}
