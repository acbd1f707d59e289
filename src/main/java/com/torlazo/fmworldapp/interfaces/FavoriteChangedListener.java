/*
 * Notifies a listener that a Radio's favorite flag is now isFavorite.
 */
package com.torlazo.fmworldapp.interfaces;

import com.torlazo.fmworldapp.objects.api.Radio;

public interface FavoriteChangedListener {
    public void onFavoriteChanged(Radio station, boolean isFavorite);
}
