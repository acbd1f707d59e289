/*
 * Shows the list of frequencies for one radio, identified by an int id in the launching intent. A
 * missing id of 0 closes the screen and skips all setup. Otherwise the header is titled with the
 * radio name from DataManager, and a RecyclerView gets an empty adapter. The frequencies are then
 * requested over Retrofit and added to that adapter when they arrive. An unsuccessful or empty
 * response, or a transport failure, closes the screen with the same slide-out animation as the
 * close button.
 */
package com.torlazo.fmworldapp.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.adapters.FreqListAdapterSingleRadio;
import com.torlazo.fmworldapp.http.new_request.ApiUtils;
import com.torlazo.fmworldapp.http.new_request.RequestRetrofit;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.objects.api.FrequencySingleRadio;
import com.torlazo.fmworldapp.views.HeaderItem;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FreqSingleRadioController extends AppCompatActivity {

    public static final String ID_RADIO = "id_radio";
    /**
     * 0 is the default when the extra is missing and is treated as meaning no radio.
     */
    int id = 0;

    FreqListAdapterSingleRadio adapterFreq;
    Context context;
    HeaderItem headerItem;
    ImageView closeButton;
    RecyclerView freqRecycler;

    RequestRetrofit mRetrofitRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_freq_single_radio_controller);
        init();
    }

    private void init(){
        getData();
        // The closeSection call in getData only finishes the activity and does not stop init. This
        // check keeps the views and the request from being set up when there is no id.
        if(id != 0){
            context = this;
            headerItem= (HeaderItem) findViewById(R.id.freq_near_header);
            // Uses the currently selected radio when its id matches; otherwise the name comes from
            // the radio DataManager looks up for this id.
            if(DataManager.getInstance().getCurrentRadio().getId() == id){
                headerItem.setTitle(DataManager.getInstance().getCurrentRadio().getName());
            }else{
                headerItem.setTitle(DataManager.getInstance().getCurrentArrayRadiosById(id).getName());
            }
            closeButton = (ImageView)findViewById(R.id.close_button);
            freqRecycler = (RecyclerView)findViewById(R.id.recycler_freq);
            // Tells RecyclerView that its own size does not depend on its contents, so adding
            // items does not force a relayout of the list view itself.
            freqRecycler.setHasFixedSize(true);

            freqRecycler.setLayoutManager(new LinearLayoutManager(context));
            this.mRetrofitRequest = ApiUtils.getRetrofitClient();

            adapterFreq = new FreqListAdapterSingleRadio();

            freqRecycler.setAdapter(adapterFreq);

            initListener();
            getFreqOfRadio(id);
        }
    }

    private void getData(){
        id = getIntent().getIntExtra(ID_RADIO,0);
        if(id == 0)
            closeSection();
    }

    private void initListener(){

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSection();
            }
        });
    }

    private void getFreqOfRadio(int id){
        mRetrofitRequest.getFrequencyOfSingleRadio(id).enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response) {
                Log.d("testConnection$","gggSI");
                if(response.isSuccessful() && response.body() != null){
                    Gson  gson = new Gson();
                    try {
                        // The body is a generic map, so "results" is turned back into JSON text to
                        // reach its "frequencies" array, which Gson maps to FrequencySingleRadio
                        // objects. A missing "results" serializes as "null", which JSONObject
                        // rejects, so that case lands in the catch.
                        JSONObject object = new JSONObject(gson.toJson(response.body().get("results")));
                        JSONArray array = object.getJSONArray("frequencies");
                        FrequencySingleRadio[] toJsonArray = gson.fromJson(array.toString(),FrequencySingleRadio[].class);
                        adapterFreq.addItems(Arrays.asList(toJsonArray));
                    } catch (JSONException e) {
                        // A parse error is only printed. The list stays empty and the screen stays
                        // open, unlike the error branches, which close it.
                        e.printStackTrace();
                    }
                }else{
                    closeSection();
                }
            }

            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                Log.d("testConnection$","gggNO");
                closeSection();
            }
        });
    }

    /**
     * Sets no enter animation and the slide_out_bottom exit animation, then finishes the activity.
     */
    private void closeSection(){
        overridePendingTransition(0,R.anim.slide_out_bottom);
        finish();
    }
}
