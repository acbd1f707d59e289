/* Stand-in for the old com.spotify.android:auth 1.x package (not served under this name): the sign-in request. */
package com.spotify.sdk.android.authentication;

import android.os.Bundle;

/**
 * Carries only the client id, response type, redirect URI and scopes; the real builder also has
 * setState, setShowDialog and setCustomParam, which this stub lacks, so no state, dialog flag or
 * custom parameter reaches the authorize request.
 */
public class AuthenticationRequest {

    static final String EXTRA_CLIENT_ID = "client_id";
    static final String EXTRA_RESPONSE_TYPE = "response_type";
    static final String EXTRA_REDIRECT_URI = "redirect_uri";
    static final String EXTRA_SCOPES = "scopes";

    private final String mClientId;
    private final AuthenticationResponse.Type mResponseType;
    private final String mRedirectUri;
    private final String[] mScopes;

    private AuthenticationRequest(Builder builder) {
        mClientId = builder.clientId;
        mResponseType = builder.responseType;
        mRedirectUri = builder.redirectUri;
        mScopes = builder.scopes;
    }

    Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_CLIENT_ID, mClientId);
        bundle.putString(EXTRA_RESPONSE_TYPE, mResponseType.name());
        bundle.putString(EXTRA_REDIRECT_URI, mRedirectUri);
        bundle.putStringArray(EXTRA_SCOPES, mScopes);
        return bundle;
    }

    public static class Builder {
        private final String clientId;
        private final AuthenticationResponse.Type responseType;
        private final String redirectUri;
        private String[] scopes = new String[0];

        public Builder(String clientId, AuthenticationResponse.Type responseType, String redirectUri) {
            this.clientId = clientId;
            this.responseType = responseType;
            this.redirectUri = redirectUri;
        }

        public Builder setScopes(String[] scopes) {
            this.scopes = scopes;
            return this;
        }

        public AuthenticationRequest build() {
            return new AuthenticationRequest(this);
        }
    }
}
