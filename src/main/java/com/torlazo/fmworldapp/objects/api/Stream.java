/*
 * Describes one audio stream of a station as Gson maps it from JSON: its url, sponsored flag,
 * codec and bitrate.
 */
package com.torlazo.fmworldapp.objects.api;

import com.google.gson.annotations.SerializedName;

public class Stream {

    @SerializedName("url")
    private String url;
    /**
     * The flag is a primitive, so an absent is_sponsored key reads as false.
     */
    @SerializedName("is_sponsored")
    private boolean isSponsored;
    @SerializedName("codec")
    private String codec;
    /**
     * The bitrate is boxed, so a stream without a bitrate key keeps null rather than 0.
     */
    @SerializedName("bitrate")
    private Integer bitrate;

    public Stream() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isSponsored() {
        return isSponsored;
    }

    public void setIsSponsored(boolean isSponsored) {
        this.isSponsored = isSponsored;
    }

    public String getCodec() {
        return codec;
    }

    public Integer getBitrate() {
        return bitrate;
    }
}
