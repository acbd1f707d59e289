/*
 * Gson model of a backend bundle with id, name, image URL and token. API.getAppToken reads the
 * token of the current bundle or the first one.
 */
package com.torlazo.fmworldapp.objects.api;

import com.google.gson.annotations.SerializedName;

public class BundleObject {

    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("image_url")
    private String image_url;
    @SerializedName("token")
    private String token;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage_url() {
        return image_url;
    }

    public String getToken() {
        return token;
    }

}
