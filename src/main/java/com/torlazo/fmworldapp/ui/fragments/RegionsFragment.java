/*
 * Shows a list of regions fetched from the server and opens a province screen for the one tapped.
 * onCreateView inflates the layout and builds the header, list and adapter. onActivityCreated then
 * creates the Retrofit client and analytics tracker, wires the form button and starts the
 * download, whose results are appended to the adapter when the response arrives. Tapping a region
 * logs an event and replaces this fragment with ProvinceFragment on the back stack, and each
 * resume reports a screen view under analytics_key.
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.adapters.RegionsListAdapter;
import com.torlazo.fmworldapp.http.new_request.ApiUtils;
import com.torlazo.fmworldapp.http.new_request.RequestRetrofit;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.objects.api.Region;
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

public class RegionsFragment extends Fragment {

    RecyclerView recyclerView;
    RegionsListAdapter adapterRegions;
    LinearLayoutManager freqListManager;
    TextView titleSection;
    LinearLayout backButton;
    ImageView formButton;

    RequestRetrofit mRequest;

    /**
     * Screen name set on the tracker before every screen-view hit in SendAnalytics.
     */
    String analytics_key = "Frequencies - Provinces";
    Tracker mTracker;

    /**
     * Root view from onCreateView, returned to the framework after init has configured it.
     */
    View view;

    public RegionsFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // init must run here, before onActivityCreated, because initListener there needs
        // formButton to be already found.
        this.view = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        init(view);
        return this.view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The client must exist before downloadRegionsData below, which enqueues its request on
        // it.
        mRequest = ApiUtils.getRetrofitClient();

        // The tracker must be set before onResume calls SendAnalytics; onActivityCreated comes
        // earlier in the fragment lifecycle, so this order holds.
        AnalyticsTrakerInstance();
        initListener();
        downloadRegionsData();
    }

    private void init(View view) {
        titleSection = view.findViewById(R.id.title_section);
        titleSection.setText(R.string.Regions);

        recyclerView = view.findViewById(R.id.freq_near_list);
        // Fixed size tells the RecyclerView that adapter changes do not change its own size, so it
        // can skip a full relayout.
        recyclerView.setHasFixedSize(true);
        freqListManager = new LinearLayoutManager(getContext());
        freqListManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(freqListManager);

        backButton = view.findViewById(R.id.back_button);
        // This top-level list hides the back button and shows the form button instead.
        backButton.setVisibility(View.GONE);

        formButton = view.findViewById(R.id.form_button);
        formButton.setVisibility(View.VISIBLE);

        // Only the dark theme is applied in code, recoloring the top bar and title; otherwise the
        // layout's own colors stay.
        if (DataManager.getInstance().isDarkThemeActive()) {
            view.findViewById(R.id.top_bar).setBackgroundColor(getResources().getColor(R.color.Color_DarkGrayIOS));
            titleSection.setTextColor(getResources().getColor(R.color.colorWhite));
        }

        // The adapter starts empty; rows appear only after downloadRegionsData appends the server
        // result.
        adapterRegions = new RegionsListAdapter();
        adapterRegions.setOnRegionClickListener(new RegionsListAdapter.OnRegionClickListener() {
            @Override
            public void onRegionClick(Region region) {
                // The event is logged with the region name before navigation starts.
                FirebaseManager.getInstance(getContext()).LogEvents(FirebaseManager.FIREBASE_KEY.Region, region.getName());
                startProvinceFragment(region);
            }
        });
        recyclerView.setAdapter(adapterRegions);
    }

    private void initListener() {
        formButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), FormActivity.class);
                startActivity(intent);
            }
        });
    }

    private void downloadRegionsData() {
        // enqueue returns at once, so the list fills only later, when onResponse runs.
        mRequest.getRegions().enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response) {
                // Unsuccessful HTTP codes and a null body are ignored, leaving the list empty with
                // no message.
                if(response.isSuccessful()) {
                    if(response.body() != null) {
                        Gson gson = new Gson();
                        try {
                            // The body is a loosely typed map, so the "results" value is turned
                            // back into JSON with Gson and reparsed with org.json to pull out its
                            // "regions" array; a body {"results":{"regions":[...]}} yields that
                            // bracketed array. A missing "results" or "regions" key throws
                            // JSONException, caught below.
                            JSONArray jsonArray = new JSONObject(gson.toJson(response.body().get("results"))).getJSONArray("regions");
                            // Gson then maps the array text directly onto Region objects.
                            Region[] regions = (gson.fromJson(jsonArray.toString(), Region[].class));
                            // Items are appended after any already in the adapter, not swapped in.
                            adapterRegions.addItems(Arrays.asList(regions));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                // Network failures are only logged; the list keeps whatever it held.
                Log.d("test", "error");
            }
        });
    }

    private void startProvinceFragment(Region region) {
        Fragment fragment = new ProvinceFragment();
        Bundle args = new Bundle();
        // ProvinceFragment reads the region id and name back from these argument keys.
        args.putInt(ProvinceFragment.EXTRA_REGION_ID,region.getId());
        args.putString(ProvinceFragment.EXTRA_REGION_NAME,region.getName());
        fragment.setArguments(args);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replaces whatever fills fragment_container; the back stack entry lets Back restore this
        // list.
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        fragmentTransaction.addToBackStack(fragment.getTag());
        fragmentTransaction.commit();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume, so coming back from the province screen or FormActivity counts as
        // a new screen view.
        SendAnalytics();
    }

    // VIEW TRACKING RELATED METHODS

    private void AnalyticsTrakerInstance() {
        MainApplication application = (MainApplication)(getActivity().getApplication());
        mTracker = application.getDefaultTracker();
        // Turns on advertising-id collection for hits sent through this tracker.
        mTracker.enableAdvertisingIdCollection(true);
    }

    private void SendAnalytics() {
        mTracker.setScreenName(analytics_key);
        HitBuilders.ScreenViewBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder();
        mTracker.send(screenViewBuilder.build());
    }


}
