/*
 * Holds the position data of one observation for Gson: heading, latitude, longitude, location
 * uncertainty and a fake flag. All of them are boxed, so a missing value stays null.
 */
package com.torlazo.fmworldapp.objects.api.bosch;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** Position of one observation, as ObservedDataSerializer writes it. */
public class Location {

    @SerializedName("heading")
    @Expose
    private Double heading;
    @SerializedName("latitude")
    @Expose
    private Double latitude;
    @SerializedName("longitude")
    @Expose
    private Double longitude;
    @SerializedName("locationUncertainty")
    @Expose
    private Double locationUncertainty;
    @SerializedName("fake")
    @Expose
    private Boolean fake;
}
