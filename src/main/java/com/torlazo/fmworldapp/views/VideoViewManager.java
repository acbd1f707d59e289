/*
 * A full-screen video overlay that inflates its layout, sizes the VideoView to the display and
 * pins it to all four edges. startVideo shows the overlay, plays the URL and lets the activity
 * rotate with the sensor. Closing through the close button, stopVideo or setVisible(false) stops
 * playback, hides the overlay, locks portrait, restores MainActivity's bottom bar and calls the
 * optional callback. The context must be an Activity, since init casts it.
 */
package com.torlazo.fmworldapp.views;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.ui.MainActivity;

public class VideoViewManager extends ConstraintLayout {


    Context context;
    Activity activity;
    boolean isVisible = true;
    String url;
    /**
     * Only the callback constructor sets this; the XML constructors leave it null, so closing
     * skips the notification.
     */
    VideoCallback callback;

    ImageView close;
    VideoView videoView;

    public VideoViewManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoViewManager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public VideoViewManager(Context context, VideoCallback _callback) {
        super(context);
        callback = _callback;
        init(context);
    }

    private void init(Context context) {
        this.context = context;

        inflate(context, R.layout.video_view_manager, this);

        // Throws ClassCastException when the context is not an Activity, for example an
        // application context.
        activity = (Activity) context;

        this.setVisibility(View.VISIBLE);
        isVisible = true;

        // initViews must come first: fullScreen and setListener use the views it looks up.
        initViews();
        fullScreen();
        setListener();
    }

    private void initViews() {
        close = (ImageView) findViewById(R.id.close_button);
        videoView = (VideoView) findViewById(R.id.video_view);
        setConstraint();
    }

    private void setListener() {
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeView();
            }
        });
        // The listener does nothing, so the overlay stays open at the end of playback until it is
        // closed.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            }
        });
    }

    private void closeView() {
        videoView.stopPlayback();
        this.setVisibility(View.GONE);
        isVisible = false;

        // Forcing portrait undoes the full-sensor rotation set when the video started.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        MainActivity.getInstance("VideoViewManager").setBottomBarVisibility(true);
        //trigger callback
        if (callback != null) {
            callback.onCloseButtonPressed();
        }
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {

        // false runs the whole close path, including stopping playback and the callback, not just
        // a hide.
        isVisible = visible;

        if (visible) {
            this.setVisibility(View.VISIBLE);
        } else {
            closeView();
        }
    }

    public void setConstraint() {
        ConstraintSet constraintSet = new ConstraintSet();
        // Cloning copies the current constraints of all children, so only the video view's four
        // edges change.
        constraintSet.clone(this);

        constraintSet.connect(videoView.getId(), ConstraintSet.LEFT, this.getId(), ConstraintSet.LEFT, 0);
        constraintSet.connect(videoView.getId(), ConstraintSet.TOP, this.getId(), ConstraintSet.TOP, 0);
        constraintSet.connect(videoView.getId(), ConstraintSet.RIGHT, this.getId(), ConstraintSet.RIGHT, 0);
        constraintSet.connect(videoView.getId(), ConstraintSet.BOTTOM, this.getId(), ConstraintSet.BOTTOM, 0);

        constraintSet.applyTo(this);
    }

    public void setUrl(String url) {
        // Only stored; nothing plays until startVideo, which replaces the URL anyway.
        this.url = url;

    }

    public void startVideo(String url) {
        this.url = url;
        setHandler();
    }

    public void stopVideo() {
        setHandlerStopVideo();
    }

    private void setHandler() {

        this.setVisibility(View.VISIBLE);
        isVisible = true;

        videoView.setVideoURI(Uri.parse(url));
        videoView.start();

        // Full sensor lets the user turn to landscape while the video plays.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    private void setHandlerStopVideo() {
        closeView();
    }

    private void fullScreen() {
        DisplayMetrics displayMetrics = new DisplayMetrics();

        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The cast relies on the video view being a direct child of this ConstraintLayout.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) videoView.getLayoutParams();

        // Sized once, in pixels, from the display metrics read at construction.
        params.width = displayMetrics.widthPixels;
        params.height = displayMetrics.heightPixels;
        params.leftMargin = 0;
        videoView.setLayoutParams(params);
    }

    public interface VideoCallback {
        public void onCloseButtonPressed();
    }

}
