/*
 * Lists the radio frequencies heard in one province. The caller passes the province id, province
 * name and city name as arguments, and onActivityCreated shows the names in the top bar and
 * requests the province's frequencies through Retrofit. A successful response fills the
 * FreqListAdapter and also stores each frequency in DataManager's searched radios, as a Radio with
 * one stream. A click switches DataManager to the SEARCHED media set unless the radio is already
 * in MusicLibrary. An unsuccessful response or a network failure removes the fragment.
 */
package com.torlazo.fmworldapp.ui.fragments;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.adapters.FreqListAdapter;
import com.torlazo.fmworldapp.http.new_request.ApiUtils;
import com.torlazo.fmworldapp.http.new_request.RequestRetrofit;
import com.torlazo.fmworldapp.interfaces.RadioAdapterListener;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.objects.api.Frequency;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.objects.api.Stream;
import com.torlazo.fmworldapp.player_core.service.contentcatalogs.MusicLibrary;
import com.torlazo.fmworldapp.player_core.utils.RadioInAppState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FreqFragment extends Fragment implements RadioAdapterListener {

    View view;
    TextView titleSection;
    RecyclerView recyclerView;
    LinearLayoutManager freqListManager;
    FreqListAdapter adapterFreq;
    RequestRetrofit mRequest;
    TextView backName;
    ImageView formButton;
    LinearLayout backButton;
    int idProvince;
    String nameProv;
    /**
     * Argument keys the creator must fill. getInt yields 0 for a missing id, and the arguments are
     * read without a null check, so a fragment created without a Bundle fails in
     * onActivityCreated.
     */
    public static final String EXTRA_PROVINCE_ID = "id_province";
    public static final String EXTRA_PROVINCE_NAME = "name_province";
    public static final String EXTRA_CITY_NAME = "name_city";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        init(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.idProvince = getArguments().getInt(EXTRA_PROVINCE_ID);
        this.nameProv = getArguments().getString(EXTRA_PROVINCE_NAME);
        this.titleSection.setText(nameProv);
        // The back label shows the city name, while the title shows the province name.
        this.backName.setText(getArguments().getString(EXTRA_CITY_NAME));
        // The client is obtained here because downloadFreqData, called next, needs it.
        this.mRequest = ApiUtils.getRetrofitClient();
        downloadFreqData(idProvince);
    }

    private void init(View view) {
        titleSection = view.findViewById(R.id.title_section);
        recyclerView = view.findViewById(R.id.freq_near_list);
        backName = view.findViewById(R.id.back_name);
        backButton = view.findViewById(R.id.back_button);
        backButton.setVisibility(View.VISIBLE);

        // Black Mode Support
        if (DataManager.getInstance().isDarkThemeActive()) {
            view.findViewById(R.id.top_bar).setBackgroundColor(getResources().getColor(R.color.Color_DarkGrayIOS));
            ((ImageView)view.findViewById(R.id.image_back)).setColorFilter(getResources().getColor(R.color.colorWhite));
            titleSection.setTextColor(getResources().getColor(R.color.colorWhite));
            backName.setTextColor(getResources().getColor(R.color.colorWhite));
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going back pops the fragment back stack rather than removing only this fragment.
                getFragmentManager().popBackStack();
            }
        });
        formButton = view.findViewById(R.id.form_button);
        formButton.setVisibility(View.GONE);
        // Declares that the list's own size does not depend on its content, so item changes need
        // no full relayout of the RecyclerView.
        recyclerView.setHasFixedSize(true);
        freqListManager = new LinearLayoutManager(getContext());
        freqListManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(freqListManager);
        // The adapter starts empty and receives its items when the download finishes.
        adapterFreq = new FreqListAdapter(this, getContext());
        recyclerView.setAdapter(adapterFreq);
    }

    // ----------------------------- API ----------------------------- //

    private void downloadFreqData(int provice) {
        mRequest.getFrequenciesOfProvince(provice).enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response) {
                if(response.isSuccessful() && response.body() != null) {

                    Gson gson = new Gson();

                    try {
                        // The "results" map is serialized back to JSON with Gson so that org.json
                        // can read its "frequencies" array. If that array is missing,
                        // JSONException is thrown before the adapter is touched, and the fragment
                        // stays open with an empty list.
                        JSONObject json_results = new JSONObject(gson.toJson(response.body().get("results")));
                        JSONArray json_frequencies = json_results.getJSONArray("frequencies");
                        // Gson maps the array directly onto Frequency objects for the list.
                        List<Frequency> freqList = Arrays.asList(gson.fromJson(json_frequencies.toString(),Frequency[].class));
                        adapterFreq.addItems(freqList);

                        //dichiaro un Array list di radio cosi posso salvare tutte le frequenze che sono emesse dalla provincia selezionata
                        ArrayList<Radio> frequencyList = new ArrayList<Radio>();
                        // A second Frequency list is parsed from the same JSON for the conversion
                        // below, so the Radio objects share no instances with the adapter's items.
                        List<Frequency> freq = Arrays.asList(gson.fromJson(json_frequencies.toString(), Frequency[].class));
                        for (Frequency frequency : freq){
                            // Each frequency becomes a Radio with its radio id, name, image and a
                            // single stream. For example, a frequency of radio 7 with stream URL u
                            // gives Radio 7 whose streams list is [u].
                            Radio radio = new Radio();
                            radio.setId(frequency.getRadioId());
                            radio.setImageUrl(frequency.getImage_url());
                            radio.setName(frequency.getRadioName());
                            ArrayList<Stream> newStream = new ArrayList<>();
                            Stream stream = new Stream();
                            stream.setUrl(frequency.getStream());
                            newStream.add(stream);
                            radio.setStreams(newStream);
                            frequencyList.add(radio);
                        }
                        //Send Array of Frequency of province selected
                        DataManager.getInstance().setSearchedRadios(frequencyList);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    closeFragment();
                }
            }

            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                Log.d("test", "error");
                closeFragment();
            }
        });
    }

    /*
     * Chiudiamo il fragment
     */

    private void closeFragment() {
        // Does nothing once the fragment is detached and has no fragment manager.
        // commitAllowingStateLoss lets the removal happen even when the response arrives after the
        // activity saved its state, where commit would throw.
        if (getFragmentManager() != null) getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    /**
     * Compares the clicked radio's id as text with each MusicLibrary media id. Only when none
     * matches does DataManager switch its current media array to the SEARCHED set.
     */
    @Override
    public void searchedRadioClicked(Radio radioToPlay) {

        //Play checker, the answer is no if the radio is on MusicLibrary
        boolean present = false;
        for (MediaBrowserCompat.MediaItem item : MusicLibrary.getMediaItems()){
            if(String.valueOf(radioToPlay.getId()).equals(item.getMediaId())){
                present = true;
                break;
            }

        }

        if(!present){

            DataManager.getInstance().updateCurrentArrayOfMedia(RadioInAppState.SEARCHED);

        }

    }

    @Override
    public void normalRadioClicked(Radio radioToPlay) {

    }

    @Override
    public void sondaggioRadioClicked(Radio radioToPlay) {

    }

    @Override
    public void specialRadioClicked(Radio radioToPlay) {

    }

    @Override
    public void tvRadioClicked(Radio radioToPlay) {

    }
}
