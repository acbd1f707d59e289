/*
 * Connects a BottomBar to a PageManager. It registers six pages in a fixed order, so their ids run
 * from 0 to 5, and maps five tabs to the first five ids. Reselecting a tab either scrolls its page
 * to the top or, while the page with id 5 is shown, switches back to that tab's page. Badges are
 * set and removed by page id. Every listener event is forwarded to PageManager, which passes it on
 * to all pages.
 */
package com.torlazo.fmworldapp.pages;

import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.interfaces.FavoriteChangedListener;
import com.torlazo.fmworldapp.interfaces.LocationChangedListener;
import com.torlazo.fmworldapp.interfaces.NetworkChangedListener;
import com.torlazo.fmworldapp.interfaces.PlayerStateChangedListener;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.player_core.utils.NetworkStateReceiver;
import com.torlazo.fmworldapp.ui.MainActivity;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabReselectListener;
import com.roughike.bottombar.OnTabSelectListener;
import com.thefinestartist.finestwebview.FinestWebView;

public class PageManagerNavigation implements LocationChangedListener, NetworkChangedListener, PlayerStateChangedListener, FavoriteChangedListener {
    public static final String TAG = PageManagerNavigation.class.getSimpleName();

    /**
     * Public, so other classes can switch pages or query the on-air flag directly.
     */
    public PageManager pageManager;

    BottomBar bottomNavigation;

    /**
     * bottomNavigation must be assigned before init runs, because init sets its default tab and
     * listeners.
     */
    public PageManagerNavigation(@NonNull AppCompatActivity activity, int pgContainerId,  int navContainerId){
        pageManager = new PageManager(activity, pgContainerId);
        bottomNavigation = activity.findViewById(navContainerId);

        init();
    }

    private void init(){
        // The order of these calls sets the ids: PageNews 0, PageSettings 1, PageRadio 2, PageFreq
        // 3, PageVisualRadio 4, PageOnAir 5. The casts in the reselect listener and the id-5 check
        // in PageManager depend on it.
        pageManager.addPage(new PageNews(), "PageNews");
        pageManager.addPage(new PageSettings(), "PageSettings");
        pageManager.addPage(new PageRadio(), "PageRadio");
        pageManager.addPage(new PageFreq(), "PageFreq");
        pageManager.addPage(new PageVisualRadio(), "PageVisualRadio");
        pageManager.addPage(new PageOnAir(), "PageOnAir");
        bottomNavigation.setDefaultTab(R.id.nav_3);
        // Tabs nav_1 to nav_5 map to page ids 0 to 4. The page with id 5 has no tab and is reached
        // only through a direct changePage call.
        bottomNavigation.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {
                switch (tabId) {
                    case R.id.nav_1:
                        pageManager.changePage(0);
                        break;
                    case R.id.nav_2:
                        pageManager.changePage(1);
                        break;
                    case R.id.nav_3:
                        pageManager.changePage(2);
                        break;
                    case R.id.nav_4:
                        pageManager.changePage(3);
                        break;
                    case R.id.nav_5:
                        pageManager.changePage(4);
                        break;
                    default:
                        break;

                }

            }
        });

        // Reselecting nav_1 always scrolls the news page. For nav_3 and nav_5, if the last request
        // was for page 5, the tab switches back to its own page instead. For example, with page 5
        // shown, tapping nav_3 calls changePage(2), which is accepted because currentPage is 5.
        bottomNavigation.setOnTabReselectListener(new OnTabReselectListener() {
            @Override
            public void onTabReSelected(@IdRes int tabId) {
                switch (tabId) {
                    case R.id.nav_1:
                        ((PageNews)pageManager.getPage(0)).scrollToTop();
                        break;
                    case R.id.nav_3:
                        if(pageManager.isOnAirPageActive())
                            pageManager.changePage(2);
                        else
                            ((PageRadio)pageManager.getPage(2)).scrollToTop();
                        break;
                    case R.id.nav_5:
                        if(pageManager.isOnAirPageActive())
                            pageManager.changePage(4);
                        else
                            ((PageVisualRadio)pageManager.getPage(4)).scrollToTop();
                        break;
                }

            }
        });
    }

    /**
     * Clears the bar's child views and its select listener. The reselect listener is left in
     * place.
     */
    public void removeAllViews(){
        bottomNavigation.removeAllViews();
        bottomNavigation.removeOnTabSelectListener();
    }

    /**
     * The index is a page id. Only 0, 2 and 3 have badges, shown on nav_1, nav_3 and nav_4; any
     * other index does nothing.
     */
    public void setBadgeCount(int index, int count) {
        switch (index) {
            case 0:
                bottomNavigation.getTabWithId(R.id.nav_1).setBadgeCount(count);
                break;
            case 2:
                bottomNavigation.getTabWithId(R.id.nav_3).setBadgeCount(count);
                break;
            case 3:
                bottomNavigation.getTabWithId(R.id.nav_4).setBadgeCount(count);
                break;

        }
    }

    /**
     * Uses the same index-to-tab mapping as setBadgeCount, and other indexes are ignored.
     */
    public void removeBadge(int index) {
        switch (index) {
            case 0:
                bottomNavigation.getTabWithId(R.id.nav_1).removeBadge();
                break;
            case 2:
                bottomNavigation.getTabWithId(R.id.nav_3).removeBadge();
                break;
            case 3:
                bottomNavigation.getTabWithId(R.id.nav_4).removeBadge();
                break;

        }
    }

    private void createView(){
        // Open Radio create link
        FinestWebView.Builder builder = new FinestWebView.Builder(MainActivity.getInstance("PagerManagerNavigation"));
        builder.show(R.string.linkAddRadio);
    }

    //region LocationChangedListener
    @Override
    public void onLocationChanged(Location location) {
        // Every event method below passes its arguments to PageManager unchanged.
        pageManager.onLocationChanged(location);
    }
    //endregion

    //region NetworkChangedListener
    @Override
    public void onNetworkChanged(NetworkStateReceiver.State status) {
        pageManager.onNetworkChanged(status);
    }
    //endregion

    //region PlayerStateChangedListener
    @Override
    public void onPlayerError(String error) {
        pageManager.onPlayerError(error);
    }

    @Override
    public void onPlayerPlay() {
        pageManager.onPlayerPlay();
    }

    @Override
    public void onPlayerStop() {
        pageManager.onPlayerStop();
    }

    @Override
    public void onPlayerPause() {
        pageManager.onPlayerPause();
    }

    @Override
    public void onPlayerLoading() {
        pageManager.onPlayerLoading();
    }

    @Override
    public void onPlayerMetadata(String metadata, String trackName, String album) {
        pageManager.onPlayerMetadata(metadata, trackName, album);
    }

    @Override
    public void onPlayerMetadataImage(String url, Bitmap bitmap) {
        pageManager.onPlayerMetadataImage(url, bitmap);
    }

    @Override
    public void onPlayerRealtime(boolean realtime) {
        pageManager.onPlayerRealtime(realtime);
    }
    //endregion

    //region FavoritesChangedListener
    @Override
    public void onFavoriteChanged(Radio r, boolean add) {
        pageManager.onFavoriteChanged(r, add);
    }
    //endregion

    public void setVisibility(boolean visibility){
        // GONE hides the bar and removes it from layout, so other views can take its space.
        if(visibility)
            bottomNavigation.setVisibility(View.VISIBLE);
        else
            bottomNavigation.setVisibility(View.GONE);
    }
}
