package com.torlazo.fmworldapp.http.spotify_request.spotify_object;

import com.google.gson.annotations.SerializedName;

/*
 * Corpo della richiesta di creazione di una playlist (POST {user_id}/playlists)
 * */
public class PlaylistParams {
    String name;
    String description;
    @SerializedName("public")
    boolean isPublic;

    public PlaylistParams(String name, String description, boolean isPublic) {
        this.name = name;
        this.description = description;
        this.isPublic = isPublic;
    }
}
