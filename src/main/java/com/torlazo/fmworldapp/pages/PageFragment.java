/*
 * Base fragment for the app's pages. It carries the id and name that PageManager assigns through
 * init, a current-page flag and a status-bar padding helper. It implements the location, network,
 * player, favorite and sleep-timer listener interfaces with empty bodies, so a subclass overrides
 * only the events it needs while PageManager can forward every event to every page. The one
 * callback with behavior, onTimeExpired, opens the main activity's bottom dialog.
 */
package com.torlazo.fmworldapp.pages;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.torlazo.fmworldapp.interfaces.FavoriteChangedListener;
import com.torlazo.fmworldapp.interfaces.LocationChangedListener;
import com.torlazo.fmworldapp.interfaces.NetworkChangedListener;
import com.torlazo.fmworldapp.interfaces.PlayerStateChangedListener;
import com.torlazo.fmworldapp.interfaces.SleepTimer;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.player_core.utils.NetworkStateReceiver;
import com.torlazo.fmworldapp.ui.MainActivity;
import com.torlazo.fmworldapp.utils.CoolFunctions;

public class PageFragment extends Fragment implements LocationChangedListener, NetworkChangedListener, PlayerStateChangedListener, FavoriteChangedListener, SleepTimer {

    public static final String TAG = "PAGE_FRAGMENT";
    /**
     * Id assigned by init. PageManager finds pages by it and compares it with its current page. It
     * is 0 until init runs.
     */
    private int id;
    private String name;

    /**
     * Set through setCurrent. PageManager sets it to true when it shows this page.
     */
    private boolean isCurrent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns this so the call can sit inside PageManager's pages.add(fragment.init(...)). Until
     * it runs, getName() returns null and getPageId() returns 0, so it must come before any lookup
     * by name.
     */
    public PageFragment init(int id, String name){
        this.id = id;
        this.name = name;

        return this;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public String getName(){
        return this.name;
    }

    public int getPageId(){
        return id;
    }

    public void setStatusBarPadding(@NonNull View v){
        // Sets the top padding to the status bar height and the left, right and bottom padding to
        // 0, replacing any padding the view already had.
        v.setPadding(0, CoolFunctions.getStatusBarHeight(v.getContext()),0,0);
    }

    public void setCurrent(boolean isCurrent){this.isCurrent = isCurrent;}

    public boolean isCurrent(){return isCurrent;}

    public void notifyLocationChanged(Location location){}

    public void notifyNetworkChanged(NetworkStateReceiver.State status){}

    //region LocationChangedListener
    @Override
    public void onLocationChanged(Location location) {

    }
    //endregion

    //region Network Changed Listener
    @Override
    public void onNetworkChanged(NetworkStateReceiver.State status) {

    }
    //endregion

    //region Player Event Listener
    @Override
    public void onPlayerError(String error) {

    }

    @Override
    public void onPlayerPlay() {
    }

    @Override
    public void onPlayerStop() {

    }

    @Override
    public void onPlayerLoading() {

    }

    @Override
    public void onPlayerPause() {

    }

    @Override
    public void onPlayerMetadata(String metadata, String trackName, String album) {

    }

    @Override
    public void onPlayerMetadataImage(String url, Bitmap bitmap) {

    }

    @Override
    public void onPlayerRealtime(boolean active) {

    }
    //endregion

    //region Favorites Event Listener
    @Override
    public void onFavoriteChanged(Radio radio, boolean fav) {

    }
    //endregion

    //region SleepTimer Listener
    @Override
    public void onTimeExpired() {
        // Reached when the sleep timer expires, directly or through a subclass's super call. It
        // uses this fragment's context, so the subclass should only be registered while attached;
        // PageFreq registers in onStart and unregisters in onStop.
        MainActivity.getInstance("PageFragment").startBottomDialog(getContext());
    }
    //endregion

}
