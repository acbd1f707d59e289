/*
 * Callback with three no-argument selection events: geolocate, grid menu and list menu.
 */
package com.torlazo.fmworldapp.interfaces;

public interface FastMenuSelection {
    void onSelectGeolocate();
    void onSelectGridMenu();
    void onSelectListMenu();
}
