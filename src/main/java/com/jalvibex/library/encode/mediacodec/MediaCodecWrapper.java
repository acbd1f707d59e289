/*
 * Keeps one H.264 encoder and one MP4 muxer per fragment. initialize checks the frame size and
 * starts the encoder. Each encode converts a frame to NV12, queues it and drains finished output
 * into the muxer. The muxer is created on the first output format or sample at the path from
 * setOutputFilePath, so that path must be set before then. flush sends end of stream, drains the
 * rest and releases both encoder and muxer; the next encode creates a new encoder.
 */
package com.jalvibex.library.encode.mediacodec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.jalvibex.library.JalvibexException;
import com.jalvibex.library.VideoSettings;
import com.jalvibex.library.util.SizeCompat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes RGBA screen frames to H.264 and writes them into the current fragment file (MP4). flush
 * ends the fragment; the next frame starts the encoder again for the next output file.
 */
public class MediaCodecWrapper {

    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Every dequeue waits up to 10 ms.
     */
    private static final long TIMEOUT_US = 10 * 1000;

    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private VideoSettings mVideoSettings;
    private MediaCodec mCodec;
    private MediaMuxer mMuxer;
    private int mTrackIndex = -1;
    private String mOutputFilePath;
    /**
     * -1 means no frame was queued since the last start, so flush then ends at the time it is
     * given.
     */
    private long mLastFrameTimestampUs = -1;

    public void initialize(VideoSettings videoSettings) throws JalvibexException, IOException {
        mVideoSettings = videoSettings;
        SizeCompat size = videoSettings.getFrameSize();
        // Checked once here because both the encoder format and the NV12 conversion use this size.
        if (size.getWidth() <= 0 || size.getHeight() <= 0) {
            throw new JalvibexException("Wrong frame size " + size.getWidth() + "x" + size.getHeight());
        }
        startCodec();
    }

    public String getOutputFilePath() {
        return mOutputFilePath;
    }

    public void setOutputFilePath(String outputFilePath) {
        mOutputFilePath = outputFilePath;
    }

    /**
     * Encodes one RGBA frame (rows of width * 4 bytes, each starting rowStride bytes after the last) at the given time.
     */
    public void encode(ByteBuffer rgbaFrame, int rowStride, long timestampUs) throws IOException {
        if (mCodec == null) {
            startCodec();
        }

        int index = mCodec.dequeueInputBuffer(TIMEOUT_US);
        // With no free input buffer within 10 ms the frame is dropped and the last frame time
        // stays as it was; output is still drained.
        if (index >= 0) {
            ByteBuffer input = mCodec.getInputBuffer(index);
            input.clear();
            int size = rgbaToNv12(rgbaFrame, rowStride, input);
            mCodec.queueInputBuffer(index, 0, size, timestampUs, 0);
            mLastFrameTimestampUs = timestampUs;
        }
        drain(false);
    }

    /**
     * Ends the current fragment at timestampUs; returns the time it ends at.
     */
    public long flush(long timestampUs) {
        // The fragment never ends before its last queued frame. Example: frames up to 9,900,000 µs
        // and a flush at 9,800,000 end it at 9,900,000.
        long endUs = Math.max(timestampUs, mLastFrameTimestampUs);
        if (mCodec == null) {
            return endUs;
        }

        try {
            int index = mCodec.dequeueInputBuffer(TIMEOUT_US);
            // Without a free input buffer no end of stream is sent, and the codec is stopped with
            // whatever output it still holds.
            if (index >= 0) {
                mCodec.queueInputBuffer(index, 0, 0, endUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(true);
            }
        } finally {
            // In a finally block, so the codec and muxer are released even when draining throws.
            stopCodec();
        }
        return endUs;
    }

    public long close(long timestampUs) {
        return flush(timestampUs);
    }

    private void startCodec() throws IOException {
        SizeCompat size = mVideoSettings.getFrameSize();
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, size.getWidth(), size.getHeight());
        // Semi-planar YUV 4:2:0 is the NV12 layout rgbaToNv12 writes.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mVideoSettings.getBitRate());
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mVideoSettings.getFramesPerSecond());
        // Asks for a key frame about every second, which gives VideoEditor key frames to start a
        // trimmed video on.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        mCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mCodec.start();
    }

    private void stopCodec() {
        try {
            mCodec.stop();
        } finally {
            mCodec.release();
            mCodec = null;
        }
        if (mMuxer != null) {
            try {
                mMuxer.stop();
            } finally {
                mMuxer.release();
                mMuxer = null;
                mTrackIndex = -1;
            }
        }
        // Reset so the next flush doesn't compare against a frame from the finished fragment.
        mLastFrameTimestampUs = -1;
    }

    /**
     * Moves the encoded output to the muxer; until end of stream when endOfStream is set.
     */
    private void drain(boolean endOfStream) throws IllegalStateException {
        while (true) {
            int index = mCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
            // At end of stream an empty poll doesn't return; the loop keeps waiting until the
            // end-of-stream buffer comes out.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                startMuxer(mCodec.getOutputFormat());
            } else if (index >= 0) {
                ByteBuffer output = mCodec.getOutputBuffer(index);
                boolean isConfig = (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                // Codec config buffers aren't written as samples; the muxer gets that data through
                // the track format.
                if (!isConfig && mBufferInfo.size > 0) {
                    if (mMuxer == null) {
                        startMuxer(mCodec.getOutputFormat());
                    }
                    output.position(mBufferInfo.offset);
                    output.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxer.writeSampleData(mTrackIndex, output, mBufferInfo);
                }
                mCodec.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    private void startMuxer(MediaFormat format) {
        if (mMuxer != null) {
            return;
        }
        try {
            mMuxer = new MediaMuxer(mOutputFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            // Made unchecked because drain also runs from flush, which declares no IOException.
            throw new IllegalStateException("Can't write " + mOutputFilePath, e);
        }
        mTrackIndex = mMuxer.addTrack(format);
        mMuxer.start();
    }

    /**
     * RGBA (BT.601) to NV12: a Y plane, then interleaved U and V at half resolution.
     */
    private int rgbaToNv12(ByteBuffer rgba, int rowStride, ByteBuffer out) {
        int width = mVideoSettings.getFrameSize().getWidth();
        int height = mVideoSettings.getFrameSize().getHeight();
        int base = rgba.position();
        int uvStart = width * height;

        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                int p = base + y * rowStride + x * 4;
                int r = rgba.get(p) & 0xff;
                int g = rgba.get(p + 1) & 0xff;
                int b = rgba.get(p + 2) & 0xff;
                // Integer BT.601 studio-range luma: white (255,255,255) gives ((56,100 + 128) >>
                // 8) + 16 = 235, and black gives 16.
                out.put(y * width + x, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                if ((y & 1) == 0 && (x & 1) == 0) {
                    // One U,V pair per 2x2 block, taken from its top-left pixel; each chroma row
                    // is width bytes. Example: in a 4x2 frame, Y fills bytes 0 to 7 and the pair
                    // for pixel (2,0) lands at 10 and 11.
                    int uv = uvStart + (y / 2) * width + x;
                    out.put(uv, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                    out.put(uv + 1, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                }
            }
        }
        // The Y plane plus half as much chroma: a 4x2 frame gives 12 bytes.
        return width * height * 3 / 2;
    }
}
