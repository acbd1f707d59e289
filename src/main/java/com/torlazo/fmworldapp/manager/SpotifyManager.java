/*
 * Keeps one shared Spotify session for the app and turns Web API requests, made through a Retrofit
 * client, into callback-driven operations. Login results go out to registered listeners. The
 * manager's own listener turns the token lifetime into an absolute expiry time and stores it in
 * SharedPreferences, and later operations reload it from there when needed. The main flow,
 * insertTrackInSpotify, chains asynchronous steps: a token check, a track search, a lookup of a
 * named playlist, and a duplicate check on that playlist's tracks. It then adds the track, creates
 * the playlist and adds it, or reports the track that is already there. Every request builds its
 * Bearer header from the in-memory currentResponse, so that field must be set before any request
 * method runs.
 */
package com.torlazo.fmworldapp.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.WebView;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.http.spotify_request.ApiUtilsSpotify;
import com.torlazo.fmworldapp.http.spotify_request.RequestRetrofitSpotify;
import com.torlazo.fmworldapp.http.spotify_request.spotify_object.AuthenticationResponseSpotify;
import com.torlazo.fmworldapp.http.spotify_request.spotify_object.BodyParamsTracks;
import com.torlazo.fmworldapp.http.spotify_request.spotify_object.DeleteSpotifyTracksParams;
import com.torlazo.fmworldapp.http.spotify_request.spotify_object.PlaylistParams;
import com.torlazo.fmworldapp.http.spotify_request.spotify_object.PlaylistSpotifyObject;
import com.torlazo.fmworldapp.http.spotify_request.spotify_object.PlaylistsSpotifyCallObject;
import com.torlazo.fmworldapp.http.spotify_request.spotify_object.SpotifyTrackObject;
import com.torlazo.fmworldapp.http.spotify_request.spotify_object.UserSpotifyObject;
import com.torlazo.fmworldapp.http.spotify_request.spotify_object.tracks_for_playlist.Item;
import com.torlazo.fmworldapp.http.spotify_request.spotify_object.tracks_for_playlist.PlaylistTracksSpotifyCallObject;
import com.torlazo.fmworldapp.http.spotify_request.spotify_object.tracks_for_playlist.Track;
import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationRequest;
import com.spotify.sdk.android.authentication.AuthenticationResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SpotifyManager {

    /**
     * Created eagerly when the class loads, so the constructor's login listener and the Retrofit
     * client exist before any caller uses getInstance.
     */
    private static final SpotifyManager ourInstance = new SpotifyManager();

    //region Spotify Variables
    public static final String SCOPES = "streaming," + "playlist-read-private," + "user-read-recently-played," + "user-library-modify," + "user-read-email," + "user-read-private," + "playlist-modify-private," + "playlist-modify-public";
    private static final String CLIENT_ID = "YOUR_SPOTIFY_CLIENT_ID";
    /**
     * Passed to every AuthenticationRequest built by authenticateSpotify, together with CLIENT_ID
     * and the token response type.
     */
    public static final String REDIRECT_URI = "com.torlazo.fmworldapp://callback";
    /**
     * Tags the login activity result, so any handler of that result must compare against this same
     * value.
     */
    public static final int REQUEST_CODE = 1337;
    /**
     * Playlists are matched by exact, case-sensitive equality with this text. If it changes, a
     * user's existing playlist is no longer found, and the next insert creates a new one.
     */
    public static final String PLAYLIST_NAME = "Brani che ti piacciono da FM-world";

    /**
     * Notified in insertion order. The constructor adds the manager's own listener first, so the
     * session is stored before other listeners run.
     */
    private ArrayList<SpotifyCallbacks> listeners = new ArrayList<>();

    /**
     * Holds the access token and an absolute expiry in epoch milliseconds, not a duration. It is
     * null until a login or the first checkTokenValidation, and logoutSpotify resets it to null.
     */
    private AuthenticationResponseSpotify currentResponse;
    private RequestRetrofitSpotify mRequestSpotify;
    private UserSpotifyObject mCurrentUser;
    //endregion

    public static final String TAG = "SPOTIFY_MANAGER";

    public static SpotifyManager getInstance() {
        return ourInstance;
    }

    private SpotifyManager() {

        // Registered here so that every login reported through informListenerOnLogin updates the
        // in-memory session and the stored copy before any other listener is called.
        this.addListenerForLogin(new SpotifyCallbacks() {
            @Override
            public void onSpotifyLogin(Context context, AuthenticationResponse response) {

                Log.d(TAG, "Login effettuato Manager");

                currentResponse = new AuthenticationResponseSpotify();
                currentResponse.setAccessToken(response.getAccessToken());
                // Example: an expiresIn of 3600 seconds becomes the current time plus 3,600,000
                // ms. Because the time is absolute, checkTokenValidation can compare it directly
                // with the clock, even after a restart.
                long expire = (Calendar.getInstance().getTimeInMillis()) + (response.getExpiresIn() * 1000) ;
                Log.d(TAG, "\nExpire Login: " + expire + "\n\n------\n\n");
                currentResponse.setExpiresIn(expire);

                // Storing it here lets a later process restore the session through
                // checkTokenValidation without a new login.
                saveSpotifyLoginData(context, currentResponse);
            }

            @Override
            public void onSpotifyErrorLogin() {
                Log.d(TAG, "Login effettuato Manager");

            }
        });

        // One client is shared by every request method below.
        mRequestSpotify = ApiUtilsSpotify.getRetrofitClient();

    }

    /**
     * Writes the token and the expiry under the SharedPrefKey names, in the preferences file named
     * by the SPOTIFY_PREF_KEY resource. apply() writes asynchronously, so requests made right
     * after login rely on the in-memory currentResponse instead.
     */
    public void saveSpotifyLoginData(Context context, AuthenticationResponseSpotify response){

        SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.SPOTIFY_PREF_KEY), Context.MODE_PRIVATE).edit();

        editor.putString(SharedPrefKey.token.name(), response.getAccessToken());
        editor.putLong(SharedPrefKey.expire_data.name(), response.getExpiresIn());

        editor.apply();
    }
    /**
     * Clears every key in that preferences file, not only the two session entries.
     */
    public void removeSpotifyLoginData(Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.SPOTIFY_PREF_KEY), Context.MODE_PRIVATE).edit();


        editor.clear();
        editor.apply();
    }
    /**
     * Gives the empty default when the key is missing, and checkTokenValidation treats that as no
     * stored token.
     */
    private String readStringData(Context context, SharedPrefKey key){
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.SPOTIFY_PREF_KEY), Context.MODE_PRIVATE);

        return prefs.getString(key.name(), "");
    }
    /**
     * Gives -1 when the key is missing, the sentinel checkTokenValidation uses for no stored
     * expiry.
     */
    private long readLongData(Context context, SharedPrefKey key){
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.SPOTIFY_PREF_KEY), Context.MODE_PRIVATE);

        return prefs.getLong(key.name(), -1);
    }
    private int readIntData(Context context, SharedPrefKey key){
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.SPOTIFY_PREF_KEY), Context.MODE_PRIVATE);

        return prefs.getInt(key.name(), -1);
    }
    private boolean containData(Context context, SharedPrefKey key){
        SharedPreferences prefs = context.getSharedPreferences(SharedPrefKey.spotify_pref_data.name(), Context.MODE_PRIVATE);

        return prefs.contains(key.name());
    }


    /**
     * The constant names are used as preference keys through name(), so renaming a constant leaves
     * values already stored under the old name unread.
     */
    public enum SharedPrefKey{
        spotify_pref_data,
        token,
        expire_data,
    }

    /**
     * If the session is missing or expired, it reports onTokenExpired without sending any request.
     * Otherwise the outcome arrives later from Retrofit callbacks, after up to four chained
     * requests.
     */
    public void insertTrackInSpotify(final Context context, String trackName, final AddTrackComplexCallback callback){

        if(checkTokenValidation(context)){

            getTrack(trackName, new TrackCallback() {
                @Override
                public void onTrack(final SpotifyTrackObject track) {

                    // A failed search, or one with no items, ends as onError. Only the first
                    // search hit, item 0, is used in the later steps.
                    if(track != null && track.getTracks() != null && track.getTracks().getItems().size() > 0){

                        // Decides between adding the track, creating the playlist, or reporting a
                        // duplicate, based on the playlist name lookup and a URI comparison.
                        checkSpecificTrackInPlayList(PLAYLIST_NAME, track, new TrackInPlayListCallback() {
                            @Override
                            public void onPlaylistAvaiable(PlaylistSpotifyObject playlist) {

                                if(playlist != null){

                                    addTrackInPlaylist(track, playlist.getId(), new BasicControllCallback() {
                                        @Override
                                        public void onSuccess() {
                                            callback.onTrackAdded();
                                        }

                                        @Override
                                        public void onError() {
                                            callback.onError();
                                        }
                                    });

                                }
                                else {
                                    callback.onError();
                                }
                            }

                            @Override
                            public void onNoPlaylistAvaiable() {
                                // Reached when no playlist with that name is found. This also
                                // happens when fetching the playlists failed, because that case is
                                // reported as not found.
                                createPlaylist(PLAYLIST_NAME,new PlaylistCallback() {
                                    @Override
                                    public void onPlaylist(PlaylistSpotifyObject playlist) {

                                        if(playlist != null){

                                            addTrackInPlaylist(track, playlist.getId(), new BasicControllCallback() {
                                                @Override
                                                public void onSuccess() {
                                                    callback.onTrackAdded();
                                                }

                                                @Override
                                                public void onError() {
                                                    callback.onError();
                                                }
                                            });

                                        }
                                        else {
                                            callback.onError();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onTrackAlreadyInserted(PlaylistSpotifyObject playlist, Track existingTrack) {
                                // Nothing is added. The caller gets the playlist and the matching
                                // track, which are the arguments removeTrackInPlaylist takes.
                                callback.onTrackAlreadyAdded(playlist, existingTrack);
                            }

                            @Override
                            public void onError() {
                                callback.onError();
                            }
                        });

                    }
                    else {
                        callback.onError();
                    }

                }
            });

        }
        else{
            callback.onTokenExpired();
        }
    }

    /**
     * Sends a single removal entry built from the playlist and the track. Success needs HTTP 200
     * and a non-null body. There is no token check here, so currentResponse must already be set,
     * as it is after insertTrackInSpotify ran.
     */
    public void removeTrackInPlaylist(Track track, PlaylistSpotifyObject objectPlaylist, final BasicControllCallback callback){
        DeleteSpotifyTracksParams params = new DeleteSpotifyTracksParams();
        params.addTracks(new BodyParamsTracks(objectPlaylist, track));

        mRequestSpotify.removeTracksFromPlaylist("Bearer " + currentResponse.getAccessToken(), objectPlaylist.getId(), params).enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response) {

                if(response.isSuccessful() && response.body() != null && response.code() == HttpURLConnection.HTTP_OK){
                    callback.onSuccess();
                }
                else{
                    callback.onError();
                }

            }

            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                callback.onError();
            }
        });
    }

    //region ---Playlist---

    private void checkSpecificPlaylistOnUserAccount(final String namePlaylist, final PlaylistSpecificCallback callback){

        // Returns the first playlist whose name equals namePlaylist exactly, skipping null
        // entries. A null list, from a failed request or a missing body, falls through to
        // onPlaylistNotFounded, so this method never calls onError.
        getUserPlaylists(new UserPlaylistsCallback() {
            @Override
            public void onPlaylistsReceived(List<PlaylistSpotifyObject> playlists) {
                Log.d(TAG, "List trovata");
                if(playlists != null && playlists.size() > 0){

                    for(PlaylistSpotifyObject objectPlaylist : playlists){

                        if(objectPlaylist != null && objectPlaylist.getName().equals(namePlaylist)){
                            callback.onPlaylistFounded(objectPlaylist);
                            return;
                        }

                    }
                }

                callback.onPlaylistNotFounded();
            }
        });

    }

    /**
     * Fetches the playlist's tracks and compares each track URI with trackUri. The first match
     * reports onTrackAlreadyInserted and stops. Only the items in this one response are compared.
     * An empty playlist or no match gives onPlaylistAvaiable, and a failed request gives onError.
     */
    private void checkSpecificTrackInPlayListFromID(final String trackUri, final PlaylistSpotifyObject playlist, final TrackInPlayListCallback callback){

        mRequestSpotify.getAllTracksInPlaylist("Bearer " + currentResponse.getAccessToken(), playlist.getId()).enqueue(new Callback<PlaylistTracksSpotifyCallObject>() {
            @Override
            public void onResponse(Call<PlaylistTracksSpotifyCallObject> call, Response<PlaylistTracksSpotifyCallObject> response) {

               if(response.isSuccessful() && response.body() != null){

                   if(response.body().getItems() != null && response.body().getItems().size() > 0){

                       for(Item item : response.body().getItems()){

                           if(item.getTrack().getUri().equals(trackUri)){

                               callback.onTrackAlreadyInserted(playlist, item.getTrack());
                               return;

                           }
                       }
                       callback.onPlaylistAvaiable(playlist);
                   }
                   else callback.onPlaylistAvaiable(playlist);
               }
               else{
                   callback.onError();
               }

            }

            @Override
            public void onFailure(Call<PlaylistTracksSpotifyCallObject> call, Throwable t) {
                callback.onError();
            }
        });

    }

    /**
     * Connects the name lookup to the track check and translates the playlist outcomes into
     * TrackInPlayListCallback outcomes.
     */
    private void checkSpecificTrackInPlayList(final String namePlaylist, final SpotifyTrackObject track, final TrackInPlayListCallback callback){

        checkSpecificPlaylistOnUserAccount(namePlaylist, new PlaylistSpecificCallback() {
            @Override
            public void onPlaylistFounded(final PlaylistSpotifyObject playlist) {
                // Reads item 0 without a bounds check, so callers must pass a search result with
                // at least one item, as insertTrackInSpotify does.
                checkSpecificTrackInPlayListFromID(track.getTracks().getItems().get(0).getUri(), playlist, callback);
            }

            @Override
            public void onPlaylistNotFounded() {
                callback.onNoPlaylistAvaiable();
            }

            @Override
            public void onError() {
                callback.onError();
            }
        });

    }

    /**
     * Adds the URI of the first search result. An empty items list gives onError without a
     * request. Any successful HTTP status counts as success, while removal needs exactly 200 and a
     * body.
     */
    private void addTrackInPlaylist(final SpotifyTrackObject track, final String playlistID, final BasicControllCallback callback){

        if(track.getTracks().getItems().size() > 0 && track.getTracks().getItems().get(0) != null){

            mRequestSpotify.addTrackToPlaylist("Bearer " + currentResponse.getAccessToken(), playlistID, track.getTracks().getItems().get(0).getUri()).enqueue(new Callback<HashMap<String, Object>>() {
                @Override
                public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response) {

                    if(response.isSuccessful()){
                        callback.onSuccess();
                    }
                    else callback.onError();

                }

                @Override
                public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                    callback.onError();
                }
            });
        }
        else callback.onError();

    }
    /**
     * Creates the playlist for the current user ("me") with a fixed description. Retrofit leaves
     * the body null on an unsuccessful response, so that case and a network failure both hand null
     * to the callback, and callers treat null as an error.
     */
    private void createPlaylist(String namePlaylist, final PlaylistCallback callback){

        PlaylistParams params = new PlaylistParams(namePlaylist,"Canzoni preferite ascoltate su FM-world", false);

        mRequestSpotify.createPlaylist("Bearer " + currentResponse.getAccessToken(), "me", params).enqueue(new Callback<PlaylistSpotifyObject>() {
            @Override
            public void onResponse(Call<PlaylistSpotifyObject> call, Response<PlaylistSpotifyObject> response) {
                callback.onPlaylist(response.body());
            }

            @Override
            public void onFailure(Call<PlaylistSpotifyObject> call, Throwable t) {
                callback.onPlaylist(null);
            }
        });

    }

    /**
     * A null playlist signals that creation failed.
     */
    public interface PlaylistCallback{
        void onPlaylist(PlaylistSpotifyObject playlist);
    }
    /**
     * Outcome of looking up a playlist by name among the user's playlists.
     */
    public interface PlaylistSpecificCallback{
        void onPlaylistFounded(PlaylistSpotifyObject playlist);
        void onPlaylistNotFounded();
        void onError();
    }

    /**
     * onPlaylistAvaiable means the playlist exists without the track, onNoPlaylistAvaiable means
     * no playlist has that name, and onTrackAlreadyInserted carries the matching track.
     */
    public interface TrackInPlayListCallback{
        void onPlaylistAvaiable(PlaylistSpotifyObject playlist);
        void onNoPlaylistAvaiable();
        void onTrackAlreadyInserted(PlaylistSpotifyObject playlist, Track existingTrack);
        void onError();
    }
    //endregion

    //region ---Authentication---

    private boolean checkTokenValidation(Context context){

        //carico dallo shared se è disponibile il valore
        if(currentResponse == null){

            // Loaded only when nothing is in memory. A fresh process therefore picks up the
            // session stored by saveSpotifyLoginData.
            String token = readStringData(context, SharedPrefKey.token);
            long timeMills = readLongData(context, SharedPrefKey.expire_data);

            Log.d(TAG, "\nExpire IF: " + timeMills + "\n\n------\n\n");


            // The object is created even when nothing was stored, so the preferences are read only
            // once until logoutSpotify clears the field. An empty token or a -1 expiry then makes
            // the check below return false.
            currentResponse = new AuthenticationResponseSpotify();
            currentResponse.setAccessToken(token);
            currentResponse.setExpiresIn(timeMills);

        }

        //se neanche successivamente è disponibile restituisco errore
        if(!currentResponse.getAccessToken().equals("") && currentResponse.getExpiresIn() != -1){

            //devo verificare se è ancora valida
            Date now = Calendar.getInstance().getTime();

            Log.d(TAG, "\nExpire 2IF: " + currentResponse.getExpiresIn() + "\nNow: " + now);

            // The session is valid only while the stored expiry lies strictly in the future. For
            // example, an expiry of now plus 3,600,000 ms stays valid for one hour, and an expiry
            // equal to the current instant is already invalid.
            return now.before(new Date(currentResponse.getExpiresIn()));

        }

        return false;
    }
    /**
     * The context must be an Activity because of the cast. The SDK login screen returns its result
     * to that Activity, tagged with REQUEST_CODE.
     */
    public void authenticateSpotify(final Context context){

        AuthenticationRequest.Builder builder = new AuthenticationRequest.Builder(CLIENT_ID, AuthenticationResponse.Type.TOKEN, REDIRECT_URI);

        // All the scopes travel as a single comma-joined array element.
        builder.setScopes(new String[]{SpotifyManager.SCOPES});
        AuthenticationRequest request = builder.build();

        AuthenticationClient.openLoginActivity((Activity) context, REQUEST_CODE, request);
    }

    /**
     * Gives the callback null on a network failure or a response without a body.
     */
    private void getSpotifyUser(final UserCallback callback){

        mRequestSpotify.getSpotifyUser("Bearer " + currentResponse.getAccessToken()).enqueue(new Callback<UserSpotifyObject>() {
            @Override
            public void onResponse(Call<UserSpotifyObject> call, Response<UserSpotifyObject> response) {
                callback.onUser(response.body());
            }

            @Override
            public void onFailure(Call<UserSpotifyObject> call, Throwable t) {
                callback.onUser(null);
            }
        });

    }

    /**
     * Sends the query with the literal type "track" and a count of 1. The callback gets null on a
     * network failure or a response without a body.
     */
    private void getTrack(String trackName, final TrackCallback callback){

        mRequestSpotify.getTrack("Bearer " + currentResponse.getAccessToken(), trackName, "track", 1).enqueue(new Callback<SpotifyTrackObject>() {
            @Override
            public void onResponse(Call<SpotifyTrackObject> call, Response<SpotifyTrackObject> response) {
                callback.onTrack(response.body());
            }

            @Override
            public void onFailure(Call<SpotifyTrackObject> call, Throwable t) {
                callback.onTrack(null);
            }
        });

    }

    /**
     * Afterwards currentResponse is null and the preferences are empty. The next
     * checkTokenValidation therefore restores an empty session and returns false until a new
     * login.
     */
    public void logoutSpotify(Context context, WebView mWebView){

        removeSpotifyLoginData(context);
        currentResponse = null;
        mWebView.loadUrl("https://accounts.spotify.com");

    }

    /**
     * Without a session it returns at once and never invokes the callback. The value 50 goes into
     * the single request, and the name lookup searches only the playlists in this one response.
     */
    private void getUserPlaylists(final UserPlaylistsCallback callback){

        if(currentResponse == null) return;

        mRequestSpotify.getListCurrentUserPlaylists("Bearer " + currentResponse.getAccessToken(), 50).enqueue(new Callback<PlaylistsSpotifyCallObject>() {
            @Override
            public void onResponse(Call<PlaylistsSpotifyCallObject> call, Response<PlaylistsSpotifyCallObject> response) {

                if(response.isSuccessful() && response.body() != null){
                    callback.onPlaylistsReceived(response.body().getItems());
                }
                else callback.onPlaylistsReceived(null);

            }

            @Override
            public void onFailure(Call<PlaylistsSpotifyCallObject> call, Throwable t) {
                callback.onPlaylistsReceived(null);
            }
        });

    }

    public interface TrackCallback{
        void onTrack(SpotifyTrackObject track);
    }
    public interface UserCallback{
        void onUser(UserSpotifyObject userSpotifyObject);
    }
    public interface UserPlaylistsCallback{
        void onPlaylistsReceived(List<PlaylistSpotifyObject> items);
    }
    //endregion

    //region --- CALLBACKS ---

    public void addListenerForLogin(SpotifyCallbacks listener){
        // contains uses equals, so a listener that is already registered is not added a second
        // time.
        if(!listeners.contains(listener))
            this.listeners.add(listener);
    }

    public void removeListenerForLogin(SpotifyCallbacks listener){
        this.listeners.remove(listener);
    }

    /**
     * Calls onSpotifyLogin on each listener in registration order. The manager's own listener runs
     * first and sets currentResponse before the others.
     */
    public void informListenerOnLogin(Context context, AuthenticationResponse response){
        for(SpotifyCallbacks listener : listeners){
            listener.onSpotifyLogin(context, response);
        }
    }
    /**
     * Other listeners get the error in registration order. The manager's own listener only logs it
     * and leaves the stored session unchanged.
     */
    public void informListenerOnError(){
        for(SpotifyCallbacks listener : listeners){
            listener.onSpotifyErrorLogin();
        }
    }
    //endregion

    //region --- Interfaces ---
    public interface SpotifyCallbacks{
        void onSpotifyLogin(Context context, AuthenticationResponse response);
        void onSpotifyErrorLogin();
    }

    /**
     * onTokenExpired means no request was sent. The other three are reported after network calls.
     */
    public interface AddTrackComplexCallback{
        void onTrackAdded();
        void onTrackAlreadyAdded(PlaylistSpotifyObject playlist, Track existingTrack);
        void onError();
        void onTokenExpired();
    }

    /**
     * Result of a single add or remove request, with no data attached.
     */
    public interface BasicControllCallback{
        void onSuccess();
        void onError();
    }

    //endregion
}
