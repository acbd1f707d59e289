/*
 * Lists the radios that DataManager reports as on air in a vertical RecyclerView, using a dark or
 * light layout depending on the theme. The root view is inflated once and reused, and the recycler
 * is looked up right after inflation. onActivityCreated then attaches the layout manager and fills
 * the list. When MainActivity delivers cover updates, the list is rebuilt from DataManager rather
 * than from the radios passed in. The page listens for Spotify login results only between onStart
 * and onStop.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.adapters.OnAirAdapter;
import com.torlazo.fmworldapp.interfaces.CoverManager;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.manager.SpotifyManager;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.ui.MainActivity;
import com.spotify.sdk.android.authentication.AuthenticationResponse;

import java.util.ArrayList;

public class PageOnAir extends PageFragment implements CoverManager, SpotifyManager.SpotifyCallbacks{

    private View view;
    private Context context;
    RecyclerView recyclerView;
    RecyclerView.Adapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating only when view is null keeps the same root and recycler when the fragment's
        // view is recreated.
        if (view == null) {
            if (DataManager.getInstance().isDarkThemeActive())
                view = inflater.inflate(R.layout.page_on_air_dark, container, false);
            else
                view = inflater.inflate(R.layout.page_on_air, container, false);
            Log.d("testView", "inflate");
            initViews();
        }
        return view;
    }

    private void initViews(){

        recyclerView = view.findViewById(R.id.recycler);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getContext();
        MainActivity.getInstance("PageOnAIr").registerForCoverUpdates(this);
        // The layout manager must be attached before populateData sets the adapter.
        initRecycler();
        populateData();
    }

    @Override
    public void onStart() {
        super.onStart();
        SpotifyManager.getInstance().addListenerForLogin(this);
    }

    private void initRecycler(){
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);

        recyclerView.setLayoutManager(layoutManager);
    }

    private void populateData(){
        ArrayList<Radio> items = DataManager.getInstance().getOnAirRadios();

        // An empty list leaves any earlier adapter in place. If no radios have ever been
        // available, the list has no adapter at all.
        if (items.size() <= 0)
            return;

        adapter = new OnAirAdapter(context, items);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with onStart, so the Spotify manager stops calling this page once it is stopped.
        SpotifyManager.getInstance().removeListenerForLogin(this);
    }

    @Override
    public void onCover(ArrayList<Radio> radios) {
        // The radios argument is not used, and the data is read again from DataManager.
        populateData();
    }


    @Override
    public void onSpotifyErrorLogin() {
        Log.d("SPOTIFY_MANAGER", "Login error fragment");
    }

    @Override
    public void onSpotifyLogin(Context context, AuthenticationResponse response) {
    }
}
