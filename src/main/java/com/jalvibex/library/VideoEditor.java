/*
 * Picks the newest fragment files whose recorded durations add up to the limit, works out the span
 * they cover from their VideoInfoItem entries, and copies the video samples of those holding video
 * into one MP4. Samples before the trimmed start are dropped, output opens on the first key frame
 * at or after it, and times are shifted so the video starts near zero. Fragments with no entry in
 * the video info are left out of both the span and the output.
 */
package com.jalvibex.library;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.serverapi.data.Manifest;
import com.jalvibex.library.util.FileUtils;
import com.jalvibex.library.util.LogWrapper;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Joins the last fragments of a generation into the bundle's video, keeping at most the last
 * maxDurationMs (the cut at the start falls on a key frame).
 */
public class VideoEditor {

    private static final String sLogTag = VideoEditor.class.getSimpleName();
    /**
     * Size of the single buffer reused for every sample read in merge.
     */
    private static final int MAX_SAMPLE_SIZE = 4 * 1024 * 1024;

    /**
     * The span a bundle covers, the fragments in it (earliest first) and whether it has a video.
     */
    public static class MovieInfo {
        public long StartTimestamp;
        public long EndTimestamp;
        public List<String> FragmentPaths = new ArrayList<>();
        public boolean HasVideo;

        public Manifest.Timestamps toTimestamps() {
            Manifest.Timestamps timestamps = new Manifest.Timestamps();
            timestamps.start = StartTimestamp;
            timestamps.end = EndTimestamp;
            return timestamps;
        }
    }

    /**
     * @param fragmentPaths the fragments, earliest first
     */
    public MovieInfo mergeAndTrimFromStart(String[] fragmentPaths, String outPath, long maxDurationMs, CompositeVideoInfo videoInfo) {
        MovieInfo movieInfo = new MovieInfo();

        int first = fragmentPaths.length;
        long durationMs = 0;
        // Walks back from the newest fragment. Example: eight 10,000 ms fragments with
        // maxDurationMs 60,000 stop with first at 2, keeping six; a fragment without a duration
        // counts as 0 and the walk goes on past it.
        while (first > 0 && durationMs < maxDurationMs) {
            --first;
            VideoInfoItem item = getItem(videoInfo, fragmentPaths[first]);
            durationMs += item == null || item.DurationMs == null ? 0 : item.DurationMs;
        }

        List<String> videoPaths = new ArrayList<>();
        for (int i = first; i < fragmentPaths.length; ++i) {
            VideoInfoItem item = getItem(videoInfo, fragmentPaths[i]);
            if (item == null) {
                continue;
            }
            movieInfo.FragmentPaths.add(fragmentPaths[i]);
            // Zero means not yet set, so the first listed fragment with an entry gives the start.
            if (movieInfo.StartTimestamp == 0) {
                movieInfo.StartTimestamp = item.Timestamp;
            }
            movieInfo.EndTimestamp = item.Timestamp + (item.DurationMs == null ? 0 : item.DurationMs);
            // Only fragments marked as video with a non-empty file go to the merge; the others
            // still count in the span.
            if (item.HasVideo && new File(fragmentPaths[i]).length() > 0) {
                videoPaths.add(fragmentPaths[i]);
            }
        }
        // Cuts the span to the last maxDurationMs. Example: start 1,000, end 66,000 and max 60,000
        // give start 6,000.
        movieInfo.StartTimestamp = Math.max(movieInfo.StartTimestamp, movieInfo.EndTimestamp - maxDurationMs);

        if (!videoPaths.isEmpty()) {
            // Milliseconds times 1000 give microseconds, the unit of the extractor's sample times.
            movieInfo.HasVideo = merge(videoPaths, outPath, movieInfo.StartTimestamp * 1000);
        }
        return movieInfo;
    }

    private static VideoInfoItem getItem(CompositeVideoInfo videoInfo, String path) {
        return videoInfo == null ? null : videoInfo.Items.get(path);
    }

    /**
     * Copies the video samples from startUs on (fragments carry absolute times) into one MP4.
     */
    private boolean merge(List<String> paths, String outPath, long startUs) {
        MediaMuxer muxer = null;
        int muxerTrack = -1;
        boolean hasSamples = false;
        ByteBuffer buffer = ByteBuffer.allocate(MAX_SAMPLE_SIZE);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        try {
            for (String path : paths) {
                MediaExtractor extractor = new MediaExtractor();
                try {
                    extractor.setDataSource(path);
                    int track = findVideoTrack(extractor);
                    if (track < 0) {
                        continue;
                    }
                    extractor.selectTrack(track);
                    // The output track takes the format of the first fragment that has a video
                    // track; later fragments' samples go into that same track.
                    if (muxer == null) {
                        muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                        muxerTrack = muxer.addTrack(extractor.getTrackFormat(track));
                        muxer.start();
                    }

                    int size;
                    while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
                        long timeUs = extractor.getSampleTime();
                        boolean isKeyFrame = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
                        // Skips samples before the start and, until one is written, every non-key
                        // frame, so the output opens on a key frame. Example: with startUs
                        // 6,000,000, a key frame at 6,050,000 is written at 50,000.
                        if (timeUs >= startUs && (hasSamples || isKeyFrame)) {
                            info.set(0, size, timeUs - startUs, isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                            muxer.writeSampleData(muxerTrack, buffer, info);
                            hasSamples = true;
                        }
                        extractor.advance();
                    }
                } finally {
                    extractor.release();
                }
            }
            if (muxer != null && hasSamples) {
                muxer.stop();
            }
        } catch (Exception e) {
            LogWrapper.logException(sLogTag, "Failed to merge video fragments", e);
            // Any failure counts the whole merge as failed, and the partial file is removed below.
            hasSamples = false;
        } finally {
            if (muxer != null) {
                muxer.release();
            }
        }

        if (!hasSamples) {
            FileUtils.deleteFile(outPath);
        }
        return hasSamples;
    }

    private static int findVideoTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); ++i) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                return i;
            }
        }
        return -1;
    }
}
