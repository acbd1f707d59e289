/*
 * Records the screen into video fragments of limited length, or, when capture is not granted,
 * writes empty fragment files on a timer so events still have a file to attach to. start() either
 * launches the permission activity or goes straight to the events-only timer.
 * handleActivityResult() then builds an ImageReader behind a virtual display, whose frames arrive
 * on a background handler and are encoded through MediaCodecWrapper, starting a new fragment once
 * the maximum fragment duration passes. Each fragment's path, start time and duration go into the
 * shared PersistentCompositeVideoInfo and to the events manager. stop() and frame handling hold
 * the same encoding lock, so teardown never overlaps a frame being encoded.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;

import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.encode.mediacodec.MediaCodecWrapper;
import com.jalvibex.library.events.EventsManager;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.util.FileUtils;
import com.jalvibex.library.util.LogWrapper;
import com.jalvibex.library.util.SizeCompat;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ScreenCapture {
    private static final String sLogTag = ScreenCapture.class.getSimpleName();
    private static ScreenCapture sInstance = null;
    private Application mApp;
    private MediaProjectionManager mProjectionManager;
    private static MediaProjection sMediaProjection;
    private MediaCodecWrapper mMediaCodecWrapper;
    private final Object mEncodingSynchronizeObject;
    private Listener mListener;
    private ImageReader mImageReader;
    private int mWidth;
    private int mHeight;
    private boolean mIsScreenCaptureStarted;
    private VirtualDisplay mVirtualDisplay;
    private ByteBuffer mPlaceholderFrameBuffer;
    /**
     * Start time in ms of the current fragment, or -1 when no fragment is open; the video path and
     * the events-only helper both read and reset it.
     */
    private long mFirstFrameTimestampMs = -1;
    private PersistentCompositeVideoInfo mVideoInfo;
    /**
     * Image and projection callbacks run on this handler's own thread, not on the UI thread.
     */
    private final Handler mHandler;
    private CollectEventsOnlyHelper mCollectEventsOnlyHelper;
    private ResourceStore mResourceStore;

    private ScreenCapture() {
        HandlerThread handlerThread = new HandlerThread("background thread");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
        mCollectEventsOnlyHelper = new CollectEventsOnlyHelper();
        // The lock comes from the environment rather than being created here, so stop() and frame
        // encoding serialize with any other code that locks the same object.
        mEncodingSynchronizeObject = JalvibexEnvironment.getInstance().getVideoEncodingSyncObject();
    }

    public static ScreenCapture getInstance() {
        if (null == sInstance) {
            sInstance = new ScreenCapture();
        }

        return sInstance;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * When video or events are requested, projection setup waits until RequestPermissionsActivity
     * reports back through handleActivityResult(), which needs mProjectionManager set here first.
     * Otherwise the events-only timer starts at once and the listener is told immediately.
     */
    public void start(Application app, Activity activity, PersistentCompositeVideoInfo videoInfo, boolean startVideo, boolean startEvents) {
        mApp = app;
        mVideoInfo = videoInfo;
		mResourceStore = JalvibexEnvironment.getInstance().getResourceStore();

        if (startEvents || startVideo) {
            mProjectionManager = (MediaProjectionManager) mApp.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            activity.startActivity(RequestPermissionsActivity.getIntent(activity, startVideo, startEvents));
        } else {
            mCollectEventsOnlyHelper.startTimer();
            if (mListener != null) mListener.onInitialized();
        }
    }

    /**
     * Every resource is nulled after release, so calling this twice does nothing the second time.
     * Holding the lock lets an in-flight onImageAvailable() finish before the reader closes.
     */
    public void stop() {
        synchronized (mEncodingSynchronizeObject) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mVirtualDisplay != null) {
                    mVirtualDisplay.release();
                    mVirtualDisplay = null;
                }

                if (sMediaProjection != null) {
                    sMediaProjection.stop();
                    sMediaProjection = null;
                }

                if (mImageReader != null) {
                    mImageReader.close();
                    mImageReader = null;
                }
            }

            if (mMediaCodecWrapper != null) {
                long sampleDurationMs = JalvibexEnvironment.getInstance().getVideoSettings().getStandardFrameDuration(TimeUnit.MILLISECONDS);
                long currentTimestampMs = new Date().getTime();
                // codec timestamps are in microseconds
                long lastVideoFrameTimestampMs = mMediaCodecWrapper.close((currentTimestampMs - sampleDurationMs) * 1000) / 1000;
                long newDurationMs = lastVideoFrameTimestampMs - mFirstFrameTimestampMs;
                updateVideoInfoItem(newDurationMs);
                JalvibexEnvironment.getInstance().getEventsManager().setMaxTimestamp(currentTimestampMs);

                mMediaCodecWrapper = null;
            }
            mPlaceholderFrameBuffer = null;
            // stopTimer() also records the duration of any open events-only fragment before
            // cancelling.
            mCollectEventsOnlyHelper.stopTimer();
            mIsScreenCaptureStarted = false;
            mFirstFrameTimestampMs = -1;
        }
    }

    /**
     * A null resultData counts as a refusal and leads to the events-only path; the listener is
     * notified in every case, including a cancel.
     */
    protected void handleActivityResult(final int resultCode, final Intent resultData, boolean isCanceled) {
        if (!isCanceled) {
            sMediaProjection = (null == resultData) ? null : mProjectionManager.getMediaProjection(resultCode, resultData);

            boolean isVideoAllowed = sMediaProjection != null;

            // Runs before any new fragment is recorded, so it compares only against fragments from
            // earlier sessions.
            removeExistingFragmentsIfNecessary(isVideoAllowed);

            if (isVideoAllowed) {
                mIsScreenCaptureStarted = true;
                DisplayMetrics metrics = mApp.getResources().getDisplayMetrics();
                int density = metrics.densityDpi;

                SizeCompat deviceSize = JalvibexEnvironment.getInstance().getDeviceInfoProvider().getNormalizedDpSize(mApp);
                // The capture size is the normalized dp size, not the raw pixel size.
                mWidth = deviceSize.getWidth();
                mHeight = deviceSize.getHeight();

                // start capture reader
                mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 3);
                // Apps targeting Android 14 must register a callback before capturing.
                sMediaProjection.registerCallback(new MediaProjection.Callback() { }, mHandler);
                mVirtualDisplay = sMediaProjection.createVirtualDisplay("screencap", mWidth, mHeight,
                        density, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                        mImageReader.getSurface(), null, mHandler);
                // The listener is attached only after the virtual display exists, so the first
                // callbacks find mImageReader and the projection ready.
                mImageReader.setOnImageAvailableListener(new ImageAvailableListener(), mHandler);
            }
            else {
                // Only mark the reason as UserDisabled if no other reason has been set yet.
                if (JalvibexEnvironment.getInstance().getNoVideoReason() == JalvibexEnvironment.NoVideoReason.Unknown) {
                    JalvibexEnvironment.getInstance().setNoVideoReason(JalvibexEnvironment.NoVideoReason.UserDisabled);
                }
                // With video refused, events are still collected into timer-driven fragments
                // without video.
                mCollectEventsOnlyHelper.startTimer();
            }
        }
        if (mListener != null) mListener.onInitialized();
    }

    /**
     * Judges the earlier session by the HasVideo flag of the first entry the set returns. If that
     * differs from the new permission (for example old fragments had video and video is now
     * refused), it asks the store to remove every fragment older than now minus 1 ms, so fragments
     * with and without video are not kept together.
     */
    private void removeExistingFragmentsIfNecessary(boolean isVideoAllowedNew) {
        Set<Map.Entry<String, VideoInfoItem>> entrySet = mVideoInfo.getEntries();
        int oldVideoItemsCount = entrySet.size();

        if (oldVideoItemsCount > 0) {
            Map.Entry<String, VideoInfoItem>[] oldVideoEntries = entrySet.toArray(new Map.Entry[oldVideoItemsCount]);
            boolean previousVideoAllowed = oldVideoEntries[0].getValue().HasVideo;

            if (previousVideoAllowed != isVideoAllowedNew) {
                String fileExtension = JalvibexEnvironment.getInstance().getVideoSettings().getFileExtension();
                long maxTimestamp = new Date().getTime() - 1;
                mResourceStore.removeOldFragmentsAsync(fileExtension, maxTimestamp, true);
            }
        }
    }

    /**
     * Writes the duration into the entry for the encoder's current output path and logs a warning
     * when no entry exists. It returns null when there is no encoder or no path.
     */
    private VideoInfoItem updateVideoInfoItem(long durationMs) {
        if (mMediaCodecWrapper != null && mMediaCodecWrapper.getOutputFilePath() != null) {
            VideoInfoItem item = mVideoInfo.get(mMediaCodecWrapper.getOutputFilePath());

            if (item == null) {
                LogWrapper.warn(sLogTag, "Didn't find VideoInfoItem for path [" + mMediaCodecWrapper.getOutputFilePath() + "] in updateVideoInfoItem() method. durationMs = " + durationMs);
            }
            else {
                item.DurationMs = durationMs;
            }

            mVideoInfo.put(mMediaCodecWrapper.getOutputFilePath(), item);

            return item;
        }

        return null;
    }

    /**
     * The first call creates and initializes the codec. Later calls finish the current fragment's
     * duration and flush at one frame before timestampMs, then use the last encoded frame's time
     * as the new fragment's start, so consecutive fragments meet without a gap. For example, at
     * 60,000 ms with 40 ms frames it flushes at 59,960,000 µs; a returned 59,950,000 µs makes the
     * new fragment start at 59,950 ms, and the caller encodes its frame at that time.
     */
    private long initializeEncoder(long timestampMs) throws JalvibexException, IOException {
        VideoSettings videoSettings = JalvibexEnvironment.getInstance().getVideoSettings();
        EventsManager eventsManager = JalvibexEnvironment.getInstance().getEventsManager();
        // True only when no encoder existed yet, meaning this call must initialize a fresh one
        // instead of flushing.
        boolean encoderInitialized = mMediaCodecWrapper == null;

        if (mMediaCodecWrapper == null) {
            mMediaCodecWrapper = new MediaCodecWrapper();
        }
        else  {
            long newDurationMs = timestampMs - mFirstFrameTimestampMs;
            updateVideoInfoItem(newDurationMs);
        }

        if (encoderInitialized) {
            mMediaCodecWrapper.initialize(videoSettings);
        }
        else {
            long flushTimestampUs = (timestampMs - videoSettings.getStandardFrameDuration(TimeUnit.MILLISECONDS)) * 1000;
            long lastVideoFrameTimestampUs = mMediaCodecWrapper.flush(flushTimestampUs);

            timestampMs = lastVideoFrameTimestampUs / 1000;
        }

        // The new fragment is registered with HasVideo set, and the codec and the events manager
        // are pointed at the same path and start time.
        String outputFilePath = JalvibexEnvironment.getInstance().getResourceStore().getVideoFragmentPath(timestampMs, videoSettings.getFileExtension(), true);
        mVideoInfo.put(outputFilePath, new VideoInfoItem(timestampMs, true));
        mMediaCodecWrapper.setOutputFilePath(outputFilePath);
        eventsManager.setEventsFilePath(mMediaCodecWrapper.getOutputFilePath(), timestampMs);

        LogWrapper.info(sLogTag, "Start fragment with video with path [" + outputFilePath + "] and timestamp " + timestampMs);
        mFirstFrameTimestampMs = timestampMs;

        return timestampMs;
    }

    /**
     * Builds a zero-filled frame of width × height × 4 bytes (one RGBA pixel each) once and reuses
     * it until stop() drops it; a 720 × 1280 frame gives 3,686,400 bytes.
     */
    private ByteBuffer getPlaceholderFrameBuffer() {
        if (mPlaceholderFrameBuffer == null) {
            VideoSettings videoSettings = JalvibexEnvironment.getInstance().getVideoSettings();
            int bufferCapacity = videoSettings.getFrameSize().getWidth() * videoSettings.getFrameSize().getHeight() * 4;
            mPlaceholderFrameBuffer = ByteBuffer.allocateDirect(bufferCapacity);
            mPlaceholderFrameBuffer.put(new byte[bufferCapacity]);
        }

        return mPlaceholderFrameBuffer;
    }

    public interface Listener {
        void onInitialized();
    }

    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            VideoSettings videoSettings = JalvibexEnvironment.getInstance().getVideoSettings();
            synchronized (mEncodingSynchronizeObject) {
                // Frames that arrive after stop() or before capture began are dropped.
                if (!mIsScreenCaptureStarted) {
                    return;
                }

                Image image = null;

                try {
                    // acquireLatestImage() discards older queued images, so under load frames are
                    // skipped rather than backed up.
                    image = mImageReader.acquireLatestImage();

                    if (image != null) {
                        long timestampMs = new Date().getTime();
						// A new fragment begins on the first frame or once the maximum duration
						// has passed; with a 60 s maximum and a fragment started at 1,000 ms, the
						// frame at 61,000 ms starts the next one.
						if (mFirstFrameTimestampMs == -1 || (timestampMs - mFirstFrameTimestampMs) >= videoSettings.getMaxFragmentDurationSec() * 1000L) {
							timestampMs = initializeEncoder(timestampMs);
						}

                        // In secure mode the placeholder frame is encoded instead of the screen.
                        // Rewinding makes the encoder read it from position 0 each time, with a
                        // row stride of exactly width × 4.
                        if (JalvibexEnvironment.getInstance().isSecureMode()) {
                            getPlaceholderFrameBuffer().rewind();
                            mMediaCodecWrapper.encode(getPlaceholderFrameBuffer(), videoSettings.getFrameSize().getWidth() * 4, timestampMs * 1000);
                        }
                        else {
                            ByteBuffer frameBuffer = image.getPlanes()[0].getBuffer();
                            // The plane's row stride can exceed width × 4 because of padding, so
                            // it is passed to the encoder instead of being computed.
                            mMediaCodecWrapper.encode(frameBuffer, image.getPlanes()[0].getRowStride(), timestampMs * 1000);
                        }
                    }
                } catch (Exception e) {
                    // Failures are logged per frame so that one bad frame does not stop later
                    // callbacks.
                    LogWrapper.logException(sLogTag, "onImageAvailable() failed", e);
                }
                finally {
                    if (image != null) {
                        // Closing returns the image to the reader, which holds at most 3 at a
                        // time; without this, acquiring would stop yielding images.
                        image.close();
                    }
                }
            }
        }
    }

    /**
     * Produces fragments without video on a fixed-rate timer: each tick closes the previous
     * fragment's duration and opens a new empty file. All its methods synchronize on the helper,
     * so a tick and a stop never interleave.
     */
    private class CollectEventsOnlyHelper {
        private ScheduledFuture<?> mScheduledFuture;
        private String mCurrentOutputPath;

        synchronized void stopTimer() {
            switchEventsFragments(false);

            if (mScheduledFuture != null) {
                // cancel(false) lets a tick that is already running finish.
                mScheduledFuture.cancel(false);
                mScheduledFuture = null;
            }
        }

        synchronized void startTimer() {
            // A second start while the timer runs is ignored, so only one schedule exists.
            if (mScheduledFuture != null) {
                return;
            }

            VideoSettings videoSettings = JalvibexEnvironment.getInstance().getVideoSettings();

            // Zero initial delay creates the first fragment at once, then a new one every maximum
            // fragment duration.
            mScheduledFuture = JalvibexEnvironment.getInstance().getTimerWorker().scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    switchEventsFragments(true);
                }
            }, 0, videoSettings.getMaxFragmentDurationSec(), TimeUnit.SECONDS);
        }

        /**
         * Returns early when no timer is scheduled, which is why stopTimer() calls this before
         * cancelling. It shares mFirstFrameTimestampMs with the video path.
         */
        private synchronized void switchEventsFragments(boolean startNewFragment) {
            try {
                if (mScheduledFuture == null) {
                    return;
                }

                long currentTimestampMs = new Date().getTime();

                if (mFirstFrameTimestampMs != -1) {
                    long durationMs = currentTimestampMs - mFirstFrameTimestampMs;
                    VideoInfoItem item = mVideoInfo.get(mCurrentOutputPath);
                    item.DurationMs = durationMs;
                    mVideoInfo.put(mCurrentOutputPath, item);

                    LogWrapper.info(sLogTag, "Finish fragment without video with path [" + mCurrentOutputPath + "] and duration " + durationMs);
                }

                if (startNewFragment) {
                    String fileExtension = JalvibexEnvironment.getInstance().getVideoSettings().getFileExtension();

                    // Timestamp for the next video fragment is the end timestamp of the previous one.
                    mCurrentOutputPath = JalvibexEnvironment.getInstance().getResourceStore().getVideoFragmentPath(currentTimestampMs, fileExtension, true);

                    JalvibexEnvironment.getInstance().getEventsManager().setEventsFilePath(mCurrentOutputPath, currentTimestampMs);
                    mVideoInfo.put(mCurrentOutputPath, new VideoInfoItem(currentTimestampMs, false));
                    // The empty file is created so the fragment exists on disk even though no
                    // video is written to it.
                    FileUtils.createNewFileSilently(new File(mCurrentOutputPath), true);

                    mFirstFrameTimestampMs = currentTimestampMs;

                    LogWrapper.info(sLogTag, "Start fragment without video with path [" + mCurrentOutputPath + "] and timestamp " + currentTimestampMs);
                } else {
                    // On stop no fragment is opened; events are only capped at the current time.
                    JalvibexEnvironment.getInstance().getEventsManager().setMaxTimestamp(currentTimestampMs);
                }
            }
            catch (Exception e) {
                LogWrapper.logException(sLogTag, "switchEventsFragments() failed", e, Scope.Generation);
            }
        }
    }
}
