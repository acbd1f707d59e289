package com.torlazo.fmworldapp.http.spotify_request;

import com.torlazo.fmworldapp.http.new_request.RetrofitClient;

import retrofit2.Retrofit;

public class RetrofitClientSpotify {

    /*
     * Client retrofit per le Web API di spotify: lo stesso client (Gson, callback sul main thread)
     * delle API dell'app, per l'url base di spotify
     * */
    public static Retrofit getClient(String baseUrl) {
        return RetrofitClient.getClient(baseUrl);
    }
}
