package com.torlazo.fmworldapp.http.spotify_request;

public class ApiUtilsSpotify {
    public static String BASE_URL_SPOTIFY = "https://api.spotify.com/v1/";

    /*
     * Metodo per ottenere l'oggetto con il quale è possibile interagire con il sistema
     *
     * Return:
     *          RequestRetrofitSpotify request: oggetto per interagire con il sistema
     *
     * */
    public static RequestRetrofitSpotify getRetrofitClient() {
        return RetrofitClientSpotify.getClient(BASE_URL_SPOTIFY).create(RequestRetrofitSpotify.class);
    }

}
