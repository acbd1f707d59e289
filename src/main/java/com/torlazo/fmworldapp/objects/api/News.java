/*
 * Holds one news item as Gson parses it. Every field is kept as the raw JSON string, including id
 * and date.
 */
package com.torlazo.fmworldapp.objects.api;

import com.google.gson.annotations.SerializedName;

public class News {

    @SerializedName("id")
    private String id;
    @SerializedName("title")
    private String title;
    @SerializedName("date")
    private String date;
    @SerializedName("image")
    private String image;
    @SerializedName("content")
    private String content;
    @SerializedName("source")
    private String source;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the date text unparsed, in whatever format the JSON carried.
     */
    public String getDate() {
        return date;
    }

    public String getImage() {
        return image;
    }

    public String getContent() {
        return content;
    }

    public String getSource() {
        return source;
    }

}
