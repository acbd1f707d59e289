/*
 * Describes one track for a removal request: its URI plus a list of zero-based positions where it
 * sits in a playlist. DeleteSpotifyTracksParams gathers these objects into the body of the DELETE
 * call that RequestRetrofitSpotify declares.
 */
package com.torlazo.fmworldapp.http.spotify_request.spotify_object;

import com.torlazo.fmworldapp.http.spotify_request.spotify_object.tracks_for_playlist.Item;
import com.torlazo.fmworldapp.http.spotify_request.spotify_object.tracks_for_playlist.Track;

import java.util.ArrayList;
import java.util.List;

public class BodyParamsTracks {
    String uri;
    List<Integer> positions;

    public BodyParamsTracks(PlaylistSpotifyObject playlist) {
        positions = new ArrayList<>();

    }

    public BodyParamsTracks(PlaylistSpotifyObject playlist, Track track) {
        positions = new ArrayList<>();
        uri = track.getUri();

        // cerca la posizione della canzone all'interno della playlist
        if(playlist != null
                && playlist.getTracks() != null
                && playlist.getTracks().getItems() != null) {
            // The counter is the zero-based index of the current item, and only the first item
            // whose id equals the track id is recorded. For example, ids [a, b, b] with track b
            // give positions [1]. If the playlist, its tracks or their items are null, positions
            // stays empty.
            int counter = 0;

            for (Item item: playlist.getTracks().getItems()) {
                if(item.getId().equals(track.getId())) {
                    positions.add(counter);
                    break;
                }

                counter++;
            }
        }
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public List<Integer> getPositions() {
        return positions;
    }

    public void setPositions(List<Integer> positions) {
        this.positions = positions;
    }

    public void addPosition(int position) {
        positions.add(position);
    }
}
