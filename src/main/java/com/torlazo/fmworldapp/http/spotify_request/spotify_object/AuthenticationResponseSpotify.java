/*
 * Holds an access token string and a long expiry value behind plain getters and setters; nothing
 * here checks, converts or refreshes either value.
 */
package com.torlazo.fmworldapp.http.spotify_request.spotify_object;

public class AuthenticationResponseSpotify {
    private String ACCESS_TOKEN;
    private long EXPIRES_IN;

    public String getAccessToken() {
        return ACCESS_TOKEN;
    }

    public void setAccessToken(String ACCESS_TOKEN) {
        this.ACCESS_TOKEN = ACCESS_TOKEN;
    }

    public long getExpiresIn() {
        return EXPIRES_IN;
    }

    public void setExpiresIn(long EXPIRES_IN) {
        this.EXPIRES_IN = EXPIRES_IN;
    }
}
