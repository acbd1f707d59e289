/*
 * A started Service that reads the string extra keyed by ACTION from its start intent and switches
 * on its value. It does this only when the intent, the action, the main activity instance, the
 * application instance and DataManager's current radio are all present. Every start command ends
 * with the service stopping itself, and it offers no binding.
 */
package com.torlazo.fmworldapp.listeners;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.ui.MainActivity;
import com.torlazo.fmworldapp.ui.MainApplication;
import com.torlazo.fmworldapp.utils.LOG;

public class NotificationActionListener extends Service {
    public static final String ACTION = "action";
    public static final String ACTION_PLAY = "play";
    public static final String ACTION_PAUSE = "pause";
    public static final String ACTION_RESUME = "resume";
    public static final String ACTION_NEXT = "next";
    public static final String ACTION_PREV = "prev";


    /**
     * Returning null means clients cannot bind, so the service is reached only through start
     * intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LOG.error("CIAOOOOOOO");
        boolean hasIntent = (intent != null);
        boolean hasAction = hasIntent && intent.getStringExtra(ACTION) != null;
        boolean hasActivity = (MainActivity.getInstance("NotificationActionListener") != null);
        boolean hasApplication = (MainApplication.getInstance() != null);
        boolean current_radio = (DataManager.getInstance().getCurrentRadio() != null);

        if (hasIntent && hasAction && hasActivity && hasApplication && current_radio) {
            LOG.error("CIAOOOOOOO - " + intent.getStringExtra(ACTION));

            switch (intent.getStringExtra(ACTION)) {
                case ACTION_NEXT:
                    break;
                case ACTION_PAUSE:
                    break;
                case ACTION_PLAY:
                    break;
                case ACTION_PREV:
                    break;
                case ACTION_RESUME:
                    break;
                default:
                    break;

            }

        }


        // stopSelf runs on every path. START_NOT_STICKY keeps the system from restarting the
        // service with a null intent after it is killed.
        stopSelf();
        return START_NOT_STICKY;
    }
}
