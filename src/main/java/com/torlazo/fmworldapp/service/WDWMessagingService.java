package com.torlazo.fmworldapp.service;

import com.bosch.wdw.WDWPushHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the push messages and hands their data to the wrong-way-driver SDK, which keeps the server messages
 * (those with meta, driveId, event, uniqueId and location) and evaluates them.
 */
public class WDWMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        for (String value : remoteMessage.getData().values()) {
            WDWPushHelper.notifyMessage(this, value);
        }
    }
}
