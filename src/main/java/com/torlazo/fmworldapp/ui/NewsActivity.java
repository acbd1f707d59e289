/*
 * Shows one news item passed in by Intent extras: it reads six strings, closes at once if any is
 * missing, and otherwise loads the detail page into a WebView. From onCreate until onStop it is
 * registered with MainActivity for sleep-timer updates, and on expiry it asks MainActivity to show
 * its bottom dialog. A screen-view hit, keyed by the item's date and title, goes to the analytics
 * tracker on every resume. The close button, back key and share button all end in closeNews or
 * share through the view bindings.
 */
package com.torlazo.fmworldapp.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.activities.SwipeActivity;
import com.torlazo.fmworldapp.interfaces.SleepTimer;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.utils.CoolFunctions;

public class NewsActivity extends SwipeActivity implements SleepTimer {

    /**
     * Extra keys a caller must set on the launching Intent; all six are required, since onCreate
     * closes the screen when any of them is null.
     */
    public static final String EXTRA_NEWS_ID = "news_id";
    public static final String EXTRA_NEWS_TITLE = "news_title";
    public static final String EXTRA_NEWS_CONTENT = "news_content";
    public static final String EXTRA_NEWS_IMAGE = "news_image";
    public static final String EXTRA_NEWS_DATE = "news_date";
    public static final String EXTRA_NEWS_DETAIL_URL = "detail_url";
    @BindView(R.id.share_button)
    ImageView shareButton;
    @BindView(R.id.news_detail_web)
    WebView webViewNews;
    @BindView(R.id.top_bar_menu)
    LinearLayout topBarMenu;
    @BindView(R.id.title_news)
    TextView titleNews;
    @BindView(R.id.close_button)
    ImageView mClose;
    @BindView(R.id.parent)
    LinearLayout container;

    /**
     * Stays null when onCreate exits early, so SendAnalytics then sends nothing.
     */
    Tracker mTracker;
    /**
     * Default screen name, replaced in onCreate by a key built from the item's date and title.
     */
    String analytics_key = "News Detail";

    String newsId; // El ID de la noticia
    String newsTitle; // El T√çTULO de la noticia
    String newsContent; // El CONTENIDO de la noticia
    String newsImage;  // La IMAGEN de la noticia
    String newsDate; // La FECHA  de la noticia
    String detailUrl; // URL de la noticia detallada

    /**
     * Also serves as the back handler and as the early exit from onCreate; the exit animation
     * slides out to the bottom, matching the slide-in set in onCreate.
     */
    @OnClick(R.id.close_button)
    void closeNews() {
        finish();
        overridePendingTransition(0, R.anim.slide_out_bottom);
    }

    @OnClick(R.id.share_button)
    void share() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The message is the title and detail URL framed by three string resources, e.g. title
        // "Storm" gives share_message_1 + "Storm" + share_message_2 + share_message_3 + detailUrl.
        String text = getString(R.string.share_message_1) +
                newsTitle +
                getString(R.string.share_message_2) +
                getString(R.string.share_message_3) +
                detailUrl;
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_intent_title)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens before any early return and is undone in onStop.
        MainActivity.getInstance("NewsActivity").registerForSleepTimerUpdates(this);

        setContentView(R.layout.activity_news);

        overridePendingTransition(R.anim.slide_in_bottom, 0);
        // Binding must follow setContentView, because the views it looks up come from that layout,
        // and the dark-theme recolouring below uses the bound fields.
        ButterKnife.bind(this);

        if (DataManager.getInstance().isDarkThemeActive()) {
            titleNews.setTextColor(getResources().getColor(R.color.colorWhite));
            topBarMenu.setBackgroundColor(getResources().getColor(R.color.Color_DarkGrayIOS));
            mClose.setColorFilter(getResources().getColor(R.color.colorWhite));
            shareButton.setColorFilter(getResources().getColor(R.color.colorWhite));
        }

        CoolFunctions.setStatusBarPadding(container);

        if (getIntent() != null) {
            newsId = getIntent().getStringExtra(EXTRA_NEWS_ID);
            newsTitle = getIntent().getStringExtra(EXTRA_NEWS_TITLE);
            newsContent = getIntent().getStringExtra(EXTRA_NEWS_CONTENT);
            newsImage = getIntent().getStringExtra(EXTRA_NEWS_IMAGE);
            newsDate = getIntent().getStringExtra(EXTRA_NEWS_DATE);
            detailUrl = getIntent().getStringExtra(EXTRA_NEWS_DETAIL_URL);
        }

        // A null for any of the six values closes the screen without loading anything or creating
        // the tracker.
        if (newsId == null
                || newsTitle == null
                || newsContent == null
                || newsImage == null
                || newsDate == null
                || detailUrl == null) {

            closeNews();
            return;
        }

        String newsdate = newsDate;
        String newstitle = newsTitle;
        // For date "d" and title "T" this gives "news_detail_<d>_<T>", with the angle brackets
        // kept literally.
        analytics_key = "news_detail_"
                + "<" + newsdate + ">"
                + "_"
                + "<" + newstitle + ">";


        AnalyticsTrakerInstance();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(newsTitle, Html.FROM_HTML_MODE_LEGACY);
            Html.fromHtml(newsContent, Html.FROM_HTML_MODE_LEGACY);
        } else {
            Html.fromHtml(newsTitle);
            Html.fromHtml(newsContent);
        }

        // The template query is appended verbatim to whatever detailUrl holds.
        webViewNews.loadUrl(detailUrl + "?template=news-scrap");

    }

    @Override
    public void onBackPressed() {
        closeNews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onCreate, so the hit uses the key built there, and it repeats each
        // time the screen comes back to the foreground.
        SendAnalytics();

    }

    private void AnalyticsTrakerInstance() {
        MainApplication application = (MainApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.enableAdvertisingIdCollection(true);
    }

    private void SendAnalytics() {
        if (mTracker != null) {
            mTracker.setScreenName(analytics_key);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the registration in onCreate, so no timer expiry reaches this screen once it
        // stops.
        MainActivity.getInstance("NewsActivity").unregisterForSleepTimerUpdates(this);

    }

    @Override
    public void onTimeExpired() {
        // Reached through the SleepTimer interface only while registered.
        MainActivity.getInstance("NewsActivity").startBottomDialog(this);
    }
}
