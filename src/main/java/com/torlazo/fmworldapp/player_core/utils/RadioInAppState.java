/*
 * Enumerates seven named states for a radio within the app.
 */
package com.torlazo.fmworldapp.player_core.utils;

public enum RadioInAppState {
    SPONSORED, NORMAL, FAVORITE, INACTIVE, SPECIAL, SEARCHED, VOTING
}
