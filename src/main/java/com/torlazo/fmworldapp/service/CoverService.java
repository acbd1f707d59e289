/*
 * Background service that polls an on-air endpoint for the covers of the radios now playing.
 * onCreate builds the Retrofit client and makes the first getCover call. A successful, non-empty
 * answer becomes a list of CoverObjects, which API.setRadiosCover maps to Radio items. setOnCover
 * stores those items in DataManager and passes them to MainActivity. setOnCover and onFailure each
 * post the next getCover on the shared handler after next_poll seconds, forming a loop that
 * onDestroy ends by clearing the handler.
 */
package com.torlazo.fmworldapp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.torlazo.fmworldapp.http.API;
import com.torlazo.fmworldapp.http.CallbackApi;
import com.torlazo.fmworldapp.http.Result;
import com.torlazo.fmworldapp.http.new_request.ApiUtils;
import com.torlazo.fmworldapp.http.new_request.RequestRetrofit;
import com.torlazo.fmworldapp.interfaces.CoverManager;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.objects.api.CoverObject;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.ui.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CoverService extends Service implements CoverManager {
    /**
     * This field holds the service itself, cast in onCreate, so calls through it reach this
     * class's onCover.
     */
    CoverManager mCoverCallBack;
    Context context;
    RequestRetrofit mRequest;
    /**
     * The delay between polls is in seconds: 60 becomes 60 * 1000 = 60000 ms at each postDelayed.
     */
    int next_poll = 60;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, so
     * retries run there.
     */
    Handler handler = new Handler();

    public CoverService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        mRequest = ApiUtils.getRetrofitClient();
        mCoverCallBack = (CoverManager) context;
        // Polling starts here, once per creation. onStartCommand only logs, so repeated start
        // requests do not add parallel loops.
        getCover();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("testIFIFS", "Start Cover Service");
        // START_NOT_STICKY means the system does not recreate the service after killing it, so
        // polling stays stopped until the service is started again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private void getCover() {

        Call<HashMap<String, Object>> call = mRequest.getCover("http://cover.radio-services.example:3258/onair");
        call.enqueue(new Callback<HashMap<String, Object>>() {


            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response) {
                if (response.isSuccessful()) {
                    if (!response.body().isEmpty()) {

                        Gson gson = new Gson();
                        try {
                            // The "onair" value arrives as a generic Gson-built object. It is
                            // written back to JSON text so that org.json can index it, and each
                            // element is then parsed by Gson into a CoverObject.
                            JSONArray cover_list = new JSONArray(gson.toJson(response.body().get("onair")));
                            ArrayList<CoverObject> mList = new ArrayList<>();
                            for (int i = 0; i < cover_list.length(); i++) {
                                mList.add(gson.fromJson(cover_list.get(i).toString(), CoverObject.class));
                                Log.d("testIFIFS", "Add cover " + mList.get(i).getName());
                            }

                            ArrayList<Radio> mRadio = API.setRadiosCover(mList);
                            setOnCover(mRadio);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed list is handled like a network failure, so the next poll
                            // still happens. The check below is false in this case, so only one
                            // retry is queued.
                            onFailure(call, e);
                        }
                    }
                }
                // an error status or an empty answer: poll again, as after a failure
                if (!response.isSuccessful() || response.body().isEmpty())
                    onFailure(call, null);

            }

            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                Log.d("testIFIFS", "Error");
                // poll again after next_poll seconds
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getCover();
                    }
                }, next_poll * 1000);
            }
        });
    }

    /**
     * Alternative fetch through the API class. On success it keeps the radios that have a cover
     * and hands them to setOnCover, which also starts the timed polling. On error it stops the
     * service.
     */
    private void getCoverOld() {
        API.getCover(new CallbackApi() {
            @Override
            public void onSuccess() {
                super.onSuccess();
                if (API.getAppData() != null && API.getAppData().getRadios() != null) {
                    ArrayList<Radio> cover = new ArrayList<>();
                    for (Radio item : API.getAppData().getRadios()) {
                        if (item.getCover() != null) {
                            cover.add(item);
                            Log.d("testIFIFS", item.getName());
                        }
                    }

                    setOnCover(cover);

                }
            }

            @Override
            public void onError(Result result) {
                super.onError(result);
                Log.d("testIFIFS", "Stopped " + result.errorMessage);
                stopService();
            }
        });
    }

    @Override
    public void onCover(ArrayList<Radio> mData) {
        Log.d("testIFIFS", "OnCover Service");

        // When MainActivity is absent, the covers are still kept, because setOnCover has already
        // stored them in DataManager.
        if (MainActivity.getInstance("CoverService") != null) {

            MainActivity.getInstance("CoverService").onCover(mData);
        } else
            Log.d("CoverService", "Main Activity null");
    }

    private void stopService() {
        Log.d("testIFIFS", "Stopped ServiceCover");

        // stopSelf leads to onDestroy, which cancels any pending poll.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        Log.d("testIFIFS", "Distrutto il Service");
        // the covers' polling stops with the service
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();

    }

    /**
     * Covers are stored in DataManager before the callback runs, so readers of DataManager see
     * them even when no activity is there to receive them.
     */
    public void setOnCover(final ArrayList<Radio> mData) {

        DataManager.getInstance().setRadioOnAir(mData);
        mCoverCallBack.onCover(mData);

        // poll the on-air covers again after next_poll seconds
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getCover();
            }
        }, next_poll * 1000);
    }
}
