/*
 * Fires off asynchronous requests that open and close listening sessions on a remote server. The
 * five-argument sendNewSession gathers device details and passes them to the full overload, which
 * starts a SendNewSessionTask. Those details are the whole-hour UTC offset, the platform string
 * joined with the device model, the last known location if any, and the locale country. Each
 * method calls execute() and returns at once. The outcome only reaches a callback that logs it, so
 * callers never learn whether a request succeeded.
 */
package com.torlazo.fmworldapp.manager.sessionManager;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.torlazo.fmworldapp.Error.CustomError;
import com.torlazo.fmworldapp.manager.sessionManager.callbacks.ResultCallback;
import com.torlazo.fmworldapp.manager.sessionManager.request.SendEndSessionTask;
import com.torlazo.fmworldapp.manager.sessionManager.request.SendNewSessionTask;
import com.torlazo.fmworldapp.ui.MainApplication;
import com.torlazo.fmworldapp.utils.CoolFunctions;

import java.util.Calendar;
import java.util.TimeZone;

public class SessionManager {

    private static final String TAG = "SessionManager";

    public static void sendNewSession (Context context,
                                       int id_radio,
                                       String stream_type,
                                       String radio_name,
                                       String platform){

        // Takes the offset in milliseconds at the current instant and divides it by 3,600,000 with
        // integer truncation. For example, +5:30 (19,800,000 ms) becomes 5 and -3:30 becomes -3,
        // so half-hour zones lose their fraction.
        int timezone = (TimeZone.getTimeZone(TimeZone.getDefault().getID())
                .getOffset(Calendar.getInstance().getTimeInMillis())/(1000 * 60 * 60))%24;
        String model = Build.MODEL;
        // Joined with no separator, so platform "Android" and model "SM-X" give "AndroidSM-X".
        String platform_type = platform + model;
        Double latitude;
        Double longitude;
        // Without a known location both coordinates stay null, and the request then carries no
        // location field.
        if(MainApplication.getInstance().getLocation() != null){
            latitude = MainApplication.getInstance().getLocation().getLatitude();
            longitude = MainApplication.getInstance().getLocation().getLongitude();
        } else{
            latitude = null;
            longitude = null;
        }
        // Country code from the current resource locale; it is an empty string when that locale
        // has no country.
        String country = context.getResources().getConfiguration().locale.getCountry();

        sendNewSession(context, timezone, CoolFunctions.getIdUserDevice(context),
                platform_type, id_radio, stream_type, radio_name,
                latitude, longitude, country);
    }

    /**
     * Takes every value ready-made and only starts the task; AsyncTask.execute is meant to be
     * called from the main thread.
     */
    public static void sendNewSession (Context context,
                                       int timezone,
                                       String id_device,
                                       String platform,
                                       int id_radio,
                                       String stream_type,
                                       String radio_name,
                                       Double latitude,
                                       Double longitude,
                                       String country){

        new SendNewSessionTask(context, timezone, id_device, platform, id_radio, stream_type, radio_name,
                latitude, longitude, country, new ResultCallback() {

            @Override
            public void onSuccess() {
                Log.d(TAG, "Success sendNewSession");
            }

            @Override
            public void onError(CustomError error) {
                Log.d(TAG, "Error sendNewSession : " + error.getDescription());
            }
        }).execute();

    }

    public static void closeSession (Context context, String sessionID){
        // The session id goes into the request path unencoded, as .../sessions/<id>/close.
        new SendEndSessionTask(context, sessionID, new ResultCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "Success closeSession");
            }

            @Override
            public void onError(CustomError error) {
                Log.d(TAG, "Error closeSession : " + error.getDescription());
            }
        }).execute();
    }

    public static void closeSession (Context context){
        // Uses the device id in place of a session id, so the close path is built from the same
        // value that is sent as id_device when a session is opened.
        new SendEndSessionTask(context, CoolFunctions.getIdUserDevice(context), new ResultCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "Success closeSession");
            }

            @Override
            public void onError(CustomError error) {
                Log.d(TAG, "Error closeSession : " + error.getDescription());
            }
        }).execute();
    }
}
