/*
 * Stand-in for the old com.spotify.android:auth 1.x LoginActivity (not served under this name): no login page,
 * the user consents at once. It asks the accounts host's /authorize (implicit grant, reached like any host,
 * here the stub server) and answers with the token of the redirect (#access_token=..&expires_in=..), or with an
 * error: the redirect's #error=.., or the accounts host's error page (bad client id or redirect URI), or no host.
 */
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class LoginActivity extends Activity {

    static final String ACCOUNTS_AUTHORIZE = "https://accounts.spotify.com/authorize";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle request = getIntent().getBundleExtra(AuthenticationClient.EXTRA_REQUEST);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final AuthenticationResponse response = authorize(request);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent data = new Intent();
                        data.putExtra(AuthenticationClient.EXTRA_RESPONSE, response.toBundle());
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
            }
        }, "spotify-login").start();
    }

    private static AuthenticationResponse authorize(Bundle request) {
        if (request == null)
            return error("invalid_request");
        String[] scopes = request.getStringArray(AuthenticationRequest.EXTRA_SCOPES);
        Uri url = Uri.parse(ACCOUNTS_AUTHORIZE).buildUpon()
                .appendQueryParameter("client_id", value(request, AuthenticationRequest.EXTRA_CLIENT_ID))
                .appendQueryParameter("response_type", value(request, AuthenticationRequest.EXTRA_RESPONSE_TYPE).toLowerCase())
                .appendQueryParameter("redirect_uri", value(request, AuthenticationRequest.EXTRA_REDIRECT_URI))
                .appendQueryParameter("scope", scopes == null ? "" : String.join(" ", scopes))
                .build();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setInstanceFollowRedirects(false);
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (location == null) {
                InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                return error(body == null ? "http_" + status : new String(body.readAllBytes(), StandardCharsets.UTF_8).trim());
            }
            // Only the redirect's fragment is read, so a CODE request, whose code the redirect
            // puts in its query rather than the fragment, ends here as an invalid_response error,
            // whereas the real library returns a CODE response.
            Uri answer = Uri.parse("x://x/?" + Uri.parse(location).getEncodedFragment());
            String token = answer.getQueryParameter("access_token");
            if (token == null)
                return error(answer.getQueryParameter("error") != null ? answer.getQueryParameter("error") : "invalid_response");
            String expiresIn = answer.getQueryParameter("expires_in");
            return new AuthenticationResponse(AuthenticationResponse.Type.TOKEN, token,
                    expiresIn == null ? 0 : Integer.parseInt(expiresIn), null);
        } catch (Exception e) {
            return error("network_error: " + e.getMessage());
        }
    }

    private static String value(Bundle request, String key) {
        String value = request.getString(key);
        return value == null ? "" : value;
    }

    private static AuthenticationResponse error(String error) {
        return new AuthenticationResponse(AuthenticationResponse.Type.ERROR, null, 0, error);
    }
}
