/*
 * FragmentActivity-based twin of SwipeActivity. It adds an entry animation that slides the screen
 * in from the bottom and keeps the same one-second launch debounce and empty player, favorite,
 * location and network callbacks. Callers check canOpenOtherActivity() before starting another
 * screen and then call flagOpeningActivity().
 */
package com.torlazo.fmworldapp.activities;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.LocationSource;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.interfaces.FavoriteChangedListener;
import com.torlazo.fmworldapp.interfaces.PlayerStateChangedListener;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.player_core.utils.NetworkStateReceiver;

/** Classe derivata da FragmentActivity contenente i metodi comuni tra le activity secondarie */
public class SwipeActivity2 extends FragmentActivity implements NetworkStateReceiver.OnNetworkStateChange, LocationSource.OnLocationChangedListener, PlayerStateChangedListener, FavoriteChangedListener {

    /**
     * Lock state for the debounce. It is cleared on the first flagOpeningActivity call and set
     * back one second later.
     */
    private boolean canOpenActivity = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies when this activity is created: it enters with slide_in_bottom, and the exit
        // resource 0 means the screen beneath gets no animation.
        overridePendingTransition(R.anim.slide_in_bottom, 0);
    }

    //blocca l'apertura di altre activity per un secondo
    public void flagOpeningActivity(){
        // Ignored while already locked, so taps inside the one-second window neither relaunch nor
        // reset the timer.
        if(canOpenActivity){
            canOpenActivity = false;
            Handler h = new Handler();
            // The runnable runs on the Looper of the thread that called flagOpeningActivity, 1000
            // ms later.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    canOpenActivity = true;
                }
            }, 1000);
        }
    }

    /**
     * A plain read of the flag. It is true until the first flagOpeningActivity call and false for
     * one second after it.
     */
    public boolean canOpenOtherActivity(){
        return canOpenActivity;
    }

    /**
     * Empty default handlers; subclasses override those they react to.
     */
    @Override
    public void onPlayerPlay() {

    }

    @Override
    public void onPlayerLoading() {

    }

    @Override
    public void onPlayerPause() {

    }

    @Override
    public void onPlayerStop() {

    }

    @Override
    public void onPlayerMetadata(String metadata, String trackName, String album) {

    }

    @Override
    public void onPlayerMetadataImage(String url, Bitmap image) {

    }

    @Override
    public void onPlayerError(String error) {

    }

    @Override
    public void onPlayerRealtime(boolean realtime) {

    }

    @Override
    public void onFavoriteChanged(Radio radio, boolean added) {

    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onNetworkChange(NetworkStateReceiver.State state) {

    }

}
