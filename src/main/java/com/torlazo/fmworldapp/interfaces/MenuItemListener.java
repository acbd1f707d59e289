/*
 * Delivers a clicked CategoryObject together with its category position.
 */
package com.torlazo.fmworldapp.interfaces;

import com.torlazo.fmworldapp.objects.api.CategoryObject;

public interface MenuItemListener {
    void onItemClicked(CategoryObject category, int categoryPosition);
}
