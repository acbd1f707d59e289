/*
 * Lets the user search radios by name. A SearchView sends each query to the backend through
 * Retrofit, turns the JSON result into Radio objects and shows them in a RecyclerView through a
 * new FilteredRadioAdapter. The same result list is stored in DataManager as the searched radios.
 * A click on a result makes DataManager switch to the SEARCHED media set unless the radio's id is
 * already among MusicLibrary's media items. Setup follows the lifecycle: the Retrofit client in
 * onCreate, views and listeners in onCreateView, then context, analytics, a Firebase event and the
 * soft keyboard in onActivityCreated.
 */
package com.torlazo.fmworldapp.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.adapters.FilteredRadioAdapter;
import com.torlazo.fmworldapp.http.API;
import com.torlazo.fmworldapp.http.new_request.ApiUtils;
import com.torlazo.fmworldapp.http.new_request.RequestRetrofit;
import com.torlazo.fmworldapp.interfaces.RadioAdapterListener;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.objects.api.Stream;
import com.torlazo.fmworldapp.player_core.service.contentcatalogs.MusicLibrary;
import com.torlazo.fmworldapp.player_core.utils.RadioInAppState;
import com.torlazo.fmworldapp.ui.MainApplication;
import com.torlazo.fmworldapp.utils.FirebaseManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentSearch extends Fragment implements RadioAdapterListener {

    RequestRetrofit mRetrofitRequest;
    View view;
    ImageView closeButton;
    SearchView searchView;
    FilteredRadioAdapter filteredRadioAdapter;
    RecyclerView filteredRadioScrollView;
    /**
     * Reference to this fragment, set in onCreate and used by closeFragment as the fragment to
     * remove from the activity.
     */
    private FragmentSearch mFragment;

    /**
     * Assigned from getContext() in onActivityCreated; the adapters built in setFilteredRadios and
     * showSoftKeyboard read it.
     */
    Context context;
    /**
     * Screen name sent by SendAnalytics.
     */
    String analytics_key = "Search Radio";
    Tracker mTracker;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragment = this;
        mRetrofitRequest = ApiUtils.getRetrofitClient();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_search, container, false);
        init(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getContext();
        AnalyticsTrakerInstance();
        FirebaseManager.getInstance(context).LogEvents(FirebaseManager.FIREBASE_KEY.Search);
        showSoftKeyboard(searchView);
    }

    private void init(View view) {
        closeButton = view.findViewById(R.id.close_search_view);
        searchView = view.findViewById(R.id.search_view);
        // Keeps the search field expanded instead of collapsed to an icon, so it can take focus
        // and text right away.
        searchView.setIconifiedByDefault(false);
        searchView.setFocusable(true);
        searchView.requestFocus();
        filteredRadioScrollView = view.findViewById(R.id.recycler_search);
        filteredRadioScrollView.setLayoutManager(new LinearLayoutManager(context));
        initOnClickListener();
    }

    private void initOnClickListener() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFragment();
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                searchRadio(newText);
                // Returning false leaves the SearchView's own submit handling in place after the
                // search has been started.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the field empties the current list rather than sending an empty query.
                if(newText.isEmpty()) {
                    clearFilteredRadios();
                    Log.d("rerere", "enter");
                }
                // Only queries of three or more characters reach the server. For "ro" nothing
                // happens and the previous results stay visible, while "roc" starts a request, and
                // each further keystroke starts another one.
                if(newText.length() >= 3) {
                    searchRadio(newText);
                }
                return false;
            }
        });
    }

    /**
     * Sends the query with the app token and handles the answer asynchronously in the callback.
     * Each answer replaces what is shown, so when several requests are in flight the list shows
     * whichever answer arrives last.
     */
    private void searchRadio(String text) {

        // Declared final so the callback can fill it. A non-successful response or a null body
        // hands it to setFilteredRadios still empty, which shows an empty list.
        final ArrayList<Radio> radiosFiltered = new ArrayList<>();

        mRetrofitRequest.getRadioFiltered(API.getAppToken(), text).enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response) {
                if(response.isSuccessful() && response.body() != null) {

                    Gson gson = new Gson();

                    try {
                        // The body is a generic map, so its "results" entry is serialized back to
                        // JSON with Gson and reparsed with org.json to reach the "radios" array.
                        JSONObject json_results = new JSONObject(gson.toJson(response.body().get("results")));
                        JSONArray json_radios = json_results.getJSONArray("radios");
                        Log.d("locationTest", "si");
                        // Each entry needs id, name, image_url and stream, and a missing key
                        // throws JSONException. Each radio gets a single Stream built from the
                        // "stream" string.
                        for(int i = 0; i < json_radios.length(); i++){
                            Radio myRadio = new Radio();
                            JSONObject jsonObject = json_radios.getJSONObject(i);
                            myRadio.setId(jsonObject.getInt("id"));
                            myRadio.setName(jsonObject.getString("name"));
                            myRadio.setImageUrl(jsonObject.getString("image_url"));
                            ArrayList<Stream> streams = new ArrayList<>();
                            Stream stream = new Stream();
                            stream.setUrl(jsonObject.getString("stream"));
                            streams.add(stream);
                            myRadio.setStreams(streams);
                            radiosFiltered.add(myRadio);
                        }
                        setFilteredRadios(radiosFiltered);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("locationTest", "no");
                        setFilteredRadios(radiosFiltered);
                    }

                } else {
                    Log.d("locationTest", "no");
                    setFilteredRadios(radiosFiltered);
                }
            }

            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {

            }
        });

    }

    /**
     * Replaces the adapter instead of updating the old one, and stores the same list in
     * DataManager as the searched radios.
     */
    private void setFilteredRadios(ArrayList<Radio> radios) {
        if(radios != null) {
            filteredRadioAdapter = new FilteredRadioAdapter(radios, this, context);
            filteredRadioScrollView.setAdapter(filteredRadioAdapter);
            DataManager.getInstance().setSearchedRadios(radios); //imposto questa lista
        } else {
            clearFilteredRadios();
        }
    }

    /**
     * Until the first result arrives there is no adapter, so there is nothing to clear.
     */
    private void clearFilteredRadios() {
        if(filteredRadioAdapter != null) {
            filteredRadioAdapter.clear();
        }
    }

    /*
     * Chiudiamo il fragment
     */

    private void closeFragment() {
        // Uses the window token of the fragment's root view to hide the keyboard before the
        // fragment is removed.
        hideKeyboardFrom(getContext(), view);
        getActivity().getSupportFragmentManager().beginTransaction().remove(mFragment).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /*
     * Functionality necessary for Analytics
     */

    private void AnalyticsTrakerInstance() {
        // The host application must be a MainApplication, or the cast throws. Advertising id
        // collection is then turned on for its default tracker.
        MainApplication application = (MainApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.enableAdvertisingIdCollection(true);
    }

    /**
     * Sets analytics_key as the tracker's screen name and sends one screen-view hit.
     */
    private void SendAnalytics() {
        mTracker.setScreenName(analytics_key);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Hide keyboard
     * @param context to resolve the system service
     * @param view the view which has focus and is in the layer of keyboard
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        // Focus is dropped as well, so the view no longer holds input focus once the keyboard is
        // gone.
        view.clearFocus();
    }

    public void showSoftKeyboard(View view) {
        // The keyboard is requested only when the view accepts focus. SHOW_IMPLICIT marks the
        // request as not explicitly made by the user, so the system may decline it.
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Decides which media set plays the clicked radio. Its numeric id is compared as text with
     * each MusicLibrary media id; for example, id 42 matches media id "42". When no item matches,
     * DataManager switches its current media array to the SEARCHED set, and when one matches
     * nothing changes here.
     */
    @Override
    public void searchedRadioClicked(Radio radioToPlay) {

        //Play checker the answer is no if the radio is on MusicLibrary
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
