/*
 * Holds a track's title, artist and cover in package-private fields. Artist has only a getter, so
 * it can be set only by direct field access from this package.
 */
package com.torlazo.fmworldapp.objects.api;

public class Track_object {
    String title;
    String artist;
    String cover;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }
}
