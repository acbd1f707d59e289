/*
 * Tracks device network connectivity in static state and reports changes to a single callback.
 * init stores the callback and reports DISCONNECTED to it at once if no active connection exists.
 * The first time only, init also registers one receiver instance on the application context for
 * connectivity broadcasts. Each broadcast then reclassifies the network in onReceive, updating
 * currentState and calling the callback, but a disconnection is only reported after a 500 ms
 * recheck. Because listener, currentState and the registered flag are static, all instances share
 * them, and a later init replaces the callback without registering again.
 */
package com.torlazo.fmworldapp.player_core.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.torlazo.fmworldapp.utils.LOG;

public class NetworkStateReceiver extends BroadcastReceiver {

    public final static String TAG = NetworkStateReceiver.class.getSimpleName();

    /**
     * Delay in milliseconds before rechecking a possible disconnection, so a brief gap while the
     * connection changes is not reported as lost.
     */
    private static final int WAIT_TIME = 500;

    private static OnNetworkStateChange listener;

    /**
     * Stays UNKNOWN until the first broadcast-driven update, because the check run by init never
     * changes it.
     */
    private static State currentState = State.UNKNOWN;

    /**
     * Set after the first registration so that later init calls reuse it instead of registering a
     * second receiver.
     */
    private static boolean registered = false;

    public static State getCurrentState() {
        return currentState;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d("broadacastReceiver", "test");
        // Broadcasts that arrive before init has set a callback are ignored entirely, including
        // the state update.
        if(listener != null && context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // A connected mobile network counts as CONNECTED only if the active network also
            // reports connected; otherwise nothing is reported for this branch.
            NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED){
                if (isConnected(context)) {
                    currentState = State.CONNECTED;
                    listener.onNetworkChange(State.CONNECTED);
                }
            }
            else if (!isConnected(context)){
                // Wait a bit for the network till get disconnected!
                // Sometimes there is a delay between connectivity change and existence of valid connection
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Rechecks after the delay; if connectivity has come back in the meantime,
                        // nothing is reported.
                        if (!isConnected(context)) {
                            currentState = State.DISCONNECTED;
                            listener.onNetworkChange(State.DISCONNECTED);
                            LOG.warning(TAG, "Network NO INTERNET");
                        }
                    }
                }, WAIT_TIME);
            }
            else {
                // Mobile is not connected but some other active network is, for example Wi-Fi, so
                // CONNECTED is reported immediately.
                currentState = State.CONNECTED;
                listener.onNetworkChange(State.CONNECTED);
            }

            // Independent of the branch above: a broadcast flagged as having no connectivity
            // schedules a second delayed recheck, so one broadcast can produce two DISCONNECTED
            // callbacks.
            boolean noConnectivity = intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            if (noConnectivity) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isConnected(context)) {
                            currentState = State.DISCONNECTED;
                            listener.onNetworkChange(State.DISCONNECTED);
                            LOG.warning(TAG, "There's no network connectivity");
                        }
                    }
                }, WAIT_TIME);
            }
        }
    }

    /**
     * Reports DISCONNECTED without touching currentState and reports nothing when connected; init
     * ignores the boolean result.
     */
    private static boolean check(Context context) {
        if (!isConnected(context)){
            if (listener != null){
                listener.onNetworkChange(State.DISCONNECTED);
            }
            return false;
        }
        else {
            return true;
        }
    }

    public static void init(Context context, OnNetworkStateChange pListener){
        if (context != null && pListener != null) {
            listener = pListener;
            check(context);
            // i cambi di connettività arrivano solo a un receiver registrato a runtime (API 24+)
            if (!registered) {
                IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                // From API 33, runtime registration needs an export flag; the not-exported flag
                // keeps other apps' broadcasts out, while system connectivity broadcasts still
                // arrive.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.getApplicationContext().registerReceiver(new NetworkStateReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.getApplicationContext().registerReceiver(new NetworkStateReceiver(), filter);
                }
                registered = true;
            }
        }
    }

    /**
     * True only when an active network exists and reports connected; the delayed rechecks call
     * this again with the context from the original broadcast.
     */
    public static boolean isConnected(Context context) {
        if (context == null) {
            throw new IllegalStateException("Context is null!");
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public enum State {
        CONNECTED, DISCONNECTED, UNKNOWN
    }

    public interface OnNetworkStateChange {
        void onNetworkChange(State state);
    }
}
