/*
 * Holds a station's name, numeric id and the current track and program info; fmw_id has a getter
 * only.
 */
package com.torlazo.fmworldapp.objects.api;

public class CoverObject {

    InfoCover now;
    String name;
    int fmw_id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getFmw_id() {
        return fmw_id;
    }

    public InfoCover getNow() {
        return now;
    }

    public void setNow(InfoCover cover) {
        this.now = cover;
    }
}
