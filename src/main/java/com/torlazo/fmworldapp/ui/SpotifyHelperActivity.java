/*
 * Runs the Spotify login: the login button registers this activity's callbacks with SpotifyManager
 * and starts authentication, and the result comes back through onActivityResult. There it is
 * passed to SpotifyManager's inform methods, and the registered callbacks finish the activity on a
 * successful login or on an error.
 */
package com.torlazo.fmworldapp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.manager.SpotifyManager;
import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationResponse;

public class SpotifyHelperActivity extends AppCompatActivity {


    Context context;
    Button spotifyLoginButton;
    Button closeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spotify_helper);

        Log.d("TEST_ACTIVITY", "190");

        init();
    }

    private void init() {

        context = this;

        spotifyLoginButton = findViewById(R.id.spotify_login_btn);
        closeButton = findViewById(R.id.close);

        setButtons();

    }

    private void setButtons() {
        spotifyLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is added before authentication starts, so the callbacks are
                // registered by the time the result is passed on.
                SpotifyManager.getInstance().addListenerForLogin(callbacks);
                SpotifyManager.getInstance().authenticateSpotify(context);

            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Check if result comes from the correct activity
        if (requestCode == SpotifyManager.REQUEST_CODE) {
            // Turns the raw activity result into a response: TOKEN hands it to SpotifyManager with
            // the application context, ERROR only signals the error, and any other type is logged
            // and leaves the activity open.
            AuthenticationResponse response = AuthenticationClient.getResponse(resultCode, intent);

            switch (response.getType()) {
                case TOKEN:
                    Log.d("SPOTIFY_MANAGER", "GOT AUTH TOKEN Main");
                    SpotifyManager.getInstance().informListenerOnLogin(context.getApplicationContext(), response);

                    break;
                case ERROR:
                    Log.d("SPOTIFY_MANAGER", "ERROR Main " + response.getError());
                    SpotifyManager.getInstance().informListenerOnError();
                    break;

                // Most likely auth flow was cancelled
                default:
                    Log.d("SPOTIFY_MANAGER", "default Main");

            }
        }
    }


    /**
     * Created with the instance, so the callbacks exist before any click; both outcomes close this
     * helper screen.
     */
    SpotifyManager.SpotifyCallbacks callbacks = new SpotifyManager.SpotifyCallbacks() {
        @Override
        public void onSpotifyLogin(Context context, AuthenticationResponse response) {
            finish();
        }

        @Override
        public void onSpotifyErrorLogin() {
            Log.d("TEST_ACTIVITY", "error");
            finish();
        }
    };
}
