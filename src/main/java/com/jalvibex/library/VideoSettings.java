/*
 * Fixed recording parameters; only the frame size varies, given at construction.
 */
package com.jalvibex.library;

import com.jalvibex.library.serverapi.data.VideoAttrs;
import com.jalvibex.library.util.SizeCompat;

import java.util.concurrent.TimeUnit;

/**
 * How the screen is recorded: frame size (the screen in dp), frame rate, fragment and final video lengths.
 */
public class VideoSettings {

    private static final int FRAMES_PER_SECOND = 10;
    /**
     * One million bits per second, passed to the encoder as KEY_BIT_RATE.
     */
    private static final int BIT_RATE = 1000 * 1000;
    private static final int MAX_FRAGMENT_DURATION_SEC = 10;
    /**
     * Sixty seconds hold up to six full 10-second fragments.
     */
    private static final int MAX_FINAL_VIDEO_DURATION_SEC = 60;

    private final SizeCompat mFrameSize;

    public VideoSettings(SizeCompat frameSize) {
        mFrameSize = frameSize;
    }

    public SizeCompat getFrameSize() {
        return mFrameSize;
    }

    public int getFramesPerSecond() {
        return FRAMES_PER_SECOND;
    }

    public int getBitRate() {
        return BIT_RATE;
    }

    public long getStandardFrameDuration(TimeUnit unit) {
        // 100,000 µs per frame at 10 fps; for example, asking for MILLISECONDS gives 100.
        return unit.convert(1000 * 1000 / FRAMES_PER_SECOND, TimeUnit.MICROSECONDS);
    }

    public String getFileExtension() {
        return "mp4";
    }

    public int getMaxFragmentDurationSec() {
        return MAX_FRAGMENT_DURATION_SEC;
    }

    public int getMaxFinalVideoDurationSec() {
        return MAX_FINAL_VIDEO_DURATION_SEC;
    }

    public VideoAttrs getVideoAttrs() {
        VideoAttrs attrs = new VideoAttrs();
        // Names the codec h264, matching the AVC MIME type MediaCodecWrapper encodes with.
        attrs.codec = "h264";
        attrs.width = mFrameSize.getWidth();
        attrs.height = mFrameSize.getHeight();
        attrs.fps = FRAMES_PER_SECOND;
        return attrs;
    }
}
