package com.torlazo.fmworldapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationResponse;
import com.torlazo.fmworldapp.http.CallbackApi;
import com.torlazo.fmworldapp.http.spotify_request.spotify_object.PlaylistSpotifyObject;
import com.torlazo.fmworldapp.http.spotify_request.spotify_object.tracks_for_playlist.Track;
import com.torlazo.fmworldapp.manager.SpotifyManager;

/**
 * The old player's (ui.PlayerActivity) way into the music service; the work is manager.SpotifyManager's, this
 * only hands the old calls on to it.
 */
public class SpotifyHelper {

    private static Context context;

    public static void init(Activity activity) {
        context = activity.getApplicationContext();
    }

    /** The sign-in answer (request code SpotifyManager.REQUEST_CODE) goes to SpotifyManager's listeners. */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != SpotifyManager.REQUEST_CODE)
            return;
        AuthenticationResponse response = AuthenticationClient.getResponse(resultCode, data);
        if (response.getType() == AuthenticationResponse.Type.TOKEN)
            SpotifyManager.getInstance().informListenerOnLogin(context, response);
        else if (response.getType() == AuthenticationResponse.Type.ERROR)
            SpotifyManager.getInstance().informListenerOnError();
    }

    /** Adds the track to the app's playlist; onSpotifyTrackAdded(track, playlist id, added). */
    public static void addTrackToPlaylist(final String track, final CallbackApi callback) {
        SpotifyManager.getInstance().insertTrackInSpotify(context, track, new SpotifyManager.AddTrackComplexCallback() {
            @Override
            public void onTrackAdded() {
                callback.onSpotifyTrackAdded(track, null, true);
            }

            @Override
            public void onTrackAlreadyAdded(PlaylistSpotifyObject playlist, Track existingTrack) {
                callback.onSpotifyTrackAdded(track, playlist.getId(), false);
            }

            @Override
            public void onError() {
                callback.onError("Spotify");
            }

            @Override
            public void onTokenExpired() {
                callback.onError("Spotify token");
            }
        });
    }
}
