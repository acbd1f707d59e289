/*
 * Stand-in for the Google Cast framework's com.google.android.gms.cast.MediaLoadRequestData (play-services-cast
 * 18.1.0; the cast device and Play services are not available here): what RemoteMediaClient.load asks the cast
 * device to play and whether it starts at once.
 */
package com.google.android.gms.cast;

public class MediaLoadRequestData {

    private final MediaInfo mediaInfo;
    private final Boolean autoplay;

    private MediaLoadRequestData(MediaInfo mediaInfo, Boolean autoplay) {
        this.mediaInfo = mediaInfo;
        this.autoplay = autoplay;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public Boolean getAutoplay() {
        return autoplay;
    }

    public static class Builder {

        private MediaInfo mediaInfo;
        private Boolean autoplay = Boolean.TRUE;

        public Builder setMediaInfo(MediaInfo mediaInfo) {
            this.mediaInfo = mediaInfo;
            return this;
        }

        public Builder setAutoplay(Boolean autoplay) {
            this.autoplay = autoplay;
            return this;
        }

        public Builder setCurrentTime(long currentTime) {
            return this;
        }

        public MediaLoadRequestData build() {
            return new MediaLoadRequestData(mediaInfo, autoplay);
        }
    }
}
