package com.torlazo.fmworldapp.http.new_request;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit per base URL, with a Gson converter for the typed and map bodies of RequestRetrofit. Answers are
 * handed to the callbacks on the main thread, as the screens that get them expect (Retrofit does so on its own
 * only when it detects a Dalvik VM).
 */
public class RetrofitClient {

    private static final Map<String, Retrofit> clients = new HashMap<>();

    private static final Executor mainThread = new Executor() {
        @Override
        public void execute(Runnable command) {
            new Handler(Looper.getMainLooper()).post(command);
        }
    };

    public static synchronized Retrofit getClient(String baseUrl) {
        Retrofit retrofit = clients.get(baseUrl);
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(mainThread)
                    .build();
            clients.put(baseUrl, retrofit);
        }
        return retrofit;
    }
}
