/*
 * Mirrors a telemetry upload of meta, device and observations for Gson. Every field carries
 * @Expose, so it is still written when Gson is set to serialize only exposed fields.
 */
package com.torlazo.fmworldapp.objects.api.bosch;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Telemetry upload as com.bosch.wdw.impl.telemetry.ObservedDataSerializer writes it: meta, device, observations. */
public class BoschDataObject {

    @SerializedName("meta")
    @Expose
    private Meta meta;
    @SerializedName("device")
    @Expose
    private Device device;
    /**
     * Starts null, so under Gson's default null handling an upload with no observations leaves the
     * key out.
     */
    @SerializedName("observations")
    @Expose
    private List<Observation> observations = null;

    /**
     * Holds the device model, SDK and OS version strings, which are written as the nested device
     * object.
     */
    public static class Device {
        @SerializedName("model")
        @Expose
        private String model;
        @SerializedName("sdk")
        @Expose
        private String sdk;
        @SerializedName("osVersion")
        @Expose
        private String osVersion;
    }
}
