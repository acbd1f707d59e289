/*
 * Requests the frequency of a radio at a location through a shared Retrofit client. It turns the
 * reply into a city name and one frequency string for a Callbacks listener. getInstance lazily
 * creates both the client and the single manager object, so any caller holding an instance finds
 * the client ready. The request runs asynchronously: results arrive through
 * onRadioFreqPerLocation, and failures reach onError as short fixed strings via Error.
 */
package com.torlazo.fmworldapp.manager;

import com.google.gson.Gson;
import com.torlazo.fmworldapp.http.new_request.ApiUtils;
import com.torlazo.fmworldapp.http.new_request.RequestRetrofit;
import com.torlazo.fmworldapp.objects.api.Frequency;
import com.torlazo.fmworldapp.utils.Callbacks;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;


public class ConnectionManager {

    /* VARIABILI DI STATO */
    private static RequestRetrofit mRequestRetrofit;
    private static ConnectionManager mInstance = null;

    /* NASCONDO IL CONSTRUCTOR */
    private ConnectionManager() {
    }

    /* RESTITUISCO UNA SOLA ISTANZA */
    public static ConnectionManager getInstance() {
        // The client is created on the first call and reused afterwards. Instance methods depend
        // on it, so it must exist before any manager object is handed out.
        if(mRequestRetrofit == null)
            mRequestRetrofit = ApiUtils.getRetrofitClient();

        if (mInstance != null)
            return mInstance;
        else
            return mInstance = new ConnectionManager();

    }

    /**********************************************************************************************
     ********************** CHIAMATE AI SERVER -> RISPOSTA SINGOLA  *******************************
     **********************************************************************************************/
    /**
     * CHIAMATA PER RICEVERE LA FREQUENZA RADIOFONICA PER PUNTO NEL MONDO
     *
     * Il risultato viene restituito con callbacks.onRadioFreqPerLocation(citta, frequenza)
     */
    public void getRadioFreqPerLocation(int radioId, String latitude, String longitude, Callbacks callbacks) {
        // enqueue returns at once, and the outcome arrives later in the anonymous Callback.
        Call<HashMap<String, Object>> call = mRequestRetrofit.getFrequenciesPerLocation(radioId, latitude, longitude);

        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Gson gson = new Gson();
                    String cityName;
                    String radioFreq;

                    JSONObject results;
                    try {
                        // The body is already a map, so the results entry is serialized back to
                        // JSON with Gson and re-parsed as a JSONObject for org.json lookups.
                        results = new JSONObject(gson.toJson(response.body().get("results")));

                        // getJSONObject and getJSONArray throw JSONException when location or
                        // frequencies is missing or has the wrong type, which reports Json Error.
                        JSONObject location = results.getJSONObject("location");
                        JSONArray frequenciesJSON = results.getJSONArray("frequencies");

                        ArrayList<Frequency> frequencies = new ArrayList<Frequency>();

                        for (int i = 0; i < frequenciesJSON.length(); i++) {
                            Frequency frequency = gson.fromJson(frequenciesJSON.get(i).toString(), Frequency.class);
                            frequencies.add(frequency);
                        }

                        //CALLBACK PER RITORNARE LA RISPOSTA
                        if (location.opt("city_name") != null && !String.valueOf(location.opt("city_name")).isEmpty()) {
                            cityName = String.valueOf(location.opt("city_name"));
                        } else if(location.opt("locality_name") != null && !String.valueOf(location.opt("locality_name")).isEmpty()){
                            cityName = String.valueOf(location.opt("locality_name"));
                        } else {
                            cityName = "";
                        }

                        // Only the first frequency is returned, so three entries yield the first
                        // one's string, and an empty array yields an empty string.
                        if(frequencies.size() != 0) {
                            radioFreq = frequencies.get(0).getFrequencyString();
                        } else {
                            radioFreq = "";
                        }

                        callbacks.onRadioFreqPerLocation(cityName, radioFreq);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Error(callbacks, "Json Error");
                    }
                } else {
                    // Reached for a non-2xx status or an empty body.
                    Error(callbacks, "Response Error");
                }
            }

            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                // Network failures and errors while building or converting the call end here.
                Error(callbacks, "Errore Generale");
            }
        });
    }

    private void Error(Callbacks listener, String typeError){
        listener.onError(typeError);
    }
}
