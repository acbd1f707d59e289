/*
 * Holds four string values that Gson reads from or writes to JSON, each field bound to the JSON
 * key given in @SerializedName. The getters and setters only read and assign, with no checks, so a
 * key missing from the input leaves its field null.
 */
package com.torlazo.fmworldapp.objects.api.bosch;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Meta {

    @SerializedName("fleetId")
    @Expose
    private String fleetId;
    @SerializedName("tripId")
    @Expose
    private String tripId;
    @SerializedName("hid")
    @Expose
    private String hid;
    @SerializedName("country")
    @Expose
    private String country;

    public String getFleetId() {
        return fleetId;
    }

    public void setFleetId(String fleetId) {
        this.fleetId = fleetId;
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public String getHid() {
        return hid;
    }

    public void setHid(String hid) {
        this.hid = hid;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

}
