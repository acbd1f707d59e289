/*
 * Plays the current radio/TV entry's first stream full-screen, either locally through ExoPlayer or
 * on a Google Cast receiver. onCreate wires the views, the cast button and a session listener and
 * leaves mPlaybackState at buffering; onResume then calls updatePlaybackLocation, which either
 * builds and starts the local player through restartPlayer and init or hands the stream to the
 * receiver through loadRemoteMedia. mPlaybackState is shared by the ExoPlayer listener, the cast
 * listener and updatePlaybackLocation, and only its buffering and playing values make a location
 * change start playback. Coming back after onRestart closes the screen instead of resuming, and
 * close, onStop and onDestroy tear the player down.
 */
package com.torlazo.fmworldapp.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.manager.sessionManager.SessionManager;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.objects.api.Stream;

public class PlayerVideoViewActivity extends AppCompatActivity {

    /**
     * Activity context, handed to the player builder and to SessionManager from inside the
     * listeners.
     */
    Context context;

    PlayerView mPlayerView;
    /**
     * Built lazily by initializeMediaPlayer and set back to null by release; restartPlayer checks
     * it to tell a first start from a re-prepare.
     */
    private SimpleExoPlayer player;
    private BandwidthMeter bandwidthMeter;
    private ExoTrackSelection.Factory trackSelectionFactory;
    private TrackSelector trackSelector;
    /**
     * Kept after the first init so restartPlayer can prepare the same source again without
     * rebuilding it.
     */
    private MediaSource mediaSource;
    ImageView closebutton;
    ImageView screenLargeButton;
    private MediaRouteButton mGoogleCastButton;
    private CastContext mCastContext;
    private CastSession mCastSession;
    /**
     * Created by setupCastListener in onCreate, added in onResume and removed in onPause, so cast
     * session events are handled only while the activity is in the foreground.
     */
    private SessionManagerListener<CastSession> mSessionManagerListener;
    // 1 = idle, 2 = buffering, 3 = playing, 4 = ended
    private int mPlaybackState;
    private SharedPreferences mSharedPreference;

    /**
     * Set by onRestart and not cleared in this class, so each onResume after the activity was
     * stopped and shown again closes it rather than restarting playback.
     */
    private boolean restarted=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        // These settings are read later by googleCastManager to decide whether the cast button is
        // shown.
        mSharedPreference = getSharedPreferences("com.22hbg.fmworldapp.SETTINGS_FILE", Context.MODE_PRIVATE);
        setContentView(R.layout.activity_player_video_view);

