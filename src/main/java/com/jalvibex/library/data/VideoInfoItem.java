package com.jalvibex.library.data;

/**
 * One fragment of the current generation: its start, whether it holds video, and its length once known.
 */
public class VideoInfoItem {

    public long Timestamp;
    public boolean HasVideo;
    public Long DurationMs;

    public VideoInfoItem(long timestamp, boolean hasVideo) {
        Timestamp = timestamp;
        HasVideo = hasVideo;
    }
}
