/*
 * Category with an id, a name and labels in four languages (it, en, fr, es). It is filled by Gson
 * from JSON keys of the same names or built through the constructor, and it exposes no setters.
 */
package com.torlazo.fmworldapp.objects.api;

import com.google.gson.annotations.SerializedName;

public class CategoryObject {

    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("it")
    private String it;
    @SerializedName("en")
    private String en;
    @SerializedName("fr")
    private String fr;
    @SerializedName("es")
    private String es;

    /**
     * The arguments follow the field order id, name, it, en, fr, es. All are strings, so swapping
     * two labels still compiles.
     */
    public CategoryObject(String id, String name, String it, String en, String fr, String es) {
        this.id = id;
        this.name = name;
        this.it = it;
        this.en = en;
        this.fr = fr;
        this.es = es;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIt() {
        return it;
    }

    public String getEn() {
        return en;
    }

    public String getFr() {
        return fr;
    }

    public String getEs() {
        return es;
    }
}
