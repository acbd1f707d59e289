/*
 * Base for secondary screens. It offers the same one-second launch debounce as BaseActivity and
 * empty default handlers for player, favorite, location and network events. Subclasses call
 * canOpenOtherActivity() before starting a screen and flagOpeningActivity() right after, and
 * override only the callbacks they need.
 */
package com.torlazo.fmworldapp.activities;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.LocationSource;
import com.torlazo.fmworldapp.interfaces.FavoriteChangedListener;
import com.torlazo.fmworldapp.interfaces.PlayerStateChangedListener;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.player_core.utils.NetworkStateReceiver;

/** Classe derivata da AppCompatActivity contenente i metodi comuni tra le activity secondarie */
public class SwipeActivity extends AppCompatActivity implements NetworkStateReceiver.OnNetworkStateChange, LocationSource.OnLocationChangedListener, PlayerStateChangedListener, FavoriteChangedListener {

    /**
     * True while launches are allowed. It is cleared by flagOpeningActivity and set back by the
     * delayed runnable on the Handler's Looper thread.
     */
    private boolean canOpenActivity = true;

    //blocca l'apertura di altre activity per un secondo
    public void flagOpeningActivity(){
        // When already locked, the call is ignored, so repeated taps do not extend the one-second
        // lock.
        if(canOpenActivity){
            canOpenActivity = false;
            // Bound to the calling thread's Looper, so the call must come from a thread with one,
            // normally the UI thread.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    canOpenActivity = true;
                }
            }, 1000);
        }
    }

    public boolean canOpenOtherActivity(){
        return canOpenActivity;
    }



    /**
     * The player callbacks are all empty here, so a screen that does not override them ignores
     * player events.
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
