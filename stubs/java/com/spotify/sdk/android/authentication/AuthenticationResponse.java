/* Stand-in for the old com.spotify.android:auth 1.x package (not served under this name): the sign-in answer. */
package com.spotify.sdk.android.authentication;

import android.os.Bundle;

/**
 * Holds only the type, access token, expiry and error; unlike the real response, it has no getCode
 * or getState, so a CODE answer carries no authorization code here.
 */
public class AuthenticationResponse {

    public enum Type {
        TOKEN, CODE, ERROR, EMPTY, UNKNOWN
    }

    static final String EXTRA_TYPE = "type";
    static final String EXTRA_ACCESS_TOKEN = "access_token";
    static final String EXTRA_EXPIRES_IN = "expires_in";
    static final String EXTRA_ERROR = "error";

    private final Type mType;
    private final String mAccessToken;
    private final int mExpiresIn;
    private final String mError;

    AuthenticationResponse(Type type, String accessToken, int expiresIn, String error) {
        mType = type;
        mAccessToken = accessToken;
        mExpiresIn = expiresIn;
        mError = error;
    }

    static AuthenticationResponse fromBundle(Bundle bundle) {
        if (bundle == null)
            return new AuthenticationResponse(Type.EMPTY, null, 0, null);
        Type type;
        try {
            type = Type.valueOf(bundle.getString(EXTRA_TYPE, Type.UNKNOWN.name()));
        } catch (IllegalArgumentException e) {
            type = Type.UNKNOWN;
        }
        return new AuthenticationResponse(type, bundle.getString(EXTRA_ACCESS_TOKEN),
                bundle.getInt(EXTRA_EXPIRES_IN), bundle.getString(EXTRA_ERROR));
    }

    Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_TYPE, mType.name());
        bundle.putString(EXTRA_ACCESS_TOKEN, mAccessToken);
        bundle.putInt(EXTRA_EXPIRES_IN, mExpiresIn);
        bundle.putString(EXTRA_ERROR, mError);
        return bundle;
    }

    public Type getType() {
        return mType;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public int getExpiresIn() {
        return mExpiresIn;
    }

    public String getError() {
        return mError;
    }
}
