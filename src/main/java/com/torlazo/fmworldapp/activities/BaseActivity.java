/*
 * Base for the main activities: it debounces opening new screens and gives empty default handlers
 * for favorite, location and network callbacks. A caller checks canOpenOtherActivity() before
 * launching a screen and then calls flagOpeningActivity(), which blocks further launches for one
 * second. Subclasses override only the callbacks they need.
 */
package com.torlazo.fmworldapp.activities;

import android.location.Location;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.LocationSource;
import com.torlazo.fmworldapp.interfaces.FavoriteChangedListener;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.player_core.utils.NetworkStateReceiver;

/** Classe contenente i metodi comuni tra le activity base */
public class BaseActivity extends AppCompatActivity implements NetworkStateReceiver.OnNetworkStateChange, LocationSource.OnLocationChangedListener, FavoriteChangedListener {

    /** boolean che contrassegna se è possibile aprire una nuova activity: false per un secondo dopo ogni apertura, altrimenti true */
    private boolean canOpenActivity = true;

    /** Metodo usato per bloccare la rapida apertura di una nuova activity.
     *
     * Se {@code canOpenActivity} è true, viene impostato su false e riportato su true dopo un secondo.
     * Se {@code canOpenActivity} è false, il metodo non fa nulla.
     *
     */
    public void flagOpeningActivity(){
        // Calls made while the flag is already false do nothing, so the one-second window runs
        // from the first call and is never extended. A second call after 400 ms still unlocks at
        // 1000 ms.
        if(canOpenActivity){
            canOpenActivity = false;    //blocca future richieste per aprire un'altra activity
            //servizio aggiorna variable per riabilitare le richieste di aprire un'altra activity
            Handler h = new Handler();
            // The no-argument Handler posts to the calling thread's Looper, so this method must
            // run on a thread that has one, such as the UI thread. The flag is reset there after
            // 1000 ms.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    canOpenActivity = true;
                }
            }, 1000);
        }
    }


    /** Metodo usato per controllare se \p canOpenActivity è true o false.
     *
     * @return torna il valore del boolean \p canOpenActivity
     */
    public boolean canOpenOtherActivity(){
        // Only reads the flag; it does not lock anything. Callers must pair it with
        // flagOpeningActivity() to get the debounce.
        return canOpenActivity;
    }

    /** Metodo chiamato tutte le volte che viene aggiunta/rimossa una radio ai preferiti.
     *
     * @param radio la radio aggiunta/rimossa dai preferiti
     * @param added indica se la radio è stata aggiunta o rimossa dai preferiti
     */
    @Override
    public void onFavoriteChanged(Radio radio, boolean added) {

    }

    /** Metodo chiamato tutte le volte che la posizione/l'indirizzo dell'utente cambia.
     *
     * @param location contiene varie informazioni, come latitude, longitude, altitude
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    /** Metodo chiamato tutte le volte che si connette/disconnette la app ad Internet.
     *
     * @param state se l'app è connessa o meno ad Internet
     */
    @Override
    public void onNetworkChange(NetworkStateReceiver.State state) {

    }
}
