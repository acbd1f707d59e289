package com.jalvibex.library.serverapi.data;

/**
 * Represents request for the API call CreateSession.
 */
public class CreateSessionRequest {

    public String app_token;
    public String access_token;
    public String environment;
}
