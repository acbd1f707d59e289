/*
 * Plays the first stream of DataManager's current TV radio in an ExoPlayer attached to a
 * PlayerView. After onCreateView finds the views, onActivityCreated wires the close and enlarge
 * buttons and builds the player, which starts as soon as it is prepared. The last path segment of
 * the stream URL selects a progressive, HLS or DASH source. Orientation changes switch between two
 * sets of system UI flags. The player is released both on close and in onDestroyView, and a null
 * field marks that no player exists.
 */
package com.torlazo.fmworldapp.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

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
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.objects.api.Stream;
import com.torlazo.fmworldapp.views.VideoViewManager;

public class FragmentVideo extends Fragment implements VideoViewManager.VideoCallback {

    ConstraintLayout view;

    PlayerView mPlayerView;
    /**
     * Null until initializeMediaPlayer builds it and again after release, which lets the close and
     * destroy paths both call release without releasing twice.
     */
    private SimpleExoPlayer player;
    Context context;
    ImageView closebutton;
    ImageView screenLargeButton;
    private MediaSource mediaSource;
    private ExoTrackSelection.Factory trackSelectionFactory;
    private TrackSelector trackSelector;
    private BandwidthMeter bandwidthMeter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = (ConstraintLayout) inflater.inflate(R.layout.fragment_video, container, false);
        mPlayerView = view.findViewById(R.id.full_screen_video);
        closebutton = view.findViewById(R.id.close_button);
        screenLargeButton = view.findViewById(R.id.screen_size);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getContext();

        closebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        screenLargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forces landscape on the host activity and hides the button.
                // onConfigurationChanged then applies the fullscreen flags, but the fragment only
                // receives that call when the activity handles orientation changes itself instead
                // of being recreated.
                if(context instanceof Activity){
                    ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    screenLargeButton.setVisibility(View.GONE);
                }
            }
        });
        init();
    }

    private void init() {
        initializeMediaPlayer();
    }

    @Override
    public void onCloseButtonPressed() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape also hides the status bar through SYSTEM_UI_FLAG_FULLSCREEN. Portrait keeps
        // the status bar and hides only the navigation bar, and IMMERSIVE_STICKY lets a swipe show
        // the bars briefly.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideSystemUiFullScreen();
        } else {
            hideSystemUi();
        }
    }

    private void hideSystemUiFullScreen() {
        this.mPlayerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    private void hideSystemUi() {
        this.mPlayerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

    }

    private void initializeMediaPlayer() {
        // The guard stops a second call from building another player while one exists.
        if (player == null) {
            bandwidthMeter = new DefaultBandwidthMeter();
            // Adaptive track selection driven by the bandwidth meter lets HLS and DASH streams
            // change quality with the measured bandwidth.
            trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(trackSelectionFactory);

            player = new SimpleExoPlayer.Builder(this.context).setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter).build();

            player.addListener(new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    Log.d("PLAYER_EXO_TEST_STATE", "TEST " + playbackState);
                    switch (playbackState) {
                        case Player.STATE_IDLE:
                            //INIZIALIZING
                            Log.d("PLAYER_EXO_TEST_STATE", "STATE_IDLE");
                            break;
                        case Player.STATE_BUFFERING:
                            //START TO BUFFERING
                            Log.d("PLAYER_EXO_TEST_STATE", "STATE_BUFFERING");
                            break;
                        case Player.STATE_READY:
                            //PLAYING
                            Log.d("PLAYER_EXO_TEST_STATE", "STATE_READY");
                            break;
                        // When a source reaches its end the player is stopped.
                        case Player.STATE_ENDED:
                            Log.d("PLAYER_EXO_TEST_STATE", "STATE_ENDED");
                            player.stop();//stop per case stream
                            break;
                        default:
                            Log.d("PLAYER_EXO_TEST_STATE", "default");
                            break;
                    }
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    Log.d("MediaPlayerAdapter", "onPlayerError");
                    int exoType = error.type;
                    // On any playback error the player is released, and playback is not restarted
                    // here.
                    if (player != null) {
                        player.release();
                    }
                }
            });
            try{
                // Play-when-ready is set before prepare, so playback begins as soon as enough data
                // is buffered.
                player.setPlayWhenReady(true);
                mPlayerView.setPlayer(player);
                // Takes the first stream of the current TV radio. A missing radio, an empty stream
                // list or an unusable URL throws here, and the catch only logs it, leaving the
                // view attached to an unprepared player.
                mediaSource = buildMediaSource(Uri.parse(DataManager.getInstance().getCurrentRadioTV().getStreams().get(0).getUrl()));
                player.prepare(mediaSource);
            } catch(Exception ex){
                Log.e("Test Exoplayer", ex.getMessage());
            }
        }
    }

    @Override
    public void onDestroyView() {
        release();
        super.onDestroyView();
    }

    /**
     * Returns early when no player exists, so close followed by onDestroyView releases only once.
     * Setting the field to null also lets initializeMediaPlayer build a new player later.
     */
    private void release() {
        if (player == null)
            return;
        player.release();
        player = null;
    }


    /**
     * The choice is a substring test on the last path segment. ".../live.mp3" or ".../clip.mp4"
     * gives a progressive source, ".../index.m3u8" gives HLS, and anything else, such as
     * ".../stream.mpd", gives DASH. For a URI without a path, getLastPathSegment returns null, and
     * the resulting exception ends in the catch of initializeMediaPlayer.
     */
    private MediaSource buildMediaSource(Uri uri) {

        if(uri.getLastPathSegment().contains("mp3") || uri.getLastPathSegment().contains("mp4")) {
            // The string passed to DefaultHttpDataSourceFactory is the user agent sent with each
            // HTTP request.
            return new ProgressiveMediaSource.Factory(new DefaultHttpDataSourceFactory("exoplayer-codelab"))
                    .createMediaSource(uri);
        } else if(uri.getLastPathSegment().contains("m3u8")) {
            return new HlsMediaSource.Factory(
                    new DefaultHttpDataSourceFactory("exoplayer-codelab"))
                    .createMediaSource(uri);
        }
        else {
            // DASH uses separate data source factories for the media chunks and for the manifest,
            // each with its own user agent.
            DefaultDashChunkSource.Factory dashChunkSourceFactory = new DefaultDashChunkSource.Factory(new DefaultHttpDataSourceFactory("ua"));
            DefaultHttpDataSourceFactory manifestDataSourceFactory = new DefaultHttpDataSourceFactory("exoplayer-codelab");
            return new DashMediaSource.Factory(dashChunkSourceFactory,manifestDataSourceFactory).createMediaSource(uri);


        }
    }

    /**
     * Releases the player first, then removes the fragment through the activity's support fragment
     * manager. When the context is not an AppCompatActivity, the fragment stays in place.
     */
    private void close() {
        release();
        if (this.context instanceof AppCompatActivity)
            ((AppCompatActivity)this.context).getSupportFragmentManager().beginTransaction().remove(this).commit();
    }
}
