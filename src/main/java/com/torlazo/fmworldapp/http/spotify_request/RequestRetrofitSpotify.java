package com.torlazo.fmworldapp.http.spotify_request;

import com.torlazo.fmworldapp.http.spotify_request.spotify_object.DeleteSpotifyTracksParams;
import com.torlazo.fmworldapp.http.spotify_request.spotify_object.PlaylistParams;
import com.torlazo.fmworldapp.http.spotify_request.spotify_object.PlaylistSpotifyObject;
import com.torlazo.fmworldapp.http.spotify_request.spotify_object.PlaylistsSpotifyCallObject;
import com.torlazo.fmworldapp.http.spotify_request.spotify_object.SpotifyTrackObject;
import com.torlazo.fmworldapp.http.spotify_request.spotify_object.UserSpotifyObject;
import com.torlazo.fmworldapp.http.spotify_request.spotify_object.tracks_for_playlist.PlaylistTracksSpotifyCallObject;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface RequestRetrofitSpotify {

    // dati dell'utente spotify corrente
    // String authorization -> bearer token
    @GET("me")
    Call<UserSpotifyObject> getSpotifyUser(@Header("Authorization") String authorization);

    // oggetto dei parametri per creare una playlist
    // String userId       -> id user su spotify
    // PlaylistParams params-> oggetto con i parametri per la creazione della playlist
    @POST("{user_id}/playlists")
    Call<PlaylistSpotifyObject> createPlaylist(@Header("Authorization") String authorization,
                                                               @Path("user_id") String userId,
                                                               @Body PlaylistParams params);

    // playlist dell'utente corrente
    // int limit       -> limite di playlist da ricevere
    @GET("me/playlists")
    Call<PlaylistsSpotifyCallObject> getListCurrentUserPlaylists(@Header("Authorization") String authorization,@Query("limit") int limit);

    // oggetto dei parametri per la ricerca della canzone
    // String query       -> parametro della richiesta
    // int limit          -> limite di canzoni da ricevere
    @GET("search")
    Call<SpotifyTrackObject> getTrack(@Header("Authorization") String authorization,
                                                      @Query("q") String query,
                                                      @Query("type") String type,
                                                      @Query("limit") int limit);

    /*
     * Rimuovi una canzone da una playlist
     * */
    @HTTP(method = "DELETE", path = "playlists/{playlist_id}/tracks", hasBody = true)
    Call<HashMap<String, Object>> removeTracksFromPlaylist(@Header("Authorization") String authorization,
                                                           @Path("playlist_id") String idPlaylist,
                                                           @Body DeleteSpotifyTracksParams params);

    /*
     * Aggiungi una canzone a una playlist
     * */
    @POST("playlists/{playlist_id}/tracks")
    Call<HashMap<String, Object>> addTrackToPlaylist(@Header("Authorization") String authorization,
                                                     @Path("playlist_id") String idPlaylist,
                                                     @Query(value = "uris", encoded = false) String idTrack
                                                     );

    // dati get all tracks in playlist
    // String authorization -> bearer token
    // String idPlaylist    -> id della playlist della quale cerchiamo i brani
    @GET("playlists/{playlist_id}/tracks")
    Call<PlaylistTracksSpotifyCallObject> getAllTracksInPlaylist(@Header("Authorization") String authorization,
                                                                 @Path("playlist_id") String idPlaylist);
}
