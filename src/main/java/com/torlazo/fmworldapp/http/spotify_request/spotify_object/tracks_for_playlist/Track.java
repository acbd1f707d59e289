/*
 * Track of the music web API filled by Gson with id, name and uri, exposed through getters only.
 */
package com.torlazo.fmworldapp.http.spotify_request.spotify_object.tracks_for_playlist;

/*
 * Brano spotify (id, nome, uri "spotify:track:...")
 * */
public class Track {
    String id;
    String name;
    String uri;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }
}
