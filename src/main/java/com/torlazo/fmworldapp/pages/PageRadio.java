/*
 * Builds the home radio page: a horizontal strip of special radios, a horizontal category menu,
 * and a main list that is either a 12-span grid or a vertical list of nearby stations. A category
 * tap (onItemClicked) or a bundle change calls setAdapterNormalRadio, which resets paging, shows a
 * loading BottomDialog and picks a loader by category id. Each loader fetches through Retrofit or
 * API and ends in setNormalAdapter or a nearby-radio setter, which attach an adapter and mirror
 * the list into DataManager. Scrolling until the last grid cell is fully visible requests the next
 * page and appends it, and canLoadMore blocks overlapping requests. onStart and onStop pair the
 * cover service and MainActivity registrations, and onCover refreshes only the cells whose covers
 * changed.
 */
package com.torlazo.fmworldapp.pages;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.github.javiersantos.bottomdialogs.BottomDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.adapters.CategoriesMenuAdapter;
import com.torlazo.fmworldapp.adapters.ListNearRadioAdapter;
import com.torlazo.fmworldapp.adapters.NormalListRadioAdapter;
import com.torlazo.fmworldapp.adapters.NormalRadioAdapter;
import com.torlazo.fmworldapp.adapters.SpecialRadioAdapter;
import com.torlazo.fmworldapp.http.API;
import com.torlazo.fmworldapp.http.CallbackApi;
import com.torlazo.fmworldapp.http.Result;
import com.torlazo.fmworldapp.http.new_request.ApiUtils;
import com.torlazo.fmworldapp.http.new_request.RequestRetrofit;
import com.torlazo.fmworldapp.interfaces.CoverManager;
import com.torlazo.fmworldapp.interfaces.FastMenuSelection;
import com.torlazo.fmworldapp.interfaces.MenuItemListener;
import com.torlazo.fmworldapp.interfaces.RadioAdapterListener;
import com.torlazo.fmworldapp.interfaces.SelectionCallbacks;
import com.torlazo.fmworldapp.listeners.VoteManagerListener;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.objects.api.App;
import com.torlazo.fmworldapp.objects.api.CategoryObject;
import com.torlazo.fmworldapp.objects.api.NearestRadio;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.objects.api.Stream;
import com.torlazo.fmworldapp.player_core.utils.RadioInAppState;
import com.torlazo.fmworldapp.ui.MainActivity;
import com.torlazo.fmworldapp.ui.MainApplication;
import com.torlazo.fmworldapp.ui.PlayerActivity2;
import com.torlazo.fmworldapp.ui.SondaggioActivity;
import com.torlazo.fmworldapp.ui.fragments.FragmentSearch;
import com.torlazo.fmworldapp.utils.AppSection;
import com.torlazo.fmworldapp.utils.CoolFunctions;
import com.torlazo.fmworldapp.utils.FirebaseManager;
import com.torlazo.fmworldapp.views.BannerItem;
import com.torlazo.fmworldapp.views.RadioCellItem;
import com.thefinestartist.finestwebview.FinestWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the adapter, menu and selection callback interfaces so the adapters and MainActivity
 * can call straight back into the page; for example the category menu adapter is built with this
 * page as its listener.
 */
public class PageRadio extends PageFragment implements CoverManager, RadioAdapterListener, FastMenuSelection, MenuItemListener, SelectionCallbacks {

    private static final boolean ENABLE_WEATHER = false;
    /**
     * One scroller shared by initRadiosView and onItemClicked; it snaps its target to the start of
     * the category menu, and each caller sets a new target position before starting it.
     */
    RecyclerView.SmoothScroller smoothScroller;
    /**
     * Set only by AnalyticsTrakerInstance, and only when the application is a MainApplication; the
     * click handlers check it for null before sending events.
     */
    Tracker mTracker;
    /**
     * Set in onActivityCreated only when the hosting context implements VoteManagerListener;
     * setClickEvent skips the call while it is null.
     */
    VoteManagerListener callbackOnCLick;

    /**
     * Fetches the application's default tracker and turns on advertising id collection. It runs
     * from onActivityCreated, which comes before onResume, so mTracker is ready by the time
     * SendAnalytics uses it.
     */
    private void AnalyticsTrakerInstance() {

        if (getActivity().getApplication() instanceof MainApplication) {
            MainApplication application = (MainApplication) getActivity()
                    .getApplication();
            mTracker = application.getDefaultTracker();
            mTracker.enableAdvertisingIdCollection(true);
        }

    }

    /**
     * Screen names sent by SendAnalytics; which one is used depends on geolocateModeActive.
     */
    static final String analytics_key = "Home - Griglia - Standard";
    static final String analytics_key_Geolocated = "Home - Griglia - Geolocalized";

