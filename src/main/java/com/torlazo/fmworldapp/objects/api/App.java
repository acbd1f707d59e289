package com.torlazo.fmworldapp.objects.api;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** The app as the backend serves it: its radios and whether more pages follow. */
public class App {

    @SerializedName("radios")
    private ArrayList<Radio> radios;
    @SerializedName("canLoadMore")
    private boolean canLoadMore;

    public ArrayList<Radio> getRadios() {
        return radios;
    }

    public void setRadios(ArrayList<Radio> radios) {
        this.radios = radios;
    }

    public boolean isCanLoadMore() {
        return canLoadMore;
    }

    /** The app's data as JSON text, the form in which it is cached (API.setCachedAppData). */
    public String getData() {
        return new Gson().toJson(this);
    }
}
