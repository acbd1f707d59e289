/*
 * Runs one delayed Runnable on a main-looper Handler as the stop timer. Each start first removes
 * any pending run, so only the latest time counts, and onDestroy removes it again, so a stopped
 * service never fires.
 */
package com.torlazo.fmworldapp.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.torlazo.fmworldapp.ui.MainActivity;
import com.torlazo.fmworldapp.ui.WakeUpController;

/**
 * Timer di spegnimento: dopo il tempo ricevuto (millisecondi, extra WakeUpController.TAG_Extra)
 * avvisa MainActivity (onTimeExpired), che ferma la radio o mostra l'avviso.
 * Un nuovo avvio sostituisce il timer precedente, stopService lo annulla.
 */
public class SleepService extends Service {

    private static final String TAG = "SleepService";

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mTimeExpired = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Tempo scaduto");
            MainActivity mainActivity = MainActivity.getInstance(false);
            if (mainActivity != null) {
                mainActivity.onTimeExpired();
            }
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removed before the extra is read, so even a start with no valid time cancels the old
        // timer.
        mHandler.removeCallbacks(mTimeExpired);
        // A null intent or a missing extra both give -1, and the service then stops.
        long time = intent != null ? intent.getLongExtra(WakeUpController.TAG_Extra, -1) : -1;
        if (time < 0) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Log.d(TAG, "Spegnimento tra " + time + " ms");
        // A time of 0 runs the Runnable on the looper's next turn.
        mHandler.postDelayed(mTimeExpired, time);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mTimeExpired);
        super.onDestroy();
    }
}
