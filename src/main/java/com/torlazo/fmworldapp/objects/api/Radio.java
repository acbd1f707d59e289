/*
 * Describes one radio station as Gson reads it from JSON: its streams, frequencies, poll link,
 * cover and list position. Its setters also let code build a Radio by hand. MediaPlayerAdapter
 * does this when it rebuilds a station from media metadata, filling in only the id, name, image
 * and a single stream.
 */
package com.torlazo.fmworldapp.objects.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Radio {

    /**
     * The id is a boxed Integer, so a missing id stays null. Callers must check for null before
     * unboxing it to compare ids.
     */
    @SerializedName("id")
    private Integer id;
    @SerializedName("name")
    private String name;
    @SerializedName("image_url")
    private String imageUrl;
    @SerializedName("website")
    private String website;
    /**
     * Holds the playable streams. A Radio built by hand may hold a single Stream with only its url
     * set.
     */
    @SerializedName("streams")
    private List<Stream> streams;
    @SerializedName("frequencies")
    private ArrayList<String> frequencies;
    @SerializedName("poll_url")
    private String pollUrl;
    @SerializedName("cover")
    private CoverObject cover;
    /**
     * The position is a primitive int, so a missing position key reads as 0.
     */
    @SerializedName("position")
    private int position;

    public Radio() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getWebsite() {
        return website;
    }

    public List<Stream> getStreams() {
        return streams;
    }

    public void setStreams(List<Stream> streams) {
        this.streams = streams;
    }

    public ArrayList<String> getFrequencies() {
        return frequencies;
    }

    public void setFrequencies(ArrayList<String> frequencies) {
        this.frequencies = frequencies;
    }

    public String getPollUrl() {
        return pollUrl;
    }

    public void setPollUrl(String pollUrl) {
        this.pollUrl = pollUrl;
    }

    public CoverObject getCover() {
        return cover;
    }

    public void setCover(CoverObject cover) {
        this.cover = cover;
    }

    public int getPosition() {
        return position;
    }
}
