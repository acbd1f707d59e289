/*
 * Stand-in for the Google Cast framework's com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity
 * (play-services-cast-framework 18.1.0; the cast device and Play services are not available here): the full-screen
 * controller of the media playing on the cast device, here its title and a play / pause button. It closes when no
 * session is connected or nothing is loaded on the device.
 */
package com.google.android.gms.cast.framework.media.widget;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/**
 * Builds a vertical layout holding a title and a play/pause button at creation. On resume it takes
 * the RemoteMediaClient of the current connected CastSession, registers a status callback and
 * shows the status. It finishes when there is no connected session, or when a status shows nothing
 * loaded. On pause it unregisters the callback and drops the client, so the button and callback do
 * nothing until the next resume.
 */
public class ExpandedControllerActivity extends AppCompatActivity {

    private TextView titleView;
    private ImageButton playPauseButton;
    private RemoteMediaClient remoteMediaClient;

    private final RemoteMediaClient.Callback statusCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            showStatus();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        titleView = new TextView(this);
        titleView.setGravity(Gravity.CENTER);
        playPauseButton = new ImageButton(this);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (remoteMediaClient == null) {
                    return;
                }
                if (remoteMediaClient.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
                    remoteMediaClient.pause();
                } else {
                    remoteMediaClient.play();
                }
            }
        });
        layout.addView(titleView);
        layout.addView(playPauseButton);
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CastSession session = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
        if (session == null || !session.isConnected()) {
            finish();
            return;
        }
        remoteMediaClient = session.getRemoteMediaClient();
        remoteMediaClient.registerCallback(statusCallback);
        showStatus();
    }

    @Override
    protected void onPause() {
        if (remoteMediaClient != null) {
            remoteMediaClient.unregisterCallback(statusCallback);
            remoteMediaClient = null;
        }
        super.onPause();
    }

    private void showStatus() {
        if (remoteMediaClient == null) {
            return;
        }
        MediaInfo mediaInfo = remoteMediaClient.getMediaInfo();
        if (mediaInfo == null) {
            finish();
            return;
        }
        MediaMetadata metadata = mediaInfo.getMetadata();
        titleView.setText(metadata != null ? metadata.getString(MediaMetadata.KEY_TITLE) : null);
        playPauseButton.setImageResource(remoteMediaClient.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }
}
