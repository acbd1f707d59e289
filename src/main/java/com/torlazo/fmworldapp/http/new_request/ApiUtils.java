/*
 * Creates a RequestRetrofit service on BASE_URL; the field is non-final, so reassigning it
 * redirects later clients.
 */
package com.torlazo.fmworldapp.http.new_request;

public class ApiUtils {

    public static String BASE_URL = "http://api2.radio-backend.example/22SDK/Api/";

    public static RequestRetrofit getRetrofitClient() {
        return RetrofitClient.getClient(BASE_URL).create(RequestRetrofit.class);
    }

}
