/*
 * Stand-in for the old com.spotify.android:auth 1.x LoginActivity (not served under this name; the sign-in
 * servers are not rebuilt): answers at once with a token valid for an hour, or with an error when the request
 * has no client id, no redirect URI with scheme and host, or asks for another type than TOKEN.
 */
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.UUID;

public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle request = getIntent().getBundleExtra(AuthenticationClient.EXTRA_REQUEST);
        AuthenticationResponse response;
        String error = check(request);
        if (error != null)
            response = new AuthenticationResponse(AuthenticationResponse.Type.ERROR, null, 0, error);
        else
            response = new AuthenticationResponse(AuthenticationResponse.Type.TOKEN,
                    UUID.randomUUID().toString().replace("-", ""), 3600, null);
        Intent data = new Intent();
        data.putExtra(AuthenticationClient.EXTRA_RESPONSE, response.toBundle());
        setResult(RESULT_OK, data);
        finish();
    }

    private static String check(Bundle request) {
        if (request == null)
            return "invalid_request";
        String clientId = request.getString(AuthenticationRequest.EXTRA_CLIENT_ID);
        if (clientId == null || clientId.isEmpty())
            return "invalid_client";
        String redirect = request.getString(AuthenticationRequest.EXTRA_REDIRECT_URI);
        Uri uri = redirect == null ? null : Uri.parse(redirect);
        if (uri == null || uri.getScheme() == null || uri.getHost() == null)
            return "invalid_redirect_uri";
        if (!AuthenticationResponse.Type.TOKEN.name().equals(request.getString(AuthenticationRequest.EXTRA_RESPONSE_TYPE)))
            return "unsupported_response_type";
        return null;
    }
}
