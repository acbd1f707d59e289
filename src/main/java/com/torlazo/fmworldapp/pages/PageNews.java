/*
 * Shows a vertical list of news items fetched from the API, and opens a detail screen when one is
 * tapped. The root view is inflated once in onCreateView and kept. onActivityCreated then sets up
 * analytics, logs an impression, binds the views and starts a request whose size comes from a
 * remote config value. Requests are enqueued asynchronously. The shared loading flag stops a
 * second request from starting while one is pending, and currentPage decides in setNews whether to
 * build a new adapter or append to the existing one.
 */
package com.torlazo.fmworldapp.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.adapters.NewsListAdapter;
import com.torlazo.fmworldapp.adapters.NewsPagerAdapter;
import com.torlazo.fmworldapp.http.new_request.ApiUtils;
import com.torlazo.fmworldapp.listeners.AppBarStateChangeListener;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.objects.api.News;
import com.torlazo.fmworldapp.ui.MainActivity;
import com.torlazo.fmworldapp.ui.MainApplication;
import com.torlazo.fmworldapp.ui.NewsActivity;
import com.torlazo.fmworldapp.utils.CoolFunctions;
import com.torlazo.fmworldapp.utils.FirebaseManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PageNews extends PageFragment{
    Context context;

    @BindView(R.id.news_pager)
    ViewPager pager;
    NewsPagerAdapter listPagerAdapter;
    @BindView(R.id.news_list)
    RecyclerView list;

    @BindView(R.id.news_page_title)
    TextView page_title;
    @BindView(R.id.news_toolbar)
    Toolbar toolbar;
    @BindView(R.id.news_appbar_layout)
    AppBarLayout appBarLayout;
    @BindView(R.id.news_appbar_frame)
    FrameLayout appBarFrame;
    @BindView(R.id.news_fade_view)
    View fade_view;

    //Google Analytics
    Tracker mTracker;
    /**
     * Screen name sent with every screen view hit in SendAnalytics.
     */
    String analytics_key = "News List";
    /**
     * Root view kept across onCreateView calls, so the layout is inflated only once per fragment
     * instance and initViews binds to this same view.
     */
    View view;

    NewsListAdapter listAdapterOriginal;
    /**
     * Replaced by the latest parsed batch in setNews, so it holds only that batch and not every
     * item on screen.
     */
    ArrayList<News> news = new ArrayList<News>();
    /**
     * A value of 1 means the next successful response builds a fresh adapter, and any higher value
     * means the batch is appended. setNews increments it after every batch.
     */
    int currentPage = 1;

    LinearLayoutManager newsListManager;
    /**
     * Set when a request is enqueued and cleared by setNews or loadError. While it is set,
     * loadNews and loadNewsItem return at once.
     */
    boolean loading = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getContext();
        // Must run before onResume calls SendAnalytics, which uses the tracker set here. The
        // fragment lifecycle runs onActivityCreated first.
        AnalyticsTrakerInstance();

        //Analytics
        FirebaseManager.getInstance(context).LogEvents(FirebaseManager.FIREBASE_KEY.News_impression);
        // onCreateView has already run by now, so view is the inflated root that ButterKnife binds
        // against.
        initViews();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.page_1, container, false);
            // The dark theme gets a gradient background, while the light theme keeps the layout's
            // own.
            if (DataManager.getInstance().isDarkThemeActive())
                view.setBackground(getResources().getDrawable(R.drawable.back_ground_gradient));
        }
        return view;
    }

    private void initViews(){
        ButterKnife.bind(this,view);
        CoolFunctions.setStatusBarPadding(appBarLayout);
        list.setHasFixedSize(true);
        newsListManager = new LinearLayoutManager(context);
        newsListManager.setOrientation(RecyclerView.VERTICAL);
        list.setLayoutManager(newsListManager);
        String newsLimit = FirebaseManager.getInstance(context).getConfigParametersString(FirebaseManager.REMOTE_CONFIG_KEYS.news_limit);
        Log.d("TestString", "NEWS:  " + newsLimit);
        currentPage = 1;    // the latest news again, in place of those listed before
        // The remote config value must be a decimal integer string, or Integer.parseInt throws
        // NumberFormatException here.
        loadNewsItem(Integer.parseInt(newsLimit));
    }

    /**
     * Calls getNews without a size argument. Parsing and error handling match loadNewsItem.
     */
    private void loadNews(){
        if (loading)
            return;

        loading = true;

        Call<HashMap<String, Object>> call = ApiUtils.getRetrofitClient().getNews();
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Gson gson = new Gson();
                    try {
                        // The body is a map, so its results entry is serialised back to JSON with
                        // Gson for org.json to read. The news entry is then read as a string and
                        // parsed as an array.
                        JSONObject data = new JSONObject(gson.toJson(response.body().get("results")));
                        JSONArray newsJson = new JSONArray(data.getString("news"));

                        ArrayList<News> news = new ArrayList<News>();
                        for (int i=0;i<newsJson.length();i++){
                            // Each element is converted to a News object through Gson. A
                            // JSONException anywhere in the loop drops the whole batch in the
                            // catch below.
                            news.add(gson.fromJson(newsJson.getJSONObject(i).toString(), News.class));
                        }

                        setNews(news);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A non-success status or an empty body is reported the same way as a network
                    // failure.
                    loadError();
                }
            }

            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                loadError();
            }
        });
    }

    /**
     * Requests a given number of news items through getNewsSize, parses them exactly as loadNews
     * does and passes the batch to setNews.
     */
    private void loadNewsItem(int size){
        if (loading)
            return;

        loading = true;

        Call<HashMap<String, Object>> call = ApiUtils.getRetrofitClient().getNewsSize(size);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Gson gson = new Gson();
                    try {
                        JSONObject data = new JSONObject(gson.toJson(response.body().get("results")));
                        JSONArray newsJson = new JSONArray(data.getString("news"));

                        ArrayList<News> news = new ArrayList<News>();
                        for (int i=0;i<newsJson.length();i++){
                            news.add(gson.fromJson(newsJson.getJSONObject(i).toString(), News.class));
                        }

                        setNews(news);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    loadError();
                }
            }

            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                loadError();
            }
        });
    }

    /**
     * On the first page this builds the adapter with a click listener that passes the tapped
     * item's fields to NewsActivity as extras. Later pages are appended to the same adapter.
     */
    private void setNews(ArrayList<News> news){
        this.news = news;

        if (currentPage == 1){
            listAdapterOriginal = new NewsListAdapter(this.news, new NewsListAdapter.OnItemClickListener() {
                        @Override
                public void onItemClick(News news) {
                    Intent i = new Intent(context, NewsActivity.class);
                    i.putExtra("news_id", news.getId());
                    i.putExtra("news_image", news.getImage());
                    i.putExtra("news_title", news.getTitle());
                    i.putExtra("news_content",news.getContent());
                    i.putExtra("news_date", news.getDate());
                    i.putExtra("detail_url", news.getSource());
                    context.startActivity(i);
                }
            });
            list.setAdapter(listAdapterOriginal);
        }else{
            listAdapterOriginal.addItems(news);

            // For example, if the adapter held 10 items and addItems appended 5, the count is 15
            // and this.news holds 5, so position 10 (the first new item) is reported. The full
            // refresh on the next line then rebinds every row.
            listAdapterOriginal.notifyItemInserted(listAdapterOriginal.getItemCount() -this.news.size());
            listAdapterOriginal.notifyDataSetChanged();

        }

        // Advancing the page here makes the next response take the append branch.
        currentPage++;

        loading = false;
    }

    private void loadError(){
        // Clearing the flag lets a later load start again, and the list already shown is left as
        // it is.
        loading = false;
        Toast.makeText(context, R.string.error_loading_news, Toast.LENGTH_SHORT).show();
    }

    /**
     * Fraction of the app bar's scroll, computed in the offset listener below.
     */
    float alpha = 0;

    public void setAppBarLayoutListenerFade(AppBarLayout abl, Toolbar toolbar, View fade_view) {
        // Up to KitKat, the toolbar is padded by the status bar height by hand. Later versions let
        // the app bar and its frame fit system windows instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
            toolbar.setPadding(0, CoolFunctions.getStatusBarHeight(context),0,0);
        } else {
            abl.setFitsSystemWindows(true);
            appBarFrame.setFitsSystemWindows(true);
        }

        abl.addOnOffsetChangedListener(new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {
                // Neither handled state does anything, so the offset callback is the only part of
                // this listener that changes state.
                switch (state) {
                    case COLLAPSED:
                        break;
                    case IDLE:
                        break;
                }
            }

            @Override
            public void onOffsetChangedListener(AppBarLayout appBarLayout, int abs_offset) {
                // A negative offset is made positive so that alpha grows with scroll distance in
                // either sign.
                if (abs_offset < 0)
                    abs_offset = abs_offset * -1;

                // For example, an offset of -354 becomes 354, giving 354 / 709, about 0.5.
                alpha =  (float) abs_offset / (float) 709;

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        SendAnalytics();
    }


    private void AnalyticsTrakerInstance() {
        // The hosting application must be a MainApplication, or this cast throws
        // ClassCastException.
        MainApplication application = (MainApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.enableAdvertisingIdCollection(true);
    }

    private void SendAnalytics() {
        Log.i("PAGE_FRAGMENT", "Setting screen name: " + "news_list");
        mTracker.setScreenName(analytics_key);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void scrollToTop(){
        list.smoothScrollToPosition(0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while the fragment is started. onStop removes the same registration, so
        // the activity stops notifying this page once it is stopped.
        MainActivity.getInstance("PageNews").registerForSleepTimerUpdates(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        MainActivity.getInstance("PageNews").unregisterForSleepTimerUpdates(this);
    }

    @Override
    public void onTimeExpired() {
        // Keeps the base class behaviour, and this page adds nothing on expiry.
        super.onTimeExpired();
    }
}
