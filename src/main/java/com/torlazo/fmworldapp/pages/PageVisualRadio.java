/*
 * Shows a page of playable stations: a hidden horizontal row of special radios, a horizontal
 * category menu, and a grid of normal radios filled from network responses. The inflated view is
 * kept and reused across view creations, and onActivityCreated rebuilds the widgets each time,
 * then reloads the list through setAdapterNormalRadio when DataManager has a current category.
 * Loads run as asynchronous callbacks that fill or extend the grid adapter and dismiss the shared
 * loading dialog. The pageNumber and canLoadMore fields, together with the scroll listener, decide
 * when the next page is requested. Clicks on stations are passed to MainActivity, analytics and
 * the VoteManagerListener host.
 */
package com.torlazo.fmworldapp.pages;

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
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.github.javiersantos.bottomdialogs.BottomDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.adapters.CategoriesMenuAdapter;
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
import com.torlazo.fmworldapp.objects.api.Radio;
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
import com.thefinestartist.finestwebview.FinestWebView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PageVisualRadio
		extends PageFragment
		implements CoverManager, RadioAdapterListener, FastMenuSelection, MenuItemListener, SelectionCallbacks {

	/**
	 * Only GRID is ever set in the shown code; a null state also leads to the grid layout.
	 */
	enum RadioListType {GRID, LIST}
	
	/**
	 * Inflated once and kept, so a later onCreateView returns the same tree instead of inflating
	 * again.
	 */
	View 									view;
	Context									context;
	Activity								mActivity;
	
	BannerItem								banner;
	
	/**
	 * Starts as null, which initRadiosView treats like GRID.
	 */
	RadioListType 							radioListState;
	
	RecyclerView 							specialRadioScrollView;
	private RecyclerView.Adapter 			specialRadioAdapter;
	private RecyclerView.LayoutManager 		specialRadioLayoutManager;

	RecyclerView 							categoriesMenu;
	RecyclerView.SmoothScroller 			smoothScroller;
	private RecyclerView.Adapter 			categoriesAdapter;
	private RecyclerView.LayoutManager 		categoriesLayoutManager;
	
	RecyclerView 							normalRadioScrollView;
	private GridLayoutManager 				normalRadioLayoutManager;

	private RecyclerView.Adapter 			normalRadioAdapter;
	/**
	 * Gates paging: it is cleared while a page is in flight and set again from the server's
	 * answer, or back to true on failure so the user can retry by scrolling.
	 */
	private boolean							canLoadMore = true;
	
	RequestRetrofit							mRequestRetrofit;
	/**
	 * Set only when the hosting context implements VoteManagerListener; otherwise it stays null
	 * and setClickEvent does nothing.
	 */
	VoteManagerListener						callbackOnCLick;
	
	//geolocation
	
	ImageView								geolocateButton;
	ImageView								nowOnAirButton;
	
	ImageView								searchButton;
	
	Tracker 								mTracker;
	App 									radioApp;

	BottomDialog 							bottomDialog;
	/**
	 * Kept apart from bottomDialog, so dismissBottomDialog and closeDialog close the loading sheet
	 * without closing an error message.
	 */
	BottomDialog 							errorDialog;

	int 									statusBarHeight;
	private boolean 						hasCategories = false;
	/**
	 * Holds the last RecyclerView scroll state, so onScrolled can ignore offset changes that
	 * happen while the list is idle, such as when a new adapter is laid out.
	 */
	int 									scrollState = 0;
	
	/**
	 * Runs after onCreateView, so view is already set here. The tracker and Retrofit client are
	 * created before any load, because SendAnalytics in onResume and the load methods use them.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		context = this.getContext();
		if (context instanceof VoteManagerListener) {
			callbackOnCLick = (VoteManagerListener) context;
		}

		mActivity = getActivity();
		
		AnalyticsTrakerInstance();
		mRequestRetrofit = ApiUtils.getRetrofitClient();
		
		// Every time the activity is created, the listeners and adapters are attached again to the
		// reused view.
		if (view != null) {
			Log.d("testView", "view != null");
			initViews();
		}

		// Reloads the list for the stored category; with no stored category the grid stays empty
		// until a category or bundle is chosen.
		if (DataManager.getInstance().getCurrentCategory() != null) {
			setAdapterNormalRadio(DataManager.getInstance().getCurrentCategory());
		}
	}
	
	/**
	 * On first creation the layout follows the dark-theme flag; when the view is reused, it is
	 * only scrolled back to the top, since normalRadioScrollView was already set by an earlier
	 * initViews.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view == null) {
			if (DataManager.getInstance().isDarkThemeActive()) {
				view = inflater.inflate(R.layout.page_3_dark, container, false);
			}
			else {
				view = inflater.inflate(R.layout.page_3, container, false);
			}
			Log.d("testView", "inflate");
		}
		else {
			Log.d("testView", "NON inflate");
			scrollToTop();
		}
		// Marked active here and inactive in onStop, so the flag follows the page's visible
		// lifetime.
		API.setRadioFragmentActive(true);
		return view;
    }
	
	/**
	 * Stops the cover service and unregisters this page from MainActivity's cover and sleep timer
	 * updates, so no cover callback reaches a stopped page.
	 */
	@Override
	public void onStop() {
		super.onStop();
		API.stopCoverService(context);
		API.setRadioFragmentActive(false);

		if (MainActivity.getInstance("PageRadio") != null) {
			MainActivity.getInstance("PageRadio").unregisterForCoverUpdates(this);
			MainActivity.getInstance("PageRadio").unregisterForSleepTimerUpdates(this);
		}
		else {
			Log.e("PageRadio", "MAIN ACTIVITY NULL");
		}
	}
	
	/**
	 * Looks up the header widgets and wires them, then sets up the three lists through
	 * initRadiosView.
	 */
	private void initViews() {

		banner = view.findViewById(R.id.banner);
		statusBarHeight = CoolFunctions.getStatusBarHeight(context);
		banner.setPaddingTop(statusBarHeight);
		
		// The banner text and link arrive asynchronously; the click listener is set only once a
		// banner has arrived, and it opens that link in a web view hosted by MainActivity.
		API.bannerText(new CallbackApi() {
			@Override
			public void onBanner(String text, String link) {
				super.onBanner(text, link);
				banner.setText(text);

				banner.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new FinestWebView.Builder( MainActivity.getInstance("PageRadio")).show(link);
					}
				});
			}
		});
		
		searchButton = view.findViewById(R.id.search_button);
		searchButton.setContentDescription("ricerca radio");
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFragmentSearch();
			}
		});
		
		geolocateButton = view.findViewById(R.id.geolocate_button);
		final int DP_PADDING = 6;
		// Converts 6 dp to pixels for the current screen, for example 18 px at density 3.0.
		int paddingButton = (int) dpToPx(DP_PADDING,context);
		geolocateButton.setPadding(paddingButton, paddingButton, paddingButton, paddingButton);
		geolocateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		nowOnAirButton = view.findViewById(R.id.now_onair_button);
		// The button starts hidden; when shown, a tap switches MainActivity to page 5, but only if
		// the host activity is a MainActivity.
		nowOnAirButton.setVisibility(View.GONE);
		nowOnAirButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof MainActivity) {
					((MainActivity)getActivity()).changePage(5);
				}
			}
		});

		initRadiosView();
	}

	private void initRadiosView() {

		specialRadioScrollView = view.findViewById(R.id.special_radio_view);
		specialRadioScrollView.setVisibility(View.GONE);
		specialRadioScrollView.setHasFixedSize(false);
		specialRadioLayoutManager  = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
		specialRadioScrollView.setLayoutManager(specialRadioLayoutManager);
		
		categoriesMenu = view.findViewById(R.id.categories_menu);
		categoriesMenu.setVisibility(View.GONE);
		categoriesMenu.setHasFixedSize(true);
		// A single scroller is reused for the category menu; SNAP_TO_START puts the target
		// category at the left edge instead of scrolling it just into view.
		smoothScroller = new LinearSmoothScroller(context) {
			@Override protected int getHorizontalSnapPreference() { return LinearSmoothScroller.SNAP_TO_START; }
		};
        categoriesLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
		categoriesMenu.setLayoutManager(categoriesLayoutManager);

		// The menu adapter is built from DataManager's category list and scrolls to the entry it
		// reports as active.
		categoriesAdapter = new CategoriesMenuAdapter(DataManager.getInstance().getCategories(), this);
		categoriesMenu.setAdapter(categoriesAdapter);
		smoothScroller.setTargetPosition(((CategoriesMenuAdapter)categoriesAdapter).positionOfActiveElement());
		categoriesMenu.getLayoutManager().startSmoothScroll(smoothScroller);
		categoriesMenu.getAdapter().notifyDataSetChanged();
		
		normalRadioScrollView = view.findViewById(R.id.normal_radio_view);
		normalRadioScrollView.setHasFixedSize(false);
		// Triggers infinite scrolling: when the grid's last item becomes fully visible during a
		// user scroll, the next page is requested.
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
				int lastItemIndex = 0;
				// All three conditions must hold: an adapter exists, no page is pending, and the
				// list is not idle.
				if (recyclerView.getAdapter() != null && canLoadMore && scrollState != RecyclerView.SCROLL_STATE_IDLE) {
					// GridLayoutManager extends LinearLayoutManager, so this check must come
					// before the plain linear branch, or the grid would never page.
					if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
						lastItemIndex = ((GridLayoutManager)recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
						// With 24 loaded radios, loading starts only when position 23 is fully
						// visible.
						if (lastItemIndex == recyclerView.getAdapter().getItemCount() - 1) {
							Log.d("testScroll", "Scrolled");
							canLoadMore = false;	// no other page until this one has answered
							bottomDialog = new BottomDialog.Builder(context)
									.setTitle(R.string.loading_radio)
									.setContent(R.string.load_data_for_category)
									.setCancelable(false)
									.show();
							// A missing category, or the one with id "TT", uses the unfiltered
							// bundle paging; any other category pages within that category.
							if (DataManager.getInstance().getCurrentCategory() == null
									|| DataManager.getInstance().getCurrentCategory().getId().equals("TT")) {
								loadPagedRadioBundle(pageNumber + 1, true);
							}
							else {
								loadPagedRadioCategoriesBundle(pageNumber + 1, true);
							}
						}
					}
					else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

					}
				}
			}
		});

		
	 	// Set the first layout manager
		if (radioListState != RadioListType.LIST) setGridLayout();

	}

	/**
	 * Multiplies by the display density; it does not round, so callers cast the result.
	 */
	public float dpToPx(float dp, Context context){
		return dp * context.getResources().getDisplayMetrics().density;
	}
	
	private void setGridLayout() {
		// The 12-span grid lets cells differ in width: view type 2 takes 4 spans (3 per row), type
		// 1 takes 3 spans (4 per row), and any other type takes 1 span (12 per row).
		normalRadioLayoutManager = new GridLayoutManager(context, 12);
		normalRadioLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// Reads the normalRadioAdapter field rather than the RecyclerView's adapter, so
				// setNormalAdapter assigns the field before attaching it.
				switch(normalRadioAdapter.getItemViewType(position)){
					case 2:
						return 4;
					case 1:
						return 3;
                    default:
                        return 1;
				}
			}
    		
    		});
		normalRadioScrollView.setLayoutManager(normalRadioLayoutManager);
		radioListState = RadioListType.GRID;
	}

	/**
	 * Each adapter checks the new covers asynchronously; on success, only the rows whose radio
	 * appears in radiosCover are redrawn, rather than the whole list.
	 */
	private void updateCover(final ArrayList<Radio> radiosCover) {
		if (normalRadioScrollView.getAdapter() instanceof NormalRadioAdapter) {
			((NormalRadioAdapter)normalRadioScrollView.getAdapter()).checkCoverRadio(radiosCover, new CallbackApi() {
				@Override
				public void onSuccess() {
					super.onSuccess();
					int index = 0;
					// The running index matches the adapter position, because getAdapterItems is
					// walked in order from the start.
					for (Radio radio : ((NormalRadioAdapter)normalRadioScrollView.getAdapter()).getAdapterItems()) {
						if (CoolFunctions.containsValue(radiosCover, radio)) {
							normalRadioScrollView.getAdapter().notifyItemChanged(index);
						}
						index++;
					}
				}
			});
        }

		if (specialRadioScrollView.getAdapter() instanceof SpecialRadioAdapter) {
			((SpecialRadioAdapter)specialRadioScrollView.getAdapter()).checkCoverRadio(radiosCover, new CallbackApi() {
				@Override
				public void onSuccess() {
					super.onSuccess();
					int index = 0;
					for (Radio radio : ((SpecialRadioAdapter)specialRadioScrollView.getAdapter()).getAdapterItems()) {
						if (CoolFunctions.containsValue(radiosCover, radio)) {
							specialRadioScrollView.getAdapter().notifyItemChanged(index);
						}
						index++;
					}
				}
			});
		}

		PlayerActivity2.isOpen();
	}

	/**
	 * Fetches the TV bundle for the current bundle token, replaces the grid with its radios, and
	 * marks the section as TV.
	 */
	private void loadRadioTV() {
		if (mRequestRetrofit == null) {
			mRequestRetrofit = ApiUtils.getRetrofitClient();
		}

		mRequestRetrofit.getTVBundle(DataManager.getInstance().getCurrentBundle().getToken()).enqueue(new Callback<HashMap<String, Object>>() {
			@Override
			public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response) {
				if (response.isSuccessful() && response.body()!= null) {
					Gson gson = new Gson();
					try {
						// The body is a map; it is turned back into JSON text so that
						// results.app.radios can be read with org.json, and each entry is then
						// parsed with Gson into a Radio.
						JSONObject responseData = new JSONObject(gson.toJson(response.body().get("results")));
						JSONArray dataArray = responseData.getJSONObject("app").getJSONArray("radios");
						ArrayList<Radio> radios = new ArrayList<>();

						for (int i = 0; i < dataArray.length(); i++) {
							Radio radio = gson.fromJson(dataArray.getJSONObject(i).toString(), Radio.class);
							radios.add(radio);
						}
						// The TV list comes as one response, so paging is turned off and the
						// scroll listener will not ask for more.
						canLoadMore = false;
						DataManager.getInstance().setRadios(radios);
						setNormalAdapter(radios, false);
						DataManager.getInstance().setCurrentAppSection(AppSection.TV);
					} catch (JSONException e) {
						e.printStackTrace();
						dismissBottomDialog();
						setErrorBottomDialog();
					}
				}
				else {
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
	 * The last page that loaded successfully; setAdapterNormalRadio resets it to 0, and the scroll
	 * listener requests pageNumber + 1.
	 */
	int pageNumber = 0;

	/**
	 * Requests one page of the whole bundle; the callback first delivers the App header with the
	 * server's canLoadMore, then the radios of that page.
	 */
	private void loadPagedRadioBundle(final int pageN, boolean addResult) {
		if (mRequestRetrofit == null) {
			mRequestRetrofit = ApiUtils.getRetrofitClient();
		}

		Log.d("ONCREATE", "PAGE RADIO loadPagedRadioBundle");

		API.getRadioInPageBundle(mRequestRetrofit, DataManager.getInstance().getCurrentBundle().getToken(), pageN, new CallbackApi(){
			@Override
			public void onApp(App radioApp) {
				super.onApp(radioApp);
				PageVisualRadio.this.radioApp = radioApp;
				// The server's flag decides whether the scroll listener may request another page;
				// it is also stored in DataManager.
				canLoadMore = PageVisualRadio.this.radioApp.isCanLoadMore();
				DataManager.getInstance().setIsCanLoadMore(canLoadMore);
			}

			@Override
			public void onRadios(ArrayList<Radio> radios) {
				// The page number moves forward only on success, so after an error the same page
				// is requested again.
				pageNumber = pageN;
				DataManager.getInstance().setCurrentPageNumber(pageNumber);
				setNormalAdapter(new ArrayList<Radio>(radios), addResult);
			}

			@Override
			public void onError(Result rejectedResult) {
				super.onError(rejectedResult);
				// Paging is unlocked so that scrolling to the end can retry the failed page.
				canLoadMore = true;
				dismissBottomDialog();
				setErrorBottomDialog();
			}

		});
	}

	/**
	 * Same paging as loadPagedRadioBundle but filtered by the current category id; here
	 * canLoadMore is read from the same results object as the radios.
	 */
	private void loadPagedRadioCategoriesBundle(final int pageN, final boolean addResult) {
        if (mRequestRetrofit == null) {
            mRequestRetrofit = ApiUtils.getRetrofitClient();
        }

        mRequestRetrofit.getRadioForCategoryBundlePaged(DataManager.getInstance().getCurrentBundle().getToken(), DataManager.getInstance().getCurrentCategory().getId(), pageN).enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response) {
                if (response.isSuccessful() && response.body() != null)
                {
                    Gson gson = new Gson();
                    try {
                        JSONObject responseData = new JSONObject(gson.toJson(response.body().get("results")));
                        JSONArray dataArray = responseData.getJSONArray("radios");
                        ArrayList<Radio> radios = new ArrayList<>();

                        for (int i = 0; i < dataArray.length(); i++) {
                            Radio radio = gson.fromJson(dataArray.getJSONObject(i).toString(), Radio.class);
                            radios.add(radio);
                        }

                        JSONObject jObjectFeature = new JSONObject(gson.toJson(response.body().get("results")));
                        // getBoolean throws when the key is missing, and that goes down the catch
                        // path, which unlocks paging and shows the error sheet.
                        canLoadMore = jObjectFeature.getBoolean("canLoadMore");
                        pageNumber = pageN;

                        // DataManager receives only this page's radios, not the grid's full
                        // accumulated list.
                        DataManager.getInstance().setRadios(radios);
                        setNormalAdapter(radios, addResult);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        canLoadMore = true;
                        dismissBottomDialog();
                        setErrorBottomDialog();
                    }
                }
                else {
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

	private void loadRadioCells(final String queriedString) {
	}

	private void searchFunction(String queriedRadio) {
        loadRadioCells(queriedRadio);
	}
	
	/**
	 * Needs initViews to have run, since normalRadioScrollView is set there.
	 */
	public void scrollToTop() {
		normalRadioScrollView.smoothScrollToPosition(0);
	}

	/**
	 * Swaps in the search fragment on the back stack, so Back returns to this page.
	 */
	private void startFragmentSearch() {
		Fragment fragment;
		fragment = new FragmentSearch();

		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		fragmentTransaction.replace(R.id.fragment_container, fragment);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	/**
	 * Assumes the special row uses a SpecialRadioAdapter; the whole row is redrawn to show the
	 * favourite change.
	 */
	@Override
	public void onFavoriteChanged(Radio radio, boolean isFavorite) {
		if (specialRadioScrollView != null && specialRadioScrollView.getAdapter() != null) {
			((SpecialRadioAdapter) specialRadioScrollView.getAdapter()).prefRadio(radio);
			specialRadioScrollView.getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		SendAnalytics();
	}

	/**
	 * Google Analytics
	 */
	private void AnalyticsTrakerInstance() {

		// The tracker is obtained only when the application is a MainApplication; otherwise
		// mTracker stays null.
		if (getActivity().getApplication() instanceof MainApplication) {
			MainApplication application = (MainApplication) getActivity().getApplication();
			mTracker = application.getDefaultTracker();
			mTracker.enableAdvertisingIdCollection(true);
		}
	}

	/**
	 * Sends a screen view on every resume.
	 */
	private void SendAnalytics() {

		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onCover(ArrayList<Radio> coverRadios) {
		Log.d("eeff", "radios");
		updateCover(coverRadios);
	}

	/**
	 * Stores the radio as current and marks the special list as the media queue before playback,
	 * so the player can move through that list.
	 */
	@Override
	public void specialRadioClicked(Radio radio) {
		DataManager.getInstance().setCurrentRadio(radio);
		DataManager.getInstance().updateCurrentArrayOfMedia(RadioInAppState.SPECIAL);
		if (getContext() != null && getContext() instanceof MainActivity) {
			((MainActivity)getContext()).playRadio(radio);

			if ( mTracker != null) {
				mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("Action")
						.setAction("play_pressed")
						.build());
			}
		}

		setClickEvent();
	}

	@Override
	public void normalRadioClicked(Radio radio) {
		DataManager.getInstance().setCurrentRadio(radio);
		DataManager.getInstance().updateCurrentArrayOfMedia(RadioInAppState.NORMAL);
		if (getContext() != null && getContext() instanceof MainActivity) {
			((MainActivity)getContext()).playRadio(radio);
            if ( mTracker != null) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("play_pressed")
                        .build());
            }
		}

		setClickEvent();
	}

	/**
	 * Stops audio on all devices before starting the video player, so audio and video do not play
	 * at once; the play is logged to Firebase under the radio's name.
	 */
	@Override
	public void tvRadioClicked(Radio radio) {
		if (getContext() != null && getContext() instanceof MainActivity) {
			((MainActivity)getContext()).stopRadioAllDevices();
		}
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
	 * Opens the poll screen with the radio's name and poll URL as extras.
	 */
	private void startSondaggioMode(Radio radio) {
		Intent in=new Intent(context, SondaggioActivity.class);
		in.putExtra("EXTRA_NAME",radio.getName());
		in.putExtra("EXTRA_URL",radio.getPollUrl());
		context.startActivity(in);
	}
	
	@Override
	public void onTimeExpired() {
		super.onTimeExpired();
	}

	/**
	 * Stores the chosen category, scrolls the menu so it is at the start, redraws the menu so the
	 * active highlight moves, then reloads the grid.
	 */
	@Override
	public void onItemClicked(CategoryObject selectedCategory, int position) {
		DataManager.getInstance().setCurrentCategory(selectedCategory, context);
		smoothScroller.setTargetPosition(position);
		categoriesMenu.getLayoutManager().startSmoothScroll(smoothScroller);
		categoriesMenu.getAdapter().notifyDataSetChanged();
		setAdapterNormalRadio(selectedCategory);
	}

	@Override
	public void onSelectGeolocate() {
		
	}

	@Override
	public void onSelectGridMenu() {
		
	}

	@Override
	public void onSelectListMenu() {
		
	}
	
	/**
	 * Closes the loading sheet so it does not stay on screen while the page is paused; error
	 * sheets are left open.
	 */
	@Override
	public void onPause() {
		if (bottomDialog != null) {
			bottomDialog.dismiss();
		}
		super.onPause();
	}

	/**
	 * Resets paging and empties the grid before the new load, so the next setNormalAdapter builds
	 * a fresh adapter even when asked to append.
	 */
	private void setAdapterNormalRadio(CategoryObject categoryObject) {

		pageNumber = 0;

		canLoadMore = true;
		normalRadioScrollView.setAdapter(null);
		DataManager.getInstance().setCurrentAppSection(AppSection.RADIO);

		try {
			// If showing the sheet throws, the failure is only logged and the load still goes
			// ahead.
			bottomDialog = new BottomDialog.Builder(context)
					.setTitle(R.string.loading_radio)
					.setContent(R.string.load_data_for_category)
					.setCancelable(false)
					.show();
		}
		catch (Exception e) {
			Log.e("Errore", "Bottom Dialog: " + e.getMessage());
		}
		
		// The load always goes through loadRadioTV, whatever category is passed in; the section is
		// set to RADIO here and becomes TV once the response arrives.
		loadRadioTV();
	}
	
	/**
	 * Appends to the existing NormalRadioAdapter when asked to and one is attached; otherwise it
	 * builds a new adapter and stores the list as DataManager's current radio array.
	 */
	private void setNormalAdapter(ArrayList<Radio> radios, boolean addResult) {

		if (addResult && normalRadioScrollView.getAdapter() != null) {
			((NormalRadioAdapter)normalRadioScrollView.getAdapter()).pushToAdapter(radios);
		} else {
			normalRadioAdapter = new NormalRadioAdapter(this, radios);
			normalRadioScrollView.setAdapter(normalRadioAdapter);
			setCurrentArrayRadio(radios);
		}

		// The normal list becomes the current media queue after each load, including appended
		// pages.
		DataManager.getInstance().updateCurrentArrayOfMedia(RadioInAppState.NORMAL);

		// The loading sheet is closed two seconds after the data is shown, not right away.
		closeDialog(2);
	}

	@Override
	public void onBundleSelected(int bundleIndex) {
		setAdapterNormalRadio(DataManager.getInstance().getCurrentCategory());
	}

	@Override
	public void onLanguageSelected(int index) {
	}

	/**
	 * The delay in seconds is turned into milliseconds, for example 2 gives 2000, and posted on a
	 * Handler bound to the calling thread's looper.
	 */
	private void closeDialog(int seconds) {
		final BottomDialog dialog = bottomDialog;	// the one shown now, though another may follow
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					if (dialog != null) {
						dialog.dismiss();
					}
				}catch (Exception e){
					Log.e("PAGE_FRAGMENT", e.getMessage());
				}
			}
		}, seconds*1000);
	}

	/**
	 * Shows a cancelable error sheet that does not dismiss automatically, using the standard error
	 * title and text.
	 */
	private void setErrorBottomDialog() {
		bottomDialogManager(getString(R.string.error_title), getString(R.string.error_load_data), false, true);
	}

	private void bottomDialogManager(String titleString, String contentString, boolean autoDismiss, boolean cancelable) {
		errorDialog = new BottomDialog.Builder(context)
				.autoDismiss(autoDismiss)
				.setCancelable(cancelable)
				.setTitle(titleString)
				.setContent(contentString)
				.show();
	}

	/**
	 * Failures while dismissing are caught and only logged.
	 */
	private void dismissBottomDialog() {
		try {
			if (bottomDialog != null) {
				bottomDialog.dismiss();
			}
		}catch (Exception e){
			Log.e("PAGE_FRAGMENT", e.getMessage());
		}
	}

	private void setCurrentArrayRadio(ArrayList<Radio> radios) {
		DataManager.getInstance().setCurrentArrayRadios(radios);
	}

	@Override
	public void onLocationChanged(Location location) {

	}

	/**
	 * Tells the hosting VoteManagerListener about a station click, if there is one.
	 */
	private void setClickEvent() {
		if (callbackOnCLick != null) {
			callbackOnCLick.onClickEvent();
		}
	}
}
