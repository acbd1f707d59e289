/*
 * Runs one permission round for the library. On Android 6 to 9, when events are wanted and
 * external storage writing isn't granted, it first asks for that permission. Then, when video is
 * wanted, it asks for screen-capture consent. The outcome goes once to
 * ScreenCapture.handleActivityResult, after which the activity finishes; leaving early reports a
 * cancel.
 */
package com.jalvibex.library;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

/**
 * Invisible activity that asks for the storage permission (for the recorded events) and for the
 * screen-capture consent (for the video), then hands the answer to {@link ScreenCapture}.
 */
public class RequestPermissionsActivity extends Activity {

    private static final String EXTRA_START_VIDEO = "com.jalvibex.library.START_VIDEO";
    private static final String EXTRA_START_EVENTS = "com.jalvibex.library.START_EVENTS";
    private static final int REQUEST_PERMISSIONS = 1;
    private static final int REQUEST_SCREEN_CAPTURE = 2;

    /**
     * Guards deliverResult so ScreenCapture gets one answer per instance, even though onDestroy
     * runs after the finish() that delivery itself calls.
     */
    private boolean mIsResultDelivered;

    /**
     * Static overload taking the launching activity; inside the activity, getIntent() with no
     * arguments is still Activity's own.
     */
    public static Intent getIntent(Activity activity, boolean startVideo, boolean startEvents) {
        return new Intent(activity, RequestPermissionsActivity.class)
                .putExtra(EXTRA_START_VIDEO, startVideo)
                .putExtra(EXTRA_START_EVENTS, startEvents);
    }

    /**
     * False when the environment isn't initialized yet, since the check goes through its
     * Application.
     */
    public static boolean isPermissionGranted(String permission) {
        JalvibexEnvironment environment = JalvibexEnvironment.getInstance();
        return environment != null && environment.getApplication()
                .checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance asks for nothing again; the dialog or consent started before
        // recreation still returns its result to it.
        if (savedInstanceState != null) {
            return;
        }

        if (getIntent().getBooleanExtra(EXTRA_START_EVENTS, false)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && !isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS);
        } else {
            askForScreenCapture();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant results are not read: screen capture is asked for whether or not storage was
        // granted.
        askForScreenCapture();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SCREEN_CAPTURE) {
            deliverResult(resultCode, data, false);
        }
    }

    @Override
    protected void onDestroy() {
        // Left before answering: nothing is started.
        if (isFinishing()) {
            // The only path with isCanceled true: the activity is closing and no answer has been
            // delivered yet.
            deliverResult(RESULT_CANCELED, null, true);
        }
        super.onDestroy();
    }

    private void askForScreenCapture() {
        if (getIntent().getBooleanExtra(EXTRA_START_VIDEO, false)) {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
        } else {
            deliverResult(RESULT_CANCELED, null, false);
        }
    }

    private void deliverResult(int resultCode, Intent data, boolean isCanceled) {
        if (mIsResultDelivered) {
            return;
        }
        mIsResultDelivered = true;
        // Intent data is forwarded only with RESULT_OK; a denied or cancelled consent passes null.
        ScreenCapture.getInstance().handleActivityResult(resultCode, resultCode == RESULT_OK ? data : null, isCanceled);
        finish();
    }
}
