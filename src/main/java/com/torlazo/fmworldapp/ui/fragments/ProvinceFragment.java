/*
 * Lists the provinces of one region, whose id and name come from the fragment arguments.
 * onCreateView binds the list and its adapter; onActivityCreated creates the analytics tracker and
 * Retrofit client, then starts the download. The response's "results" map is turned into JSON, and
 * its "provinces" array is parsed into City objects for the adapter. Tapping a province logs an
 * event and pushes a FreqFragment onto the back stack, and the back button pops it. A screen-view
 * hit is sent on every resume.
 */
package com.torlazo.fmworldapp.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.adapters.CitiesListAdapter;
import com.torlazo.fmworldapp.http.new_request.ApiUtils;
import com.torlazo.fmworldapp.http.new_request.RequestRetrofit;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.objects.api.City;
import com.torlazo.fmworldapp.ui.FormActivity;
import com.torlazo.fmworldapp.ui.MainApplication;
import com.torlazo.fmworldapp.utils.FirebaseManager;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProvinceFragment extends Fragment {

    View view;
    RecyclerView recyclerView;
    CitiesListAdapter adapterProvince;
    LinearLayout backButton;
    LinearLayoutManager freqListManager;

    TextView titleSection;
    ImageView formButton;
    TextView backName;

    /**
     * Argument keys for the region id and display name; both must be set by the creator of this
     * fragment.
     */
    public final static String EXTRA_REGION_ID = "msg_1";
    public final static String EXTRA_REGION_NAME = "msg_2";

    int idRegion;
    String nameRegion;


    Tracker mTracker;
    RequestRetrofit mRequest;

    /**
     * Screen name reported on every resume.
     */
    String analytics_key = "Frequencies - Provinces - Detail";

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        init(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The tracker must exist before onResume calls SendAnalytics; the lifecycle runs
        // onActivityCreated first, which keeps that order.
        AnalyticsTrakerInstance();

        idRegion = getArguments().getInt(EXTRA_REGION_ID);
        nameRegion = getArguments().getString(EXTRA_REGION_NAME);

        mRequest = ApiUtils.getRetrofitClient();

        titleSection.setText(nameRegion);

        // The back label reads the Regions string, while the title shows the region passed in.
        backName.setText(R.string.Regions);

        initListener();
        downloadProvinceData(idRegion);
    }

    /**
     * The adapter starts empty and is filled when the download answers; the form and back buttons
     * are made visible here.
     */
    private void init(View view) {

        titleSection = (TextView)view.findViewById(R.id.title_section);

        recyclerView = (RecyclerView) view.findViewById(R.id.freq_near_list);
        recyclerView.setHasFixedSize(true);

        freqListManager = new LinearLayoutManager(getContext());
        freqListManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(freqListManager);


        formButton = view.findViewById(R.id.form_button);
        formButton.setVisibility(View.VISIBLE);

        backName = view.findViewById(R.id.back_name);

        backButton = view.findViewById(R.id.back_button);
        backButton.setVisibility(View.VISIBLE);


        // The dark theme recolors the top bar, back arrow, title and back label.
        if(DataManager.getInstance().isDarkThemeActive()){

            view.findViewById(R.id.top_bar).setBackgroundColor(getResources().getColor(R.color.Color_DarkGrayIOS));

            ((ImageView)view.findViewById(R.id.image_back)).setColorFilter(
                    getResources().getColor(R.color.colorWhite));

            titleSection.setTextColor(getResources().getColor(R.color.colorWhite));

            backName.setTextColor(getResources().getColor(R.color.colorWhite));

        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                getFragmentManager().popBackStack();

            }
        });

        adapterProvince = new CitiesListAdapter();
        adapterProvince.setOnCityClickListener(new CitiesListAdapter.OnCityClickListener() {
            @Override
            public void onCityClick(City city) {

                FirebaseManager.getInstance(getContext()).LogEvents(FirebaseManager.FIREBASE_KEY.City, city.getName());
                startFreqFragment(city);

            }
        });

        recyclerView.setAdapter(adapterProvince);
    }

    private void initListener(){

        formButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getContext(), FormActivity.class);
                startActivity(intent);

            }
        });

    }

    /**
     * A non-successful response or a null body is ignored, parse errors are printed, and network
     * failures are only logged, so the list simply stays empty.
     */
    private void downloadProvinceData(int _id) {

        mRequest.getProvinceInRegions(_id).enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response) {

                if(response.isSuccessful() && response.body() != null) {

                    Gson gson = new Gson();

                    try {

                        // Gson re-serializes the untyped "results" map so org.json can pull out
                        // "provinces"; that array is then parsed by Gson into City objects.
                        JSONObject jsonObject = new JSONObject(gson.toJson(response.body().get("results")));

                        JSONArray jsonArray = jsonObject.getJSONArray("provinces");

                        adapterProvince.addItems(Arrays.asList(gson.fromJson(jsonArray.toString(), City[].class)));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                Log.d("test", "error");
            }
        });

    }

    /**
     * The FreqFragment gets the province id and name, and the region name under "name_city".
     * Adding the transaction to the back stack lets back return to this list.
     */
    private void startFreqFragment(City city) {

        Fragment freqFragment = new FreqFragment();

        Bundle passBundle = new Bundle();
        passBundle.putInt("id_province", city.getId());
        passBundle.putString("name_province", city.getName());
        passBundle.putString("name_city", nameRegion);

        freqFragment.setArguments(passBundle);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, freqFragment);
        transaction.addToBackStack(freqFragment.getTag());
        transaction.commit();

    }


    @Override
    public void onResume() {
        super.onResume();

        SendAnalytics();

    }

    /**
     * Takes the application's shared tracker and enables advertising ID collection.
     */
    private void AnalyticsTrakerInstance() {

        MainApplication application = (MainApplication)getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        // enables advertising ID collection
        mTracker.enableAdvertisingIdCollection(true);

    }

    /**
     * The screen name is set before the hit is built, so the screen view is attributed to this
     * screen.
     */
    private void SendAnalytics() {

        mTracker.setScreenName(analytics_key);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
