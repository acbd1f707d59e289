package com.bosch.wdw;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Hands the app's push events to the SDK: a new FCM token and the data of a push message.
 */
public final class WDWPushHelper {

    private WDWPushHelper() {
    }

    /** The application whose token notice no started client has taken yet (the app learns its token before it
     *  starts the client, and a stopped client that still listens ignores the notice). */
    private static volatile Context tokenPending;

    /** Tells the SDK that the FCM token changed, so the device is registered again. */
    public static void notifyToken(Context context) {
        tokenPending = context.getApplicationContext();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.bosch.wdw.action.TOKEN"));
    }

    /** Sends again the application's token notice, now that a started client listens. */
    public static void notifyPendingToken(Context context) {
        if (tokenPending != null && tokenPending == context.getApplicationContext()) {
            tokenPending = null;
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.bosch.wdw.action.TOKEN"));
        }
    }

    /** Hands a push message (the server message JSON) to the SDK for evaluation. */
    public static void notifyMessage(Context context, String message) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.bosch.wdw.action.MESSAGE")
                .putExtra("com.bosch.wdw.extra.MESSAGE", message));
    }
}
