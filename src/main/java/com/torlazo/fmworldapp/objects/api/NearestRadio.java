/*
 * Station entry with a name, id, image URL, stream and several frequency strings.
 */
package com.torlazo.fmworldapp.objects.api;

import java.util.ArrayList;

public class NearestRadio {
    String radio_name;
    int radio_id;
    /**
     * Starts as an empty list, so getFrequency returns null only after setFrequency is given null.
     */
    ArrayList<String> frequency = new ArrayList<String>();
    String image_url;
    String stream;

    public ArrayList<String> getFrequency() {
        return frequency;
    }

    public void setFrequency(ArrayList<String> frequency) {
        this.frequency = frequency;
    }

    public String getRadio_name() {
        return radio_name;
    }

    public void setRadio_name(String radio_name) {
        this.radio_name = radio_name;
    }

    public int getRadio_id() {
        return radio_id;
    }

    public void setRadio_id(int radio_id) {
        this.radio_id = radio_id;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getStream() {
        return stream;
    }

    public void setStream(String stream) {
        this.stream = stream;
    }
}
