package com.torlazo.fmworldapp.objects.api.bosch;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** One inertial sample, as ObservedDataSerializer writes it: {timeOffset, x, y, z}. */
public class Rotation {

    @SerializedName("timeOffset")
    @Expose
    private Long timeOffset;
    @SerializedName("x")
    @Expose
    private Double x;
    @SerializedName("y")
    @Expose
    private Double y;
    @SerializedName("z")
    @Expose
    private Double z;
}
