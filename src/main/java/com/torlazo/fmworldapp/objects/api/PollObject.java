/*
 * Holds a poll's name, image and link, which are set and read through plain accessors. The
 * no-argument constructor leaves all three null until the setters run.
 */
package com.torlazo.fmworldapp.objects.api;

/** An active poll: {name, image_url, url} of the poll service. */
public class PollObject {

    private String name;
    private String image;
    private String poll_url;

    public PollObject() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPoll_url() {
        return poll_url;
    }

    public void setPoll_url(String poll_url) {
        this.poll_url = poll_url;
    }
}
