package com.jalvibex.library.serverapi.data;

/**
 * The session the server gave; isInvalid is set locally when the app token was rejected.
 */
public class CreateSessionResponse {

    public String access_token;
    public boolean isInvalid;

    public CreateSessionResponse withIsInvalid(boolean isInvalid) {
        this.isInvalid = isInvalid;
        return this;
    }
}
