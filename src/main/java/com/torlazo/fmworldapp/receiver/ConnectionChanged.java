/*
 * Broadcast receiver with an empty onReceive, so any broadcast it gets is ignored.
 */
package com.torlazo.fmworldapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver change Status Network
 */
public class ConnectionChanged extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
    }
}
