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

    /** The application whose token notice no client heard (the app learns its token before it starts the client). */
    private static volatile Context tokenPending;

    /** Tells the SDK that the FCM token changed, so the device is registered again. */
    public static void notifyToken(Context context) {
        boolean heard = LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.bosch.wdw.action.TOKEN"));
        tokenPending = heard ? null : context.getApplicationContext();
    }

    /** Sends again a token notice that no client heard, now that a started client listens. */
    public static void notifyPendingToken(Context context) {
        if (tokenPending != null && tokenPending == context.getApplicationContext()) {
            notifyToken(context);
        }
    }

    /** Hands a push message (the server message JSON) to the SDK for evaluation. */
    public static void notifyMessage(Context context, String message) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.bosch.wdw.action.MESSAGE")
                .putExtra("com.bosch.wdw.extra.MESSAGE", message));
    }
}
