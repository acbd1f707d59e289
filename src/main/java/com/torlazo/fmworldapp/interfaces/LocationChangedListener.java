package com.torlazo.fmworldapp.interfaces;

import android.location.Location;

public interface LocationChangedListener {

    /**
     * This method is called when a new location is calculated.
     *
     * @param location The new location.
     */
    void onLocationChanged(Location location);

}
