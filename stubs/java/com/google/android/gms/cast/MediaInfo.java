/*
 * Stand-in for the Google Cast framework's com.google.android.gms.cast.MediaInfo (play-services-cast 18.1.0;
 * the cast device and Play services are not available here): the metadata of the stream loaded on the cast
 * device.
 */
package com.google.android.gms.cast;

public class MediaInfo {

    public static final int STREAM_TYPE_BUFFERED = 1;

    private MediaMetadata metadata;

    public MediaMetadata getMetadata() {
        return metadata;
    }

    public static class Builder {

        private final MediaInfo mediaInfo;

        public Builder(String contentId) {
            mediaInfo = new MediaInfo();
        }

        public Builder setStreamType(int streamType) {
            return this;
        }

        public Builder setContentType(String contentType) {
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            mediaInfo.metadata = metadata;
            return this;
        }

        public Builder setStreamDuration(long duration) {
            return this;
        }

        public MediaInfo build() {
            return mediaInfo;
        }
    }
}
