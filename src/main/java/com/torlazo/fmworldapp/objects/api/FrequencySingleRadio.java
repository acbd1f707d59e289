/*
 * Holds one frequency entry parsed by Gson: the frequency text and the city name paired with it,
 * kept as raw strings.
 */
package com.torlazo.fmworldapp.objects.api;

import com.google.gson.annotations.SerializedName;

public class FrequencySingleRadio {

    @SerializedName("frequency")
    private String frequency;
    @SerializedName("city_name")
    private String city_name;

    public String getFrequency() {
        return frequency;
    }

    public String getCity_name() {
        return city_name;
    }

}
