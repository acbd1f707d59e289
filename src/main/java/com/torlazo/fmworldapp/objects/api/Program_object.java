/*
 * Holds a program's name and cover as two package-private strings, both null until their setters
 * are called.
 */
package com.torlazo.fmworldapp.objects.api;

public class Program_object {
    String name;
    String cover;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }
}
