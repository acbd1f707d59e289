/*
 * Passes a new NetworkStateReceiver.State value to a listener.
 */
package com.torlazo.fmworldapp.interfaces;

import com.torlazo.fmworldapp.player_core.utils.NetworkStateReceiver;

public interface NetworkChangedListener {

    void onNetworkChanged(NetworkStateReceiver.State state);
}
