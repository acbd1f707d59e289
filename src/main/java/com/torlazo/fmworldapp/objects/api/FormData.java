/*
 * Carries five text fields that Gson writes under JSON keys of the same names. The constructor
 * sets all five, and the class has no getters.
 */
package com.torlazo.fmworldapp.objects.api;

import com.google.gson.annotations.SerializedName;

/** Body of the report form (RequestRetrofit.sendForm). */
public class FormData {

    @SerializedName("name")
    private String name;
    @SerializedName("email")
    private String email;
    @SerializedName("telephone")
    private String telephone;
    @SerializedName("iva")
    private String iva;
    @SerializedName("description")
    private String description;

    /**
     * Stores each argument as given. A null argument stays null, and Gson's default settings then
     * leave that key out of the output.
     */
    public FormData(String name, String email, String telephone, String iva, String description) {
        this.name = name;
        this.email = email;
        this.telephone = telephone;
        this.iva = iva;
        this.description = description;
    }
}
