/*
 * Callback that hands a list of Radio objects to onCover.
 */
package com.torlazo.fmworldapp.interfaces;

import com.torlazo.fmworldapp.objects.api.Radio;

import java.util.ArrayList;

public interface CoverManager {
    void onCover(ArrayList<Radio> radios);
}
