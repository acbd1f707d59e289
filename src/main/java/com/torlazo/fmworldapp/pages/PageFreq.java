/*
 * Shows the frequencies page. It inflates layout page_4 once and caches it, and uses a gradient
 * background under the dark theme. When the activity is created it sets up the Google Analytics
 * tracker, logs a Firebase impression and puts a RegionsFragment into fragment_container. Each
 * resume sends a screen view under analytics_key. The page listens for sleep-timer expiry only
 * between onStart and onStop. Helpers are also present that request regions or provinces through
 * RequestRetrofit and sort frequencies.
 */
package com.torlazo.fmworldapp.pages;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.http.new_request.RequestRetrofit;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.objects.api.Frequency;
import com.torlazo.fmworldapp.ui.MainActivity;
import com.torlazo.fmworldapp.ui.MainApplication;
import com.torlazo.fmworldapp.ui.fragments.RegionsFragment;
import com.torlazo.fmworldapp.utils.FirebaseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PageFreq extends PageFragment {

    View view;
    RequestRetrofit mRequest;
    private static String COUNTRY_CODE_IT = "IT";

    // Analytics
    Tracker mTracker;

    /**
     * Screen name that SendAnalytics gives the tracker on every resume.
     */
    String analytics_key = "Frequencies - Regions";
    Context context;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept in a field. When PageManager shows this page again, the same
        // view is returned, and inflation, the dark background and initViews run only the first
        // time.
        if (view == null) {
            view = inflater.inflate(R.layout.page_4, container, false);
            if (DataManager.getInstance().isDarkThemeActive()){
                view.setBackground(getResources().getDrawable(R.drawable.back_ground_gradient));
            }

            initViews();
        }

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Start Analytics
        AnalyticsTrakerInstance();
        // The view already exists here because onCreateView runs before onActivityCreated, so its
        // context can be taken for the Firebase call.
        context = view.getContext();
        FirebaseManager.getInstance(context).LogEvents(FirebaseManager.FIREBASE_KEY.Frequency_impression);

        // Start fragment
        Fragment fragment = new RegionsFragment();
        // Runs each time the activity is created for this fragment. It replaces whatever fragment
        // is in the container with a new RegionsFragment.
        startFragment(fragment);
    }

    @Override
    public void onTimeExpired() {
        // Keeps the base behavior of opening the bottom dialog.
        super.onTimeExpired();
    }

    private void initViews(){

    }

    private void orderFrequencies(ArrayList<Frequency> items){
        // Sorts the list in place, ascending by frequency. For example, 101.5, 88.0 and 95.2
        // become 88.0, 95.2 and 101.5. Float.compare places NaN after every number.
        Collections.sort(items, new Comparator<Frequency>() {
            @Override
            public int compare(Frequency o1, Frequency o2) {
                return Float.compare(o1.getFrequency(), o2.getFrequency());
            }
        });
    }

    private void downloadRegionsData(){
        Call<HashMap<String, Object>> regions = mRequest.getRegions();

        regions.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response) {
                // A response body can be null even on success, so both checks are needed before
                // reading it.
                if(response.isSuccessful() && response.body() != null){
                    Gson gson = new Gson();

                    try {
                        // The body arrives as a generic map, so the "results" entry is turned back
                        // into JSON text with Gson and parsed again as a JSONObject. A missing
                        // "regions" array throws JSONException, which is only printed.
                        JSONObject jsonObject = new JSONObject(gson.toJson(response.body().get("results")));
                        jsonObject.getJSONArray("regions");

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

    private void downloadProvincePerRegion(int regionId){
        Call<HashMap<String, Object>> provinces = mRequest.getProvinceInRegions(regionId);

        provinces.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response) {
                if(response.isSuccessful() && response.body() != null){
                    Gson gson = new Gson();

                    try {
                        // Uses the same map-to-JSON round trip as the regions request, this time
                        // reading the "provinces" array.
                        JSONObject jsonObject = new JSONObject(gson.toJson(response.body().get("results")));
                        jsonObject.getJSONArray("provinces");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {

            }
        });
    }

    private void downloadCitiesPerProvince(Integer provinceId){
    }

    private void startFragment(Fragment fragment){
        // Uses the fragment manager this page belongs to, not a child manager. The commit only
        // schedules the replace, so the new fragment is not in place when this method returns.
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        // mTracker is assigned in onActivityCreated, which comes before onResume. Every return to
        // the page counts as another screen view.
        SendAnalytics();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregister in onStop, so onTimeExpired reaches this page only while it
        // is started.
        MainActivity.getInstance("PageFreq").registerForSleepTimerUpdates(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        MainActivity.getInstance("PageFreq").unregisterForSleepTimerUpdates(this);
    }

    //region (Google Analytics)
    private void AnalyticsTrakerInstance(){
        // The cast requires the application class to be MainApplication; any other class throws
        // ClassCastException.
        mTracker = ((MainApplication) this.getActivity().getApplication()).getDefaultTracker();
        mTracker.enableAdvertisingIdCollection(true);
    }

    private void SendAnalytics(){
        Log.i("PAGE_FRAGMENT", "Setting screen name: " + "news_list");
        // The tracker keeps this screen name for later hits, and the screen view sent next is
        // recorded under it.
        mTracker.setScreenName(analytics_key);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    //endregion
}