    /**
     * Called from onResume, so a screen view is sent each time the page comes back to the
     * foreground, named after the mode that is active at that moment.
     */
    private void SendAnalytics() {
        if (!geolocateModeActive)
            mTracker.setScreenName(analytics_key);
        else
            mTracker.setScreenName(analytics_key_Geolocated);

        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * The three lists on the page: the horizontal special radio strip, the main radio grid or
     * list, and the horizontal category menu.
     */
    RecyclerView specialRadioScrollView;
    RecyclerView normalRadioScrollView;
    RecyclerView categoriesMenu;
    /**
     * Rebuilt on every setGridLayout call; the vertical nearby list uses
     * normalListRadioLayoutManager instead.
     */
    private GridLayoutManager normalRadioLayoutManager;
    private RecyclerView.LayoutManager specialRadioLayoutManager;
    /**
     * Most reloads replace these adapters rather than update them. normalRadioAdapter can hold a
     * NormalRadioAdapter or a NormalListRadioAdapter, and the span lookup in setGridLayout reads
     * whichever one it holds at layout time.
     */
    private RecyclerView.Adapter specialRadioAdapter;
    private RecyclerView.Adapter normalRadioAdapter;
    private RecyclerView.Adapter nearRadioAdapter;
    private RecyclerView.Adapter categoriesAdapter;
    private RecyclerView.LayoutManager normalListRadioLayoutManager;
    private RecyclerView.LayoutManager categoriesLayoutManager;
    /**
     * The current loading dialog. Each new loading step overwrites it, and closeDialog,
     * dismissBottomDialog and onPause close whatever it holds at that moment; errorDialog is a
     * separate field, so those calls leave an error dialog open.
     */
    BottomDialog bottomDialog;
    BottomDialog errorDialog;
    /**
     * Created in onActivityCreated; each loader creates it again if it is still null before making
     * a request.
     */
    RequestRetrofit mRequestRetrofit;
    /**
     * Parsed nearby stations. getNearestRadios and getNearestRadiosGrid append to it, and nothing
     * in this class clears it.
     */
    ArrayList<NearestRadio> nearestRadios = new ArrayList<>();
    ImageView searchButton;
    ImageView takePhotoButton;
    ImageView geolocateButton;
    private ImageView nowOnAirButton;
    /**
     * Last scroll state reported to the main list's listener. Paging starts only while this is not
     * idle, so a layout pass that happens to show the last item without a user scroll does not
     * load a page.
     */
    int scrollState = RecyclerView.SCROLL_STATE_IDLE;
    static enum RadioListType {GRID, LIST}

    boolean coverVisible = false;
    ArrayList<Radio> radioCover = new ArrayList<>();

    /**
     * Index of the last page that was loaded and shown. The scroll listener asks for pageNumber +
     * 1, and setAdapterNormalRadio resets it to 0.
     */
    int pageNumber = 0;
    /**
     * Gate for infinite scroll. It is cleared when a page request starts, then set from the
     * server's canLoadMore flag on success, or set back to true on failure so that a later scroll
     * can retry.
     */
    private boolean canLoadMore = true;
    /**
     * Remote config flag read in onActivityCreated; when it is false the category menu is hidden.
     */
    private boolean hasCategories = true;

    /**
     * Runs after onCreateView, so view is already inflated here and initViews can look up the
     * child views.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getContext();
        if(context instanceof VoteManagerListener)
            callbackOnCLick = (VoteManagerListener) context;

        mActivity = getActivity();

        // Read before initViews, because initRadiosView uses this flag to hide the category menu.
        hasCategories = FirebaseManager.getInstance(context)
                .getConfigParametersBoolean(FirebaseManager.REMOTE_CONFIG_KEYS.hasCategories);

        AnalyticsTrakerInstance();

        mRequestRetrofit = ApiUtils.getRetrofitClient();
        Log.d("ONCREATE", "PAGE RADIO");

        // Registers this page with MainActivity for bundle and language selection, which arrive
        // through the SelectionCallbacks methods below.
        MainActivity.getInstance("PageRadio").registerForBundleLanguageSelection(this);

        Log.d("ONCREATE", "PAGE RADIO END");

        // initViews has to run before the adapters below are set, because it assigns the
        // RecyclerViews those adapters are attached to.
        if (view != null) {
            Log.d("testView", "view != null");
            initViews();
        }

        // Order in the special strip: poll radios first, then sponsored radios, then favorites.
        // Only the sponsored-plus-favorites list is stored in API and DataManager as the special
        // radios. Example: 2 poll radios, 1 sponsored and 3 favorites give a strip of 6 and a
        // stored special array of 4.
        ArrayList<Radio> listTotSpcialRadio = new ArrayList<>();
        listTotSpcialRadio.addAll(DataManager.getInstance().getRadiosSondaggio());

        ArrayList<Radio> radioFavorite = new ArrayList<>(DataManager.getInstance().getSponsoredRadios());
        radioFavorite.addAll(API.getRadiosFavorite());
        API.setSpecialRadiosArray(radioFavorite);
        DataManager.getInstance().setSpecialRadios(radioFavorite);

        listTotSpcialRadio.addAll(radioFavorite);
        setAdapterSpecialRadio(listTotSpcialRadio);

        // With no current category nothing loads here; otherwise the main list is reloaded for
        // that category, starting again at page 0.
        if (DataManager.getInstance().getCurrentCategory() != null)
            setAdapterNormalRadio(DataManager.getInstance().getCurrentCategory());

        Log.d("ONCREATE", "PAGE RADIO END END");

        API.setRadioFragment(this);
    }

    /**
     * Kept across onCreateView calls so the layout is inflated only once; later calls return this
     * same view and scroll the list back to the top.
     */
    View view;
    Context context;
    Activity mActivity;

    /**
     * The dark theme flag is read only on the first inflation. Because the view is cached, a later
     * theme change does not inflate it again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (view == null) {

            if (DataManager.getInstance().isDarkThemeActive())
                view = inflater.inflate(R.layout.page_3_dark, container, false);
            else
                view = inflater.inflate(R.layout.page_3, container, false);

            Log.d("testView", "inflate");
        } else {
            Log.d("testView", "NON inflate");
            // normalRadioScrollView was assigned by initViews when the view was first created, so
            // a reused view can scroll straight away.
            scrollToTop();
        }

        return view;
    }

    /**
     * Starts cover updates and registers with MainActivity while the page is visible; onStop
     * undoes each of these steps, so the two methods must stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();

        API.startCoverService(context);
        API.setRadioFragmentActive(true);
        MainActivity.getInstance("PageRadio").registerForCoverUpdates(this);
        MainActivity.getInstance("PageRadio").registerForSleepTimerUpdates(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        API.stopCoverService(context);
        API.setRadioFragmentActive(false);

        // MainActivity's instance may already be gone when the page stops, so it is checked before
        // unregistering.
        if (MainActivity.getInstance("PageRadio") != null) {
            MainActivity.getInstance("PageRadio").unregisterForCoverUpdates(this);
            MainActivity.getInstance("PageRadio").unregisterForSleepTimerUpdates(this);
        } else {
            Log.e("PageRadio", "MAIN ACTIVITY NULL");
        }
    }

    /**
     * True while nearby stations are shown as a list. setListLayout sets it once a location is
     * known and disableGeolocateMode clears it; it also picks the analytics screen name.
     */
    boolean geolocateModeActive = false;

    /**
     * Toggles between the nearby stations and the normal grid, depending on the current mode.
     */
    private void geolocateMode() {
        if (geolocateModeActive) {   //Disattivazione ricerca stazioni per geolocalizzazione
            disableGeolocateMode();
        } else {                     //Attivazione ricerca stazioni per geolocalizzazione
            activateGeolocateMode();
        }
    }

    /**
     * Needs both the coarse and the fine location permission. Without them it closes the loading
     * dialog one second later, asks MainActivity to request the permissions, and loads nothing.
     */
    private void activateGeolocateMode() {
        if (MainActivity.getInstance("PageRadio").checkPermissionIsActive(Manifest.permission.ACCESS_COARSE_LOCATION)
                && MainActivity.getInstance("PageRadio").checkPermissionIsActive(Manifest.permission.ACCESS_FINE_LOCATION))
            setGridLayoutNearRadio();
        else {
            closeDialog(1);
            MainActivity.getInstance("PageRadio").requestLocationPermission();
        }
    }

    /**
     * Restores the geolocate icon with 6 dp padding, switches back to the grid, and redraws from
     * radioApp, so radioApp must already hold a loaded app.
     */
    private void disableGeolocateMode() {
        geolocateModeActive = false;
        Glide.with(context).load(R.drawable.geolocate).into(geolocateButton);
        int paddingPx = (int) dpToPx(6, context);
        geolocateButton.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        setGridLayout();
        drawCells();
    }

    /**
     * Wires up the banner, the top buttons and then the radio lists. The banner is padded by the
     * status bar height, and setDimensionViewShow later subtracts that same padding.
     */
    private void initViews() {
        banner = view.findViewById(R.id.banner);
        statusBarHeight = CoolFunctions.getStatusBarHeight(context);
        banner.setPaddingTop(statusBarHeight);

        // The banner text and link arrive asynchronously; the click listener opens the link in an
        // in-app web view built on MainActivity's instance.
        API.bannerText(new CallbackApi() {
            @Override
            public void onBanner(final String text, final String link) {
                super.onBanner(text, link);
                banner.setText(text);
                banner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new FinestWebView.Builder(MainActivity.getInstance("PageRadio")).show(link);
                    }
                });
            }
        });

        searchButton = view.findViewById(R.id.search_button);
        searchButton.setContentDescription("ricerca radio");

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startFragmentSearch();
            }
        });

        geolocateButton = view.findViewById(R.id.geolocate_button);
        int paddingPx = (int) dpToPx(6, context);
        geolocateButton.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

        geolocateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        nowOnAirButton = view.findViewById(R.id.now_onair_button);
        nowOnAirButton.setVisibility(View.VISIBLE);
        // Switches MainActivity to page index 5, but only when the host activity is a
        // MainActivity.
        nowOnAirButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getActivity() instanceof MainActivity)
                    ((MainActivity)getActivity()).changePage(5);
            }
        });

        initRadiosView();
    }

    /**
     * Multiplies by the display density. For example, 6 dp at a density of 2.0 gives 12.0 px, and
     * callers truncate the result to int for padding.
     */
    public float dpToPx(float dp, Context context) {
        float density = context.getResources()
                .getDisplayMetrics()
                .density;
        return dp * density;
    }

    /**
     * Null until a layout is set; the LIST checks in initRadiosView and drawCells treat null the
     * same as GRID.
     */
    RadioListType radioListState;

    /**
     * Sets up the special strip and the category menu as horizontal lists and scrolls the menu to
     * the active category. It then attaches the paging scroll listener to the main list and gives
     * the list a grid layout unless it is in list mode.
     */
    private void initRadiosView() {
        specialRadioScrollView = this.view.findViewById(R.id.special_radio_view);
        specialRadioScrollView.setHasFixedSize(false);
        specialRadioLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        specialRadioScrollView.setLayoutManager(specialRadioLayoutManager);

        categoriesMenu = this.view.findViewById(R.id.categories_menu);

        if (!hasCategories)
            categoriesMenu.setVisibility(View.GONE);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        categoriesMenu.setHasFixedSize(true);

        smoothScroller = new LinearSmoothScroller(context) {
            @Override
            protected int getHorizontalSnapPreference() {
                return SNAP_TO_START;
            }
        };

        categoriesLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        categoriesMenu.setLayoutManager(categoriesLayoutManager);

        categoriesAdapter = new CategoriesMenuAdapter(DataManager.getInstance().getCategories(), this);
        categoriesMenu.setAdapter(categoriesAdapter);

        // Snaps the active category to the left edge of the menu.
        smoothScroller.setTargetPosition(((CategoriesMenuAdapter) categoriesAdapter).positionOfActiveElement());
        categoriesMenu.getLayoutManager().startSmoothScroll(smoothScroller);

        categoriesMenu.getAdapter().notifyDataSetChanged();

        normalRadioScrollView = this.view.findViewById(R.id.normal_radio_view);
        normalRadioScrollView.setHasFixedSize(false);

        // Infinite scroll: the next page is requested when the last cell is completely visible
        // during a user scroll, canLoadMore is set, and the list uses a grid.
        normalRadioScrollView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Log.d("testScroll", "" + newState);
                scrollState = newState;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (recyclerView.getAdapter() != null) {
                    if (canLoadMore && scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                            GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
                            int totalItemCount = recyclerView.getAdapter().getItemCount();
                            int lastVisible = manager.findLastCompletelyVisibleItemPosition();

                            // Example: with 24 items, the end counts as reached once position 23
                            // is completely visible. A partly visible last row does not trigger
                            // loading.
                            boolean endHasBeenReached = lastVisible == totalItemCount - 1;
                            if (endHasBeenReached) {
                                Log.d("testScroll", "Scrolled");
                                canLoadMore = false;    // no other page until this one has answered

                                bottomDialog = new BottomDialog.Builder(context)
                                        .setTitle(R.string.loading_radio)
                                        .setContent(R.string.load_data_for_category)
                                        .setCancelable(false)
                                        .show();

                                // A null category or the id "TT" pages through the whole bundle,
                                // and any other id pages that category; both pass addResult true,
                                // so the new page is appended.
                                if (DataManager.getInstance().getCurrentCategory() == null
                                        || DataManager.getInstance().getCurrentCategory().getId().equals("TT"))
                                    loadPagedRadioBundle(pageNumber + 1, true);
                                else
                                    loadPagedRadioCategoriesBundle(pageNumber + 1, true);
                            }
                        } else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

                        }
                    }
                }
            }
        });

        // A list already in list mode keeps its layout; in every other case the grid is applied.
        if (radioListState != RadioListType.LIST)
            setGridLayout();
    }

    private void setGridLayout() {
        // 12 is the smallest span count that both 3 and 4 divide, so rows of four cells and rows
        // of three cells both fill exactly; any other view type takes a single span.
        int spanCount = 12;

        normalRadioLayoutManager = new GridLayoutManager(context, spanCount);

        // view type 1 fills a quarter of the row, view type 2 a third
        normalRadioLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Reads normalRadioAdapter when the grid lays out, so an adapter must be assigned
                // before the grid measures its items.
                switch (normalRadioAdapter.getItemViewType(position)) {
                    case 1:
                        return 3;
                    case 2:
                        return 4;
                    default:
                        return 1;
                }
            }
        });

        normalRadioScrollView.setLayoutManager(normalRadioLayoutManager);

        radioListState = RadioListType.GRID;
    }

    /**
     * Shows nearby stations as a list. It needs GPS to be on and a known location; otherwise it
     * asks MainActivity to start locating or to handle GPS, and nothing is shown. On success the
     * geolocate icon switches to a grid icon with 3 dp padding.
     */
    private void setListLayout() {
        if (MainActivity.getInstance("PageRadio").checkGPS(context)) {
            if (mRequestRetrofit == null)
                mRequestRetrofit = ApiUtils.getRetrofitClient();

            if (MainApplication.getInstance().getLocation() != null) {
                geolocateModeActive = true;
                Glide.with(context).load(R.drawable.ic_grid_icon).into(geolocateButton);
                int paddingPx = (int) dpToPx(3, context);
                geolocateButton.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
                getNearestRadios(mRequestRetrofit, MainApplication.getInstance().getLocation().getLatitude(), MainApplication.getInstance().getLocation().getLongitude());
            } else {
                MainActivity.getInstance("PageRadio").startGettingLocation(context);
            }
        } else {
            MainActivity.getInstance("PageRadio").controlGPS(context);
        }
    }

    /**
     * Uses the same GPS and location checks as setListLayout, but fetches the nearby stations into
     * the normal grid adapter instead of a list.
     */
    private void setGridLayoutNearRadio() {
        if (MainActivity.getInstance("PageRadio").checkGPS(context)) {
            if (mRequestRetrofit == null)
                mRequestRetrofit = ApiUtils.getRetrofitClient();

            if (MainApplication.getInstance().getLocation() != null) {
                bottomDialog = new BottomDialog.Builder(context)
                        .setTitle("test")
                        .setContent("test")
                        .setCancelable(true)
                        .show();
                getNearestRadiosGrid(mRequestRetrofit, MainApplication.getInstance().getLocation().getLatitude(), MainApplication.getInstance().getLocation().getLongitude());
            } else {
                MainActivity.getInstance("PageRadio").startGettingLocation(context);
            }
        } else {
            MainActivity.getInstance("PageRadio").controlGPS(context);
        }
    }

    /**
     * Asks each adapter to check which of its radios have new covers, then notifies only the
     * positions whose radio appears in radiosCover. The main list is refreshed only when it holds
     * a NormalRadioAdapter, while the special strip is cast to SpecialRadioAdapter without a
     * check.
     */
    private void updateCover(final ArrayList<Radio> radiosCover) {
        if (normalRadioScrollView.getAdapter() instanceof NormalRadioAdapter) {
            NormalRadioAdapter adapter = (NormalRadioAdapter) normalRadioScrollView.getAdapter();
            adapter.checkCoverRadio(radiosCover, new CallbackApi() {
                @Override
                public void onSuccess() {
                    super.onSuccess();
                    // The index tracks adapter positions, so it must advance for every item,
                    // matched or not, to keep notifyItemChanged pointed at the right cell.
                    // Example: matches at items 0 and 3 notify positions 0 and 3 only.
                    int i = 0;
                    for (Radio radio : ((NormalRadioAdapter) normalRadioScrollView.getAdapter()).getAdapterItems()) {
                        if (CoolFunctions.containsValue(radiosCover, radio)) {
                            normalRadioScrollView.getAdapter().notifyItemChanged(i);
                        }
                        i++;
                    }
                }
            });
        }

        SpecialRadioAdapter adapterSpecial = (SpecialRadioAdapter) specialRadioScrollView.getAdapter();
        adapterSpecial.checkCoverRadio(radiosCover, new CallbackApi() {
            @Override
            public void onSuccess() {
                super.onSuccess();
                int i = 0;
                for (Radio radio : ((SpecialRadioAdapter) specialRadioScrollView.getAdapter()).getAdapterItems()) {
                    if (CoolFunctions.containsValue(radiosCover, radio)) {
                        specialRadioScrollView.getAdapter().notifyItemChanged(i);
                    }
                    i++;
                }
            }
        });

        PlayerActivity2.isOpen();
    }

    /**
     * The view's layout params must be MarginLayoutParams, or the cast throws.
     */
    private void setMarginView(View view, int left, int top, int right, int bottom) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(left, top, right, bottom);
        view.setLayoutParams(params);
    }

    /**
     * Animates the height to the banner's height minus the status bar padding added in initViews.
     * Example: a 200 px banner with 60 px of padding gives a target of 140 px.
     */
    private void setDimensionViewShow(View view) {
        animationView(view, view.getLayoutParams().height, banner.getHeight() - statusBarHeight);
    }

    private void setDimensionViewHide(View view) {
        // Screen height times 0.0 is 0, so the view animates down to zero height.
        animationView(view, view.getLayoutParams().height, (int) (CoolFunctions.getDimensionOfScreenH(mActivity) * 0.0));
    }

    int statusBarHeight;

    BannerItem banner;

    /**
     * Writes each animated value into the layout params and sets them again so that a layout pass
     * picks up the new height; the whole change takes 300 ms.
     */
    public void animationView(final View view, int start, int end) {
        final ValueAnimator valueAnimator = ValueAnimator.ofInt(start, end);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Integer value = (Integer) valueAnimator.getAnimatedValue();
                view.getLayoutParams().height = value.intValue();
                view.setLayoutParams(view.getLayoutParams());
            }
        });

        valueAnimator.setDuration(300);
        valueAnimator.start();
    }

    /**
     * Shows a loading dialog, draws straight away from the cached app if one exists, and for
     * category "TT" requests page 0 of the bundle. The current category must not be null, because
     * its id is read directly.
     */
    private void loadRadioCells() {
        final BottomDialog dialog = new BottomDialog.Builder(context)
                .setTitle(R.string.loading)
                .setContent(R.string.load_data_content)
                .setCancelable(false)
                .show();

        if ((radioApp = API.getCachedApp()) != null) {
            setAdapterNormalRadio(DataManager.getInstance().getCurrentCategory());
            dialog.dismiss();
        }

        API.getCachedApp();

        if (DataManager.getInstance().getCurrentCategory().getId().equals("TT")) {
            pageNumber = 0;
            API.getRadioInPageBundle(mRequestRetrofit, DataManager.getInstance().getCurrentBundle().getToken(), pageNumber, new CallbackApi() {
                @Override
                public void onApp(App radioApp) {
                    // The cells are redrawn only when the returned data differs from the cached
                    // data, and the cache is updated after drawing, so an unchanged response
                    // leaves the adapters as they are.
                    if (API.getCachedAppData() == null || !API.getCachedAppData().equals(radioApp.getData())) {
                        PageRadio.this.radioApp = radioApp;
                        drawCells();
                        API.setCachedAppData(radioApp.getData());
                    }
                    dialog.dismiss();
                }

                @Override
                public void onError(Result result) {
                    try {
                        if (dialog != null)
                            dialog.dismiss();

                        // Shows the error only while the fragment has a context and an activity,
                        // since the callback can arrive after the page has gone.
                        if (context != null && getActivity() != null)
                            new BottomDialog.Builder(context)
                                    .setTitle("Error")
                                    .setContent("Downloading app data was unsuccessful")
                                    .show();
                    } catch (Exception e) {
                        Log.e("error", "error");
                    }
                }
            });
        }
    }

    App radioApp;

    private void loadRadioCells(String radioName) {

    }

    /**
     * Adds the radio unless one with the same id is already in the list, at index 0 when atStart
     * is true and at the end otherwise. Example: [A, B] with a new C at the start gives [C, A, B];
     * adding A again leaves the list unchanged.
     */
    private void addRadioToSpecialArray(boolean atStart, Radio radio, ArrayList<Radio> specialRadios) {
        boolean radioIsPresent = false;
        for (Radio specialRadio : specialRadios)
            if (specialRadio.getId().equals(radio.getId())) {
                radioIsPresent = true;
                break;
            }
        if (radioIsPresent == false)
            if (atStart)
                specialRadios.add(0, radio);
            else
                specialRadios.add(radio);
    }


    /**
     * Every radio in radioApp goes into the main list, and sponsored radios are also placed at the
     * front of the favorites list for the strip. Example: radios [X, S1, Y, S2] with S1 and S2
     * sponsored give a strip starting [S2, S1], because each one is inserted at index 0.
     */
    private void drawCells() {
        List<Radio> radios = radioApp.getRadios();
        Log.d("RADIO_NORMAL", " Radio length: " + radios.size());

        ArrayList<Radio> radiosSpecial = API.getRadiosFavorite();

        ArrayList<Radio> radiosNormal = new ArrayList<>();

        for (Radio radio : radios) {

            radiosNormal.add(radio);
            Log.d("RADIO_NORMAL", " Radio: " + radio.getName());

            if (API.isSpecial(radio) == RadioInAppState.SPONSORED)
                addRadioToSpecialArray(true, radio, radiosSpecial);
        }

        specialRadioAdapter = new SpecialRadioAdapter(this, radiosSpecial);
        specialRadioScrollView.setAdapter(specialRadioAdapter);

        // In list mode the main list keeps its nearby adapter; only the strip and the stored
        // arrays change.
        if (radioListState != RadioListType.LIST) {
            normalRadioAdapter = new NormalRadioAdapter(this, radiosNormal);
            normalRadioScrollView.setAdapter(normalRadioAdapter);
        }

        API.setSpecialRadiosArray(radiosSpecial);
        Log.d("RADIO_NORMAL", " Radio length 2: " + radios.size());
        API.setNormalRadiosArray(radiosNormal);
        setCurrentArrayRadio(radiosNormal);

        // Closes the loading dialog one second later.
        closeDialog(1);
    }

    /**
     * Splits the radios by API.isSpecial. Sponsored radios go to the front of the strip, favorites
     * to its end, and only NORMAL radios go into the main list, using an adapter that matches the
     * current layout. Example: [F1, S1, N1, F2] gives a strip of [S1, F1, F2] and a main list of
     * [N1]; radios in any other state appear in neither list.
     */
    private void drawCellsGeolocate(ArrayList<Radio> radios) {
        ArrayList<Radio> radiosSpecial = new ArrayList<>();

        for (int i = 0; i < radios.size(); i++) {
            RadioInAppState isSpecialOrAd;

            if ((isSpecialOrAd = API.isSpecial(radios.get(i))) == RadioInAppState.FAVORITE || isSpecialOrAd == RadioInAppState.SPONSORED) {
                Radio radio = radios.get(i);
                switch (isSpecialOrAd) {
                    case FAVORITE:
                        addRadioToSpecialArray(false, radio, radiosSpecial);
                        break;
                    case SPONSORED:
                        addRadioToSpecialArray(true, radio, radiosSpecial);
                        break;
                }
            }
        }

        specialRadioAdapter = new SpecialRadioAdapter(this, radiosSpecial);
        specialRadioScrollView.setAdapter(specialRadioAdapter);

        ArrayList<Radio> radiosNormal = new ArrayList<>();

        for (Radio radio : radios)
            if (API.isSpecial(radio) == RadioInAppState.NORMAL)
                radiosNormal.add(radio);

        switch (radioListState) {
            case GRID:
                normalRadioAdapter = new NormalRadioAdapter(this, radiosNormal);
                break;
            case LIST:
                normalRadioAdapter = new NormalListRadioAdapter(this, radiosNormal);
                break;
        }
        normalRadioScrollView.setAdapter(normalRadioAdapter);
        API.setNormalRadiosArray(radiosNormal);
    }

    /**
     * Column in a four-column layout; for example, a messageSize of 10 gives 10 % 4 = 2.
     */
    private int getIndexColRadioGrid(int messageSize) {
        return messageSize % 4;
    }

    /**
     * Integer division of the rows past lastRow; for example, (10 - 2) / 4 gives 2.
     */
    private int getIndexRowRadioGrid(int messageSize, int lastRow, int columns) {
        return (messageSize - lastRow) / columns;
    }

    /**
     * Fade-in slide whose duration grows by 50 ms per position, so cell 0 takes 500 ms and cell 4
     * takes 700 ms, which staggers the entry. Nothing runs when the item is null or the fragment
     * has no context.
     */
    private void animate(View item, int pos) {
        if (item != null && getContext() != null) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_slide);
            animation.setDuration(500 + pos * 50);
            animation.setStartOffset(0);
            item.startAnimation(animation);
        }
    }

    /**
     * Requests stations near the given coordinates, turns each NearestRadio into a Radio, and
     * shows them in the grid. A parse error, an unsuccessful response or a network failure closes
     * the loading dialog and shows the error dialog instead.
     */
    public void getNearestRadiosGrid(RequestRetrofit requestRetrofit, double latt, double lon) {
        Log.d("locationTest", latt + " lat e lon " + lon);
        requestRetrofit.getListRadioNear(latt, lon).enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Gson gson = new Gson();
                    try {
                        // The results map is serialised again with Gson so that org.json can read
                        // its radios array; a missing key throws JSONException and leads to the
                        // error branch.
                        JSONObject jsonObject = new JSONObject(gson.toJson(response.body().get("results")));
                        JSONArray array = jsonObject.getJSONArray("radios");
                        Log.d("locationTest", "si");
                        ArrayList<Radio> radios = new ArrayList<>();

                        for (int i = 0; i < array.length(); i++) {
                            NearestRadio nearestRadio;
                            // Each parsed station is also appended to the shared nearestRadios
                            // field.
                            nearestRadios.add(nearestRadio = gson.fromJson(array.getJSONObject(i).toString(), NearestRadio.class));
                            Radio radio = new Radio();
                            radio.setName(nearestRadio.getRadio_name());
                            radio.setId(nearestRadio.getRadio_id());
                            radio.setImageUrl(nearestRadio.getImage_url());
                            radio.setFrequencies(nearestRadio.getFrequency());
                            // A nearby station has a single stream URL, so it is wrapped in a
                            // one-element stream list to fit the Radio model.
                            List<Stream> streams = new ArrayList<>();
                            Stream stream = new Stream();
                            stream.setUrl(nearestRadio.getStream());
                            streams.add(stream);
                            radio.setStreams(streams);
                            radios.add(radio);
                        }

                        setNearestRadiosGrid(radios);
                        dismissBottomDialog();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("locationTest", "no");
                        dismissBottomDialog();
                        setErrorBottomDialog();
                    }
                } else {
                    Log.d("locationTest", "no");
                    dismissBottomDialog();
                    setErrorBottomDialog();
                }
            }

            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                Log.d("locationTest", "noc");
                dismissBottomDialog();
                setErrorBottomDialog();
            }
        });
    }

    /**
     * List-mode variant. Parsed stations are appended to nearestRadios, and the list is shown with
     * whatever the field holds even after a parse error or an unsuccessful response; only a
     * network failure also shows the error dialog.
     */
    public void getNearestRadios(RequestRetrofit requestRetrofit, double latt, double lon) {
        Log.d("locationTest", latt + " lat e lon " + lon);
        requestRetrofit.getRadioNear(latt, lon).enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Gson gson = new Gson();
                    try {
                        JSONObject jsonObject = new JSONObject(gson.toJson(response.body().get("results")));
                        JSONArray array = jsonObject.getJSONArray("radios");
                        Log.d("locationTest", "si");
                        for (int i = 0; i < array.length(); i++) {
                            nearestRadios.add(gson.fromJson(array.getJSONObject(i).toString(), NearestRadio.class));
                        }

                        setNearestRadios(nearestRadios);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("locationTest", "no");
                        setNearestRadios(nearestRadios);
                    }
                } else {
                    Log.d("locationTest", "no");
                    setNearestRadios(nearestRadios);
                }
            }

            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                Log.d("locationTest", "noc");
                setNearestRadios(nearestRadios);
                setErrorBottomDialog();
            }
        });
    }

    /**
     * Keeps the current layout manager and only swaps in a grid adapter, also making these radios
     * DataManager's current array.
     */
    private void setNearestRadiosGrid(ArrayList<Radio> nearestRadios) {
        normalRadioAdapter = new NormalRadioAdapter(this, nearestRadios);
        normalRadioScrollView.setAdapter(normalRadioAdapter);
        setCurrentArrayRadio(nearestRadios);
    }

    /**
     * Switches the main list to a vertical LinearLayoutManager and the LIST state before attaching
     * the nearby adapter, so a later drawCells leaves this adapter in place.
     */
    private void setNearestRadios(ArrayList<NearestRadio> nearestRadios) {
        if (nearestRadios != null) {
            normalListRadioLayoutManager = new LinearLayoutManager(context);
            normalRadioScrollView.setLayoutManager(normalListRadioLayoutManager);
            radioListState = RadioListType.LIST;
            nearRadioAdapter = new ListNearRadioAdapter(this, nearestRadios, context);
            normalRadioScrollView.setAdapter(nearRadioAdapter);
        }
    }

    /**
     * Loads page pageNumber of the current category (0 right after setAdapterNormalRadio) and
     * replaces the main list with it. canLoadMore is taken from the response so that scrolling can
     * page further.
     */
    private void getRadiosPerCategoryBundle() {
        if (mRequestRetrofit == null)
            mRequestRetrofit = ApiUtils.getRetrofitClient();

        mRequestRetrofit.getRadioForCategoryBundlePaged(
                DataManager.getInstance().getCurrentBundle().getToken(),
                DataManager.getInstance().getCurrentCategory().getId(),
                pageNumber).enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Gson gson = new Gson();
                    try {
                        JSONObject jsonObject = new JSONObject(gson.toJson(response.body().get("results")));
                        JSONArray array = jsonObject.getJSONArray("radios");
                        ArrayList<Radio> radios = new ArrayList<>();

                        for (int i = 0; i < array.length(); i++) {
                            radios.add(gson.fromJson(array.getJSONObject(i).toString(), Radio.class));
                        }

                        // If results has no canLoadMore, a JSONException is thrown; the list is
                        // not replaced and the error dialog is shown.
                        canLoadMore = (new JSONObject(gson.toJson(response.body().get("results")))).getBoolean("canLoadMore");

                        DataManager.getInstance().setRadios(radios);
                        setNormalAdapter(radios, false);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        dismissBottomDialog();
                        setErrorBottomDialog();
                    }
                } else {
                    dismissBottomDialog();
                    setErrorBottomDialog();
                }
            }

            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                closeDialog(2);
                setErrorBottomDialog();
            }
        });
    }

    /**
     * Requests the active polls. A successful response is only logged, while an unsuccessful
     * response or a network failure closes the loading dialog and shows the error dialog.
     */
    private void getActivePolls() {
        if (mRequestRetrofit == null)
            mRequestRetrofit = ApiUtils.getRetrofitClient();
        mRequestRetrofit.getActivePolls("https://polls.example/poll_api/api.php").enqueue(new Callback<ArrayList<HashMap<String, Object>>>() {
            @Override
            public void onResponse(Call<ArrayList<HashMap<String, Object>>> call, Response<ArrayList<HashMap<String, Object>>> response) {
                if (response != null && response.isSuccessful()) {

                    Log.d("PAGE_FRAGMENT", "Test");

                } else {
                    dismissBottomDialog();
                    setErrorBottomDialog();
                }
            }

            @Override
            public void onFailure(Call<ArrayList<HashMap<String, Object>>> call, Throwable t) {
                closeDialog(2);
                setErrorBottomDialog();
            }
        });
    }

    /**
     * Shows DataManager's recent radios without a network request, replacing the list and closing
     * the loading dialog through setNormalAdapter.
     */
    private void loadRecentRadios() {
        setNormalAdapter(DataManager.getInstance().getRecentRadios(), false);
    }

    /**
     * Reads the radios under results.app and shows them as a single page. canLoadMore is cleared
     * so that scrolling does not request more, and the app section becomes TV.
     */
    private void loadRadioTV() {
        if (mRequestRetrofit == null)
            mRequestRetrofit = ApiUtils.getRetrofitClient();

        mRequestRetrofit.getTVBundle(
                DataManager.getInstance().getCurrentBundle().getToken()).enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Gson gson = new Gson();
                    try {
                        JSONObject jsonObject = new JSONObject(gson.toJson(response.body().get("results")));
                        JSONArray array = jsonObject.getJSONObject("app").getJSONArray("radios");
                        ArrayList<Radio> radios = new ArrayList<>();

                        for (int i = 0; i < array.length(); i++)
                            radios.add(gson.fromJson(array.getJSONObject(i).toString(), Radio.class));

                        canLoadMore = false;

                        DataManager.getInstance().setRadios(radios);
                        setNormalAdapter(radios, false);
                        // The section is set only after the list is shown, so a failed load leaves
                        // the RADIO section that setAdapterNormalRadio set.
                        DataManager.getInstance().setCurrentAppSection(AppSection.TV);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        dismissBottomDialog();
                        setErrorBottomDialog();
                    }
                } else {
                    dismissBottomDialog();
                    setErrorBottomDialog();
                }
            }

            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                dismissBottomDialog();
                setErrorBottomDialog();
            }
        });
    }

    /**
     * Loads page pageN of the whole bundle through API. onApp stores the app and its canLoadMore
     * flag, then onRadios shows the radios, appending them when addResult is true; on error
     * canLoadMore is restored so that a later scroll retries.
     */
    private void loadPagedRadioBundle(final int pageN, final boolean addResult) {
        if (mRequestRetrofit == null)
            mRequestRetrofit = ApiUtils.getRetrofitClient();

        Log.d("ONCREATE", "PAGE RADIO loadPagedRadioBundle");

        API.getRadioInPageBundle(mRequestRetrofit, DataManager.getInstance().getCurrentBundle().getToken(), pageN, new CallbackApi() {
            @Override
            public void onApp(App radioApp) {
                super.onApp(radioApp);
                // radioApp always holds the app object of the most recently loaded page, not only
                // the first one.
                PageRadio.this.radioApp = radioApp;
                if (pageN == 0)
                    API.setCachedAppData(radioApp.getData()); // the radios that system and voice search match
                canLoadMore = PageRadio.this.radioApp.isCanLoadMore();
                DataManager.getInstance().setIsCanLoadMore(canLoadMore);
            }

            @Override
            public void onRadios(ArrayList<Radio> radios) {
                // pageNumber advances only once the radios arrive, so after a failed request the
                // scroll listener asks for the same page again.
                pageNumber = pageN;
                DataManager.getInstance().setCurrentPageNumber(pageNumber);
                DataManager.getInstance().setRadios(radios);
                // Passes a fresh copy rather than the list that was just stored in DataManager.
                setNormalAdapter(new ArrayList<Radio>(radios), addResult);

            }

            @Override
            public void onError(Result result) {
                super.onError(result);
                canLoadMore = true;
                dismissBottomDialog();
                setErrorBottomDialog();
            }
        });
    }

    /**
     * Category counterpart of loadPagedRadioBundle, made as a direct Retrofit call. pageNumber and
     * canLoadMore are taken from a successful response, and every failure path sets canLoadMore
     * back to true.
     */
    private void loadPagedRadioCategoriesBundle(final int pageN, final boolean addResult) {
        if (mRequestRetrofit == null)
            mRequestRetrofit = ApiUtils.getRetrofitClient();

        mRequestRetrofit.getRadioForCategoryBundlePaged(
                DataManager.getInstance().getCurrentBundle().getToken(),
                DataManager.getInstance().getCurrentCategory().getId(),
                pageN).enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Gson gson = new Gson();
                    try {
                        JSONObject jsonObject = new JSONObject(gson.toJson(response.body().get("results")));
                        JSONArray array = jsonObject.getJSONArray("radios");
                        ArrayList<Radio> radios = new ArrayList<>();

                        for (int i = 0; i < array.length(); i++) {
                            radios.add(gson.fromJson(array.getJSONObject(i).toString(), Radio.class));
                        }

                        canLoadMore = (new JSONObject(gson.toJson(response.body().get("results")))).getBoolean("canLoadMore");
                        pageNumber = pageN;

                        DataManager.getInstance().setRadios(radios);
                        setNormalAdapter(radios, addResult);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        canLoadMore = true;
                        dismissBottomDialog();
                        setErrorBottomDialog();
                    }
                } else {
                    canLoadMore = true;
                    dismissBottomDialog();
                    setErrorBottomDialog();
                }
            }

            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                canLoadMore = true;
                dismissBottomDialog();
                setErrorBottomDialog();
            }
        });
    }

    /**
     * Makes the same TV bundle request as loadRadioTV but attaches a grid adapter directly. It
     * leaves canLoadMore and DataManager's current array untouched, and closes the loading dialog
     * two seconds later whatever the outcome; an unsuccessful response shows no error dialog.
     */
    private void loadRadioWeb() {
        if (mRequestRetrofit == null)
            mRequestRetrofit = ApiUtils.getRetrofitClient();

        mRequestRetrofit.getTVBundle(
                DataManager.getInstance().getCurrentBundle().getToken()).enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Gson gson = new Gson();
                    try {
                        JSONObject jsonObject = new JSONObject(gson.toJson(response.body().get("results")));
                        JSONArray array = jsonObject.getJSONObject("app").getJSONArray("radios");
                        ArrayList<Radio> radios = new ArrayList<>();

                        for (int i = 0; i < array.length(); i++) {
                            radios.add(gson.fromJson(array.getJSONObject(i).toString(), Radio.class));
                        }

                        DataManager.getInstance().setRadios(radios);
                        normalRadioAdapter = new NormalRadioAdapter(PageRadio.this, radios);
                        normalRadioScrollView.setAdapter(normalRadioAdapter);
                        DataManager.getInstance().setCurrentAppSection(AppSection.TV);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        setErrorBottomDialog();
                    }
                }
                closeDialog(2);
            }

            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                closeDialog(2);
                setErrorBottomDialog();
            }
        });
    }

    private void searchFunction(String radioName) {
        loadRadioCells(radioName);
    }

    private void updateListLayout() {
    }

    private void updateGridLayout() {
    }

    /**
     * Smooth-scrolls the main list back to its first item; onCreateView calls it when a cached
     * view is reused.
     */
    public void scrollToTop() {
        normalRadioScrollView.smoothScrollToPosition(0);
    }

    private void getWeather() {

    }

    /**
     * Closes the loading dialog before the page pauses, so it is not left over another screen; an
     * error dialog stays open.
     */
    @Override
    public void onPause() {
        if (bottomDialog != null)
            bottomDialog.dismiss();
        super.onPause();
    }

    RadioCellItem clickedItem;

    /**
     * Replaces fragment_container with a new search fragment and adds the change to the back
     * stack, so Back returns to this page.
     */
    private void startFragmentSearch() {
        FragmentSearch frag = new FragmentSearch();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, frag);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onLocationChanged(Location location) {
        getWeather();
    }

    /**
     * Lets the strip adapter handle the changed radio, then rebinds the whole strip. Nothing
     * happens before the views are built.
     */
    @Override
    public void onFavoriteChanged(Radio radio, boolean isAdd) {
        if (specialRadioScrollView != null) {
            SpecialRadioAdapter adapter = (SpecialRadioAdapter) specialRadioScrollView.getAdapter();
            adapter.prefRadio(radio);
            specialRadioScrollView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SendAnalytics();
    }

    /**
     * Cover updates delivered by MainActivity while this page is registered, from onStart to
     * onStop.
     */
    @Override
    public void onCover(ArrayList<Radio> radios) {
        Log.d("eeff", "radios");
        updateCover(radios);
    }

    /**
     * Reports the click to the hosting activity through VoteManagerListener, only when the
     * activity implements it.
     */
    private void setClickEvent() {
        if(callbackOnCLick != null)
            callbackOnCLick.onClickEvent();
    }

    /**
     * Sets the current radio and marks SPECIAL as the current media array before MainActivity
     * starts playback. Playback and the play_pressed event happen only when the context is a
     * MainActivity, but the click is reported either way.
     */
    @Override
    public void specialRadioClicked(Radio radio) {
        DataManager.getInstance().setCurrentRadio(radio);
        DataManager.getInstance().updateCurrentArrayOfMedia(RadioInAppState.SPECIAL);
        if (getContext() != null && getContext() instanceof MainActivity) {
            ((MainActivity) getContext()).playRadio(radio);

            if (mTracker != null)
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("play_pressed").build());
        }

        setClickEvent();
    }

    /**
     * Same flow as specialRadioClicked, but with NORMAL as the current media array.
     */
    @Override
    public void normalRadioClicked(Radio radio) {
        DataManager.getInstance().setCurrentRadio(radio);
        DataManager.getInstance().updateCurrentArrayOfMedia(RadioInAppState.NORMAL);
        if (getContext() != null && getContext() instanceof MainActivity) {
            ((MainActivity) getContext()).playRadio(radio);

            if (mTracker != null)
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("play_pressed").build());
        }

        setClickEvent();
    }

    /**
     * Stops audio on all devices, stores the radio as the current TV radio, starts the video
     * player, and logs the play event with the radio's name.
     */
    @Override
    public void tvRadioClicked(Radio radio) {
        if (getContext() != null && getContext() instanceof MainActivity)
            ((MainActivity) getContext()).stopRadioAllDevices();

        DataManager.getInstance().setCurrentRadioTV(radio);
        MainActivity.getInstance("PageRadio").startVideoPlayer();
        FirebaseManager.getInstance(context).LogEvents(FirebaseManager.FIREBASE_KEY.VisualRadioPlay, radio.getName());
    }

    @Override
    public void searchedRadioClicked(Radio radio) {
        setClickEvent();
    }

    @Override
    public void sondaggioRadioClicked(Radio radio) {
        startSondaggioMode(radio);
    }

    /**
     * Opens SondaggioActivity with the radio's name and poll URL as extras.
     */
    private void startSondaggioMode(Radio radio) {
        Intent intent = new Intent(context, SondaggioActivity.class);
        intent.putExtra("EXTRA_NAME", radio.getName());
        intent.putExtra("EXTRA_URL", radio.getPollUrl());
        context.startActivity(intent);
    }

    @Override
    public void onTimeExpired() {
        super.onTimeExpired();
    }

    @Override
    public void onSelectGridMenu() {

    }

    @Override
    public void onSelectListMenu() {

    }

    @Override
    public void onSelectGeolocate() {

    }

    /**
     * Stores the category, snaps the tapped item to the start of the menu, rebinds all menu items,
     * and reloads the main list for that category.
     */
    @Override
    public void onItemClicked(CategoryObject category, int position) {
        DataManager.getInstance().setCurrentCategory(category, context);
        smoothScroller.setTargetPosition(position);
        categoriesMenu.getLayoutManager().startSmoothScroll(smoothScroller);
        categoriesMenu.getAdapter().notifyDataSetChanged();
        setAdapterNormalRadio(category);
    }

    /**
     * Central loader: resets paging, empties the main list, shows a loading dialog, then picks a
     * source by category id. Null loads page 0 of the bundle; "TT" shows the stored current radios
     * at once and then reloads page 0; "RE" shows recent radios and "RV" loads the TV list; "GL"
     * drops the dialog and enters geolocate mode; any other id loads that category's first page.
     */
    private void setAdapterNormalRadio(CategoryObject category) {
        pageNumber = 0;
        canLoadMore = true;
        normalRadioScrollView.setAdapter(null);
        DataManager.getInstance().setCurrentAppSection(AppSection.RADIO);
        // If the dialog fails to show, the failure is logged and loading continues.
        try {
            bottomDialog = new BottomDialog.Builder(context)
                    .setTitle(R.string.loading_radio)
                    .setContent(R.string.load_data_for_category)
                    .setCancelable(false)
                    .show();
        } catch (Exception e) {
            Log.e("Errore", "Bottom Dialog: " + e.getMessage());
        }

        if (category == null) {
            loadPagedRadioBundle(pageNumber, false);
        } else if (category.getId().equals("TT")) {
            setNormalAdapter(DataManager.getInstance().getCurrentArrayRadios(), false);
            loadPagedRadioBundle(pageNumber, false);
        } else if (category.getId().equals("RE")) {
            loadRecentRadios();
        } else if (category.getId().equals("RV")) {
            loadRadioTV();
        } else if (category.getId().equals("GL")) {
            dismissBottomDialog();
            activateGeolocateMode();
        } else {
            getRadiosPerCategoryBundle();
        }
    }

    /**
     * Reloads the main list for DataManager's current category; the index argument is not read.
     */
    @Override
    public void onBundleSelected(int index) {
        setAdapterNormalRadio(DataManager.getInstance().getCurrentCategory());
    }

    private void setAdapterSpecialRadio(ArrayList<Radio> radios) {
        specialRadioAdapter = new SpecialRadioAdapter(this, radios);
        specialRadioScrollView.setAdapter(specialRadioAdapter);
    }

    /**
     * Appends to the attached adapter when addResult is true and an adapter exists; otherwise
     * builds a new NormalRadioAdapter and stores the list as DataManager's current array. In both
     * cases the current media array becomes NORMAL and the loading dialog closes two seconds
     * later.
     */
    private void setNormalAdapter(ArrayList<Radio> radios,boolean addResult) {
        if (addResult == true && normalRadioScrollView.getAdapter() != null) {
            ((NormalRadioAdapter)normalRadioScrollView.getAdapter()).pushToAdapter(radios);
        } else {
            normalRadioAdapter = new NormalRadioAdapter(this, radios);
            normalRadioScrollView.setAdapter(normalRadioAdapter);
            setCurrentArrayRadio(radios);
        }

        DataManager.getInstance().updateCurrentArrayOfMedia(RadioInAppState.NORMAL);

        closeDialog(2);
    }

    /**
     * Removes from radios the first entry whose id matches each special radio, then appends what
     * is left. The break after each removal ends the inner loop, so it never steps on after
     * changing the list. Example: specials [A] and radios [A, B, A] leave [B, A].
     */
    private void setNormalAdapterAddResults(ArrayList<Radio> radios) {
        for (Radio special : API.getSpecialRadiosArray())
            for (Radio radio : radios)
                if (radio.getId().equals(special.getId())) {
                    radios.remove(radio);
                    break;
                }

        if (normalRadioAdapter == null)
            normalRadioAdapter = (NormalRadioAdapter) normalRadioScrollView.getAdapter();

        ((NormalRadioAdapter) normalRadioAdapter).addElements(radios);
        normalRadioScrollView.setAdapter(normalRadioAdapter);

        setCurrentArrayRadio(radios);

        closeDialog(2);
    }

    /**
     * Example: secondToWait 2 waits 2000 ms. If the dismiss fails, the error is logged.
     */
    private void closeDialog(int secondToWait) {
        final BottomDialog dialog = bottomDialog;    // the one shown now, though another may follow
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (dialog != null)
                        dialog.dismiss();
                } catch (Exception e) {
                    Log.e("PAGE_FRAGMENT", e.getMessage());
                }
            }
        }, secondToWait * 1000);
    }

    /**
     * Shows the error dialog with autoDismiss off and cancelable on.
     */
    private void setErrorBottomDialog() {
        bottomDialogManager(getString(R.string.error_title), getString(R.string.error_load_data), false, true);
    }

    /**
     * Stores the dialog in errorDialog and never in bottomDialog, so the loading dialog helpers do
     * not close it.
     */
    private void bottomDialogManager(String title, String content, boolean autoDismiss, boolean enableDismiss) {
        errorDialog = new BottomDialog.Builder(context)
                .autoDismiss(autoDismiss)
                .setCancelable(enableDismiss)
                .setTitle(title)
                .setContent(content)
                .show();
    }

    @Override
    public void onLanguageSelected(int languageIndex) {
    }

    /**
     * Closes the current loading dialog at once, unlike closeDialog, which waits; a failure is
     * logged.
     */
    private void dismissBottomDialog() {
        try {
            if (bottomDialog != null)
                bottomDialog.dismiss();
        } catch (Exception e) {
            Log.e("PAGE_FRAGMENT", e.getMessage());
        }
    }

    /**
     * Keeps DataManager's current array in step with what the main list shows after a full
     * replacement.
     */
    private void setCurrentArrayRadio(ArrayList<Radio> radios) {
        DataManager.getInstance().setCurrentArrayRadios(radios);
    }

    /**
     * Adds to DataManager's current array instead of replacing it.
     */
    private void addRadiosCurrentArrayRadios(ArrayList<Radio> radios) {
        DataManager.getInstance().addRadiosCurrentArrayRadios(radios);
    }
}
