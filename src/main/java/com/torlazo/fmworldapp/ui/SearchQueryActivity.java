/*
 * Handles a search intent without showing any UI: it picks the cached radio whose name is closest
 * to the query by Damerau distance and switches playback to it, either through the running
 * MainActivity or by launching MainActivity with the radio's id, then finishes.
 */
package com.torlazo.fmworldapp.ui;

import android.app.ActivityManager;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.torlazo.fmworldapp.http.API;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.objects.api.Radio;

import info.debatty.java.stringsimilarity.Damerau;

import java.util.List;

public class SearchQueryActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String query = intent.getStringExtra(SearchManager.QUERY);

        if (query != null) {

            // Strict less-than keeps the first radio among equal distances. Example: for the query
            // "Rdaio", a radio named "Radio" has distance 1 (one adjacent swap) and beats "Radio
            // 2" at distance 3.
            double bDist = Double.MAX_VALUE;
            Damerau damerau = new Damerau();
            Radio matchingRadio = null;

            for (Radio radio : API.getCachedApp().getRadios()) {
                double distance = damerau.distance(radio.getName(), query);

                if (distance < bDist) {
                    matchingRadio = radio;
                    bDist = distance;
                }
            }
            // An empty radio list leaves matchingRadio null, so nothing is opened.
            if(matchingRadio != null) {
                // With no live MainActivity the id travels as the "radioId" extra;
                // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new
                // one.
                if(MainActivity.getInstance(false) == null) {
                    Intent i = new Intent(this, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    i.putExtra("radioId", matchingRadio.getId());
                    startActivity(i);
                } else {
                    // The full cached radio list becomes the current media list before the match
                    // is toggled in the live MainActivity.
                    DataManager.getInstance().updateCurrentArrayOfMedia(API.getCachedApp().getRadios());
                    MainActivity.getInstance(false).toggleRadio(matchingRadio);
                }
            }
        }

        // Runs whether or not a query or a match was found.
        finish();
    }

    /**
     * True when the running-process list holds a process named after this package; a null list
     * counts as not running.
     */
    public boolean isAppRunning() {
        ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();

        if(procInfos == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
            if (procInfo.processName.equals(this.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