        context = this;

        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                int uiOptions = decorView.getHeight();

            }
        });
        // From a window with none of the flags set, this first call turns on hide-navigation,
        // fullscreen and immersive-sticky; close calls it again to flip them back.
        toggleHideyBar();
        mPlayerView = findViewById(R.id.full_screen_video);
        closebutton = findViewById(R.id.close_button);
        screenLargeButton = findViewById(R.id.screen_size);

        closebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // The listener has to exist before onResume registers it with the session manager.
        setupCastListener();
        mCastContext = CastContext.getSharedInstance(PlayerVideoViewActivity.this);

        mGoogleCastButton = findViewById(R.id.google_cast_button);
        // Connects the route button to the cast device picker; whether it is visible is decided
        // later by googleCastManager.
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), mGoogleCastButton);
        // Picks up a session that is already connected, so the first onResume can go straight to
        // remote playback.
        mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
        // buffering, so the first onResume starts playback
        mPlaybackState = 2;


    }

    @Override
    protected void onResume() {
        // After a stop and restart, any remote playback is stopped and the activity closes; with
        // mPlaybackState set to 1, updatePlaybackLocation only records the location in
        // MainActivity and starts nothing.
        if (restarted) {
            if (mCastSession != null && mCastSession.isConnected()) {
                mCastSession.getRemoteMediaClient().stop();
                mPlaybackState = 1;
                updatePlaybackLocation(MainActivity.PlaybackLocation.REMOTE);
                close();
            } else {
                mPlaybackState = 1;
                updatePlaybackLocation(MainActivity.PlaybackLocation.LOCAL);
                close();
            }
            // super.onResume is still called on this early-return path, as the framework requires.
            super.onResume();
            return;

        }
        googleCastManager();

        // Pairs with the removal in onPause.
        mCastContext.getSessionManager().addSessionManagerListener(
                mSessionManagerListener, CastSession.class);
        // On the first resume mPlaybackState is 2, so this starts playback: remotely when a
        // connected cast session exists, otherwise locally.
        if (mCastSession != null && mCastSession.isConnected()) {
            updatePlaybackLocation(MainActivity.PlaybackLocation.REMOTE);
        } else {
            updatePlaybackLocation(MainActivity.PlaybackLocation.LOCAL);
        }
        super.onResume();
    }

    
    /**
     * Builds the player if needed, then plays the first stream of the current entry from
     * DataManager; any exception while building or preparing the source, for example from an empty
     * stream list, is only logged and leaves the player unprepared.
     */
    private void init() {
        initializeMediaPlayer();
        try {

            mPlayerView.setPlayer(player);
            mediaSource = buildMediaSource(Uri.parse(DataManager.getInstance().getCurrentRadioTV().getStreams().get(0).getUrl()));
            player.prepare(mediaSource);
            // Playback starts once enough is buffered; STATE_READY with playWhenReady true then
            // opens a listening session in the listener.
            player.setPlayWhenReady(true);

        } catch (Exception e) {
            Log.e("Test Exoplayer", e.getMessage());
        }

    }

    /*
     *  create google cast media item
     * */
    private MediaInfo buildMediaInfo(Radio radio) {
        // Metadata for the receiver's UI: a fixed subtitle, the entry's name as title and its
        // image URL as artwork.
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, "FM-world");
        movieMetadata.putString(MediaMetadata.KEY_TITLE, radio.getName());
        movieMetadata.addImage(new WebImage(Uri
                .parse(radio.getImageUrl())));


        // Only an entry whose first stream has a URL can be cast; otherwise null is returned and
        // ends up in the load request built by loadRemoteMedia.
        if (radio.getStreams() != null && radio.getStreams().size() > 0 && radio.getStreams().get(0).getUrl() != null) {
            Log.d("CAST_TEST", "stream: " + radio.getStreams().get(0).getUrl());
            // The stream is always declared as buffered MP4 video with a duration of 10 * 1000 =
            // 10000 ms, whatever the URL actually serves.
            return new MediaInfo.Builder(
                    radio.getStreams().get(0).getUrl())
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setContentType("video/mp4")
                    .setMetadata(movieMetadata)
                    .setStreamDuration(10 * 1000)
                    .build();
        }
        Log.d("CAST_TEST", "Error");

        return null;
    }

    /*
     * UI implementation of google cast
     *
     * */
    public void googleCastManager() {
        // Shows the cast button only when the setting stored under R.string.cast_key is true; a
        // missing key counts as false, and with no preferences object the button keeps the
        // visibility the layout gave it.
        if (mSharedPreference != null) {
            if (mSharedPreference.getBoolean(getResources().getString(R.string.cast_key), false)) {
                Log.d("onResume", "attivo");
                mGoogleCastButton.setVisibility(View.VISIBLE);

            } else {
                Log.d("onResume", "no attivo");
                mGoogleCastButton.setVisibility(View.GONE);

            }
        } else {
            Log.d("onResume", "no attivo shared");

        }
    }

    /**
     * Flips three system UI flags with XOR, so each call reverses the previous one: from 0, the
     * first call sets hide-navigation, fullscreen and immersive-sticky and a second clears all
     * three. The immersive check only chooses the log line, and each flag is touched only on an
     * API level that defines it.
     */
    public void toggleHideyBar() {
        // The UI options currently enabled are represented by a bitfield.
        // getSystemUiVisibility() gives us that bitfield.
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;
        // OR-ing the flag in leaves the value unchanged only when that bit is already set, so this
        // is true exactly when immersive-sticky is on.
        boolean isImmersiveModeEnabled = ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
        if (isImmersiveModeEnabled) {
            Log.i("Immersive_Test", "Turning immersive mode mode off. ");
        } else {
            Log.i("Immersive_Test", "Turning immersive mode mode on.");
        }

        // Hide navigation, fullscreen and sticky immersive flags are toggled together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        restarted=true;

    }
    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        mCastContext.getSessionManager().
                removeSessionManagerListener(
                        mSessionManagerListener, CastSession.class);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // stop keeps the player instance; only release, from close or onDestroy, frees it.
        if (player != null) {
            player.stop();
        }
    }

    @Override
    protected void onDestroy() {
        // release returns at once when close has already released and cleared the player.
        release();
        super.onDestroy();
    }

    /**
     * init exo player of local type
     * */
    private void initializeMediaPlayer() {

        // Guarded so repeated calls reuse one player; the bandwidth meter and adaptive track
        // selection let ExoPlayer pick stream variants by measured bandwidth.
        if (player == null) {
            bandwidthMeter = new DefaultBandwidthMeter();
            trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(trackSelectionFactory);

            player = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter).build();

            // Maps ExoPlayer states onto mPlaybackState and reports listening sessions: buffering
            // gives 2, ready while playing gives 3 and opens a session, ready while paused or idle
            // gives 1 and closes the session, ended gives 4 and stops the player, and any other
            // state gives 1 without touching the session.
            player.addListener(new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    Log.d("PLAYER_EXO_TEST_STATE", "TEST " + playWhenReady);

                    switch (playbackState) {
                        case Player.STATE_BUFFERING:
                            Log.d("PLAYER_EXO_TEST_STATE", "STATE_BUFFERING");

                            mPlaybackState = 2;
                            break;
                        case Player.STATE_ENDED:
                            Log.d("PLAYER_EXO_TEST_STATE", "STATE_ENDED");
                            mPlaybackState = 4;
                            // ExoPlayer's stop moves it to idle, so the IDLE branch then runs and
                            // closes the session.
                            player.stop();

                            break;
                        case Player.STATE_IDLE:
                            Log.d("PLAYER_EXO_TEST_STATE", "STATE_IDLE");
                            mPlaybackState = 1;

                            SessionManager.closeSession(context);
                            break;
                        case Player.STATE_READY:
                            Log.d("PLAYER_EXO_TEST_STATE", "STATE_READY " + playWhenReady);
                            if (playWhenReady) {

                                Radio r = DataManager.getInstance().getCurrentRadioTV();
                                // Sent each time the player becomes ready while set to play, so a
                                // rebuffer followed by READY reports a new "video" session for the
                                // same entry.
                                SessionManager.sendNewSession(context, r.getId(), "video", r.getName(),"android_phone");
                                mPlaybackState = 3;
                            } else {
                                mPlaybackState = 1;
                                SessionManager.closeSession(context);

                            }
                            break;
                        default:
                            Log.d("PLAYER_EXO_TEST_STATE", "default");
                            mPlaybackState = 1;
                            break;
                    }
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    Log.d("MediaPlayerAdapter", "onPlayerError");

                    // Any playback error releases the player; no retry is attempted.
                    if (player != null) {
                        player.release();
                    }
                }
            });

        }

    }

    /*
     * load google cast remote item
     * **/
    private void loadRemoteMedia(boolean autoPlay) {
        // Nothing is cast without a session and its media client; both are absent, for instance,
        // before any device is connected.
        if (mCastSession == null) {
            return;
        }
        final RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return;
        }
        if (DataManager.getInstance().getCurrentRadioTV() != null) {

            // One-shot callback: the first status update after this load opens
            // ExpandedControlsActivity and then unregisters itself, so later updates do not open
            // it again.
            remoteMediaClient.registerCallback(new RemoteMediaClient.Callback() {

                @Override
                public void onStatusUpdated() {
                    Intent intent = new Intent(PlayerVideoViewActivity.this, ExpandedControlsActivity.class);
                    startActivity(intent);
                    remoteMediaClient.unregisterCallback(this);
                }
            });

            // Starts at position 0 with the given autoplay flag; buildMediaInfo returns null when
            // the entry has no usable stream URL.
            remoteMediaClient.load(new MediaLoadRequestData.Builder()
                    .setMediaInfo(buildMediaInfo(DataManager.getInstance().getCurrentRadioTV()))
                    .setAutoplay(autoPlay)
                    .setCurrentTime(0).build());


        } else {
            // With no current entry, whatever the receiver is playing is stopped.
            remoteMediaClient.stop();
        }

    }
    /*
     * is exo player subclass is playing
     * */
    public boolean isPlaying() {
        // Reports the intent to play (playWhenReady), not whether media is actually running, so it
        // is also true while buffering.
        return player != null && player.getPlayWhenReady();
    }

    /**
     * Returns at once when there is no player, so calling it again from onDestroy after close does
     * nothing.
     */
    private void release() {
        if (player == null) {
            return;
        }

        if (isPlaying()) {
            player.stop();
        }

        player.release();
        // Clearing the field lets initializeMediaPlayer build a fresh player next time.
        player=null;
    }


    /**
     * Picks the source type from the URI's last path segment, in order: "mp3" or "mp4" anywhere in
     * it gives a progressive source, "m3u8" gives HLS, anything else is treated as a DASH
     * manifest. Example: ".../live/index.m3u8" becomes HLS and ".../stream.mpd" becomes DASH; a
     * segment containing both "mp4" and "m3u8" is played as progressive.
     */
    private MediaSource buildMediaSource(Uri uri) {

        if (uri.getLastPathSegment().contains("mp3") || uri.getLastPathSegment().contains("mp4")) {
            return new ProgressiveMediaSource.Factory(
                    new DefaultHttpDataSourceFactory("exoplayer-codelab")).
                    createMediaSource(uri);
        } else if (uri.getLastPathSegment().contains("m3u8")) {
            return new HlsMediaSource.Factory(
                    new DefaultHttpDataSourceFactory("exoplayer-codelab")).
                    createMediaSource(uri);
        } else {
            // DASH chunk requests send the "ua" user-agent string, while the manifest request uses
            // the same one as the other source types.
            DefaultDashChunkSource.Factory dashChunkSourceFactory = new DefaultDashChunkSource.Factory(
                    new DefaultHttpDataSourceFactory("ua"));
            DefaultHttpDataSourceFactory manifestDataSourceFactory = new DefaultHttpDataSourceFactory("exoplayer-codelab");
            return new DashMediaSource.Factory(dashChunkSourceFactory, manifestDataSourceFactory).
                    createMediaSource(uri);
        }
    }

    /**
     * Go back
     */
    private void close() {
        // Restores portrait and flips the system UI flags back before releasing the player and
        // finishing; paired with the single toggleHideyBar call in onCreate, this second flip
        // turns immersive mode off.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        toggleHideyBar();
        release();
        finish();
    }

    /**
     *
     * google listener for cast connection
     * */
    private void setupCastListener() {
        // Every session outcome collapses to connected (started, resumed) or disconnected (ended,
        // start failed, resume failed); the starting, ending, resuming and suspended events are
        // ignored.
        mSessionManagerListener = new SessionManagerListener<CastSession>() {

            @Override
            public void onSessionEnded(CastSession session, int error) {
                onApplicationDisconnected();
            }

            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended) {
                onApplicationConnected(session);
            }

            @Override
            public void onSessionResumeFailed(CastSession session, int error) {
                onApplicationDisconnected();
            }

            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                onApplicationConnected(session);
            }

            @Override
            public void onSessionStartFailed(CastSession session, int error) {
                onApplicationDisconnected();
            }

            @Override
            public void onSessionStarting(CastSession session) {
            }

            @Override
            public void onSessionEnding(CastSession session) {

            }

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {
            }

            @Override
            public void onSessionSuspended(CastSession session, int reason) {
            }

            private void onApplicationConnected(CastSession castSession) {
                // Storing the new session lets loadRemoteMedia reach its media client.
                mCastSession = castSession;

                Log.d("CAST_TEST", "onApplicationConnected " + mPlaybackState);

                updatePlaybackLocation(MainActivity.PlaybackLocation.REMOTE);
            }

            private void onApplicationDisconnected() {
                Log.d("CAST_TEST", "onApplicationDisconnected");
                // Falls back to the local player, which is only restarted if mPlaybackState is
                // still buffering or playing.
                updatePlaybackLocation(MainActivity.PlaybackLocation.LOCAL);
            }
        };
    }

    /**
     * Update playback type
     */
    private void updatePlaybackLocation(MainActivity.PlaybackLocation location) {

        // The location is recorded in MainActivity on every call, even when nothing here starts
        // playing.
        MainActivity.getInstance(true).setmLocation(location);
        switch (location) {
            case LOCAL:
                // Only a stream that was buffering or playing is moved; on the restart path in
                // onResume the state is 1, so neither branch starts anything.
                if (mPlaybackState == 3
                        || mPlaybackState == 2) {
                    // Local video is forced to landscape before the player is started or prepared
                    // again.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    restartPlayer();
                }
                break;
            case REMOTE:
                if (mPlaybackState == 3
                        || mPlaybackState == 2) {
                    loadRemoteMedia(true);
                }
                break;
            default:
                return;
        }
    }

    /**
     * Restart local video stream
     */
    private void restartPlayer() {

        // The first start has neither a player nor a source, so init builds both; afterwards the
        // existing source is prepared again on the existing player.
        if (player == null && mediaSource == null) {
            init();
        } else {
            player.prepare(mediaSource);
        }

    }

}
