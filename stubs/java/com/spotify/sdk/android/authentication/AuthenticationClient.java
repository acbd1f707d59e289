/*
 * Stand-in for the old com.spotify.android:auth 1.x package (not served under this name): opens LoginActivity
 * for a result and reads its answer.
 */
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Intent;

public class AuthenticationClient {

    static final String EXTRA_REQUEST = "request";
    static final String EXTRA_RESPONSE = "response";

    public static void openLoginActivity(Activity contextActivity, int requestCode, AuthenticationRequest request) {
        Intent intent = new Intent(contextActivity, LoginActivity.class);
        intent.putExtra(EXTRA_REQUEST, request.toBundle());
        contextActivity.startActivityForResult(intent, requestCode);
    }

    public static AuthenticationResponse getResponse(int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK && intent != null)
            return AuthenticationResponse.fromBundle(intent.getBundleExtra(EXTRA_RESPONSE));
        return new AuthenticationResponse(AuthenticationResponse.Type.EMPTY, null, 0, null);
    }
}
