/*
 * Keeps the app's pages in insertion order and finds them by numeric id or by name. It shows one
 * page at a time by replacing the fragment in the container view, with fade animations and a
 * back-stack entry. It records the shown page's id and whether id 5 was the last one requested.
 * Every location, network, player and favorite event it receives is passed to each page in order,
 * whether or not that page is shown.
 */
package com.torlazo.fmworldapp.pages;

import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.interfaces.FavoriteChangedListener;
import com.torlazo.fmworldapp.interfaces.LocationChangedListener;
import com.torlazo.fmworldapp.interfaces.NetworkChangedListener;
import com.torlazo.fmworldapp.interfaces.PlayerStateChangedListener;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.player_core.utils.NetworkStateReceiver;
import com.torlazo.fmworldapp.utils.LOG;

import java.util.ArrayList;

public class PageManager implements LocationChangedListener, NetworkChangedListener, PlayerStateChangedListener, FavoriteChangedListener{
    public static final String TAG = PageManager.class.getSimpleName();

    private AppCompatActivity activity;
    private ViewGroup pageContainer;
    private ArrayList<PageFragment> pages;

    /**
     * Id of the page shown last. It starts at 0, so a first request for page 0 is treated as the
     * page already shown and only logs a warning.
     */
    private int currentPage;

    private boolean onAirPageActive = false;

    /**
     * The container view must already be in the activity's layout when this runs. changePage uses
     * its id as the replace target.
     */
    public PageManager(AppCompatActivity activity, int pgContainerId){
        this.activity = activity;
        this.pageContainer = activity.findViewById(pgContainerId);

        pages = new ArrayList<>();
    }

    /**
     * The caller chooses the id. Duplicate ids are accepted, and lookups then return the page
     * added first.
     */
    public void addPage(PageFragment fragment, int index, String name){
        this.pages.add(fragment.init(index, name));
    }

    public void addPage(PageFragment fragment, String name){
        // Uses the list size as the id. Pages added only through this overload get 0, 1, 2 and so
        // on, so the sixth page gets 5.
        this.pages.add(fragment.init(pages.size(), name));
    }

    /**
     * Linear search that returns the first page with a matching id, or null.
     */
    public PageFragment getPage(int id){
        for(PageFragment pg : pages){
            if(pg.getPageId() == id)
                return pg;
        }

        //NO SE PUDO
        return null;
    }

    public PageFragment getPage(String name){
        for(PageFragment pg : pages){
            if(pg.getName().equals(name))
                return pg;
        }

        //NO SE PUDO
        return null;
    }

    /**
     * Returns 0 for an unknown name, which cannot be told apart from the id of the first page.
     */
    public int getPageId(String name){
        for(PageFragment pg : pages){
            if(pg.getName().equals(name))
                return pg.getPageId();
        }

        //NO EXISTE
        return 0;
    }

    public void changePage(final String name){
        // An unknown name is only logged. The call continues with getPageId's fallback of 0, so it
        // tries to show page 0.
        if(getPage(name) == null){
            LOG.error(TAG, "Page " + name + " does not exist");
        }

        changePage(getPageId(name));
    }

    public boolean isOnAirPageActive() {
        return onAirPageActive;
    }

    public void changePage(final int pageId){

        // Set before the lookup and the same-page check, so it reflects every request, including
        // ones refused below.
        onAirPageActive = (pageId == 5);

        PageFragment page = getPage(pageId);

        if(page == null){
            LOG.error(TAG, "Page " + pageId + " does not exist");
            return;
        }

        if(pageId != currentPage){
            try {
                // Select current page
                FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
                // The animations must be set before replace so they apply to it.
                fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                fragmentTransaction.replace(pageContainer.getId(), page);
                // Each switch adds a back-stack entry, so the system back action undoes the last
                // replace.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

                Log.d(TAG, "Cambio pagina");
            }catch (Exception ex){
                ex.printStackTrace();
                LOG.error(TAG, "Error changing pages");
            }

            // Runs even when the transaction threw. The previous page's flag is not changed here.
            page.setCurrent(true);
            currentPage = page.getPageId();
        }else
            LOG.warning(TAG, "Could not load same page: " + pageId);
    }

    //region LocationChangedListener
    @Override
    public void onLocationChanged(Location location) {
        // Every page receives the event, including pages that are not shown. The same fan-out
        // applies to each listener method below.
        for(PageFragment pg : pages){
            pg.onLocationChanged(location);
        }
    }
    //endregion

    //region NetworkChangedListener
    @Override
    public void onNetworkChanged(NetworkStateReceiver.State status) {
        for(PageFragment pg : pages){
            pg.onNetworkChanged(status);
        }
    }
    //endregion

    //region PlayerStateChangedListener
    @Override
    public void onPlayerError(String error) {
        for(PageFragment pg : pages){
            pg.onPlayerError(error);
        }
    }

    @Override
    public void onPlayerPlay() {
        for(PageFragment pg : pages){
            pg.onPlayerPlay();
        }
    }

    @Override
    public void onPlayerStop() {
        for(PageFragment pg : pages){
            pg.onPlayerStop();
        }
    }

    @Override
    public void onPlayerLoading() {
        for(PageFragment pg : pages){
            pg.onPlayerLoading();
        }
    }

    @Override
    public void onPlayerPause() {
        for(PageFragment pg : pages){
            pg.onPlayerPause();
        }
    }

    @Override
    public void onPlayerMetadata(String metadata, String trackName, String album) {
        for(PageFragment pg : pages){
            pg.onPlayerMetadata(metadata, trackName, album);
        }
    }

    @Override
    public void onPlayerMetadataImage(String url, Bitmap bitmap) {
        for(PageFragment pg : pages){
            pg.onPlayerMetadataImage(url, bitmap);
        }
    }

    @Override
    public void onPlayerRealtime(boolean realtime) {
        for(PageFragment pg : pages){
            pg.onPlayerRealtime(realtime);
        }
    }
    //endregion

    //region FavoritesChangedListener
    @Override
    public void onFavoriteChanged(Radio r, boolean add) {
        for(PageFragment pg : pages){
            pg.onFavoriteChanged(r, add);
        }
    }
    //endregion
}
