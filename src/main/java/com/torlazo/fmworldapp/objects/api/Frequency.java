/*
 * Gson model for one broadcast frequency, with the station id, name, image URL and stream; each
 * JSON key maps to its field through @SerializedName.
 */
package com.torlazo.fmworldapp.objects.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Frequency {

    @Expose
    @SerializedName("frequency")
    private String frequency;
    @Expose
    @SerializedName("radio_id")
    private Integer radio_id;
    @Expose
    @SerializedName("radio_name")
    private String radio_name;

    @Expose
    @SerializedName("image_url")
    private String image_url;
    @Expose
    @SerializedName("stream")
    private String stream;

    /**
     * Returns the raw text as received.
     */
    public String getFrequencyString() {
        return frequency;
    }

    /**
     * Parses on every call, so "101.5" gives 101.5f; a non-numeric value throws
     * NumberFormatException and a null one throws NullPointerException.
     */
    public Float getFrequency() {
        return Float.parseFloat(frequency);
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public Integer getRadioId() {
        return radio_id;
    }

    public void setRadioId(Integer radio_id) {
        this.radio_id = radio_id;
    }

    public String getRadioName() {
        return radio_name;
    }

    public void setRadioName(String radio_name) {
        this.radio_name = radio_name;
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
