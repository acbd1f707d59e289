/*
 * Exercises the news tab end to end against the stub backend. The tests cover the list's first
 * five items, the detail screen with its web view and share chooser, a news page that survives
 * recreation of its activity, and a failed load that is retried on the next visit. Pages are
 * opened by clicking bottom-bar ids. Asynchronous loads are awaited with AppFlow.waitFor, and
 * started activities are read back from the shadow application.
 */
package com.torlazo.fmworldapp.pages;

import static com.torlazo.fmworldapp.ui.AppFlow.count;
import static com.torlazo.fmworldapp.ui.AppFlow.row;
import static com.torlazo.fmworldapp.ui.AppFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.objects.api.News;
import com.torlazo.fmworldapp.ui.AppFlow;
import com.torlazo.fmworldapp.ui.MainActivity;
import com.torlazo.fmworldapp.ui.NewsActivity;
import com.torlazo.fmworldapp.ui.fragments.NewsPagerFragment;
import com.torlazo.fmworldapp.views.NewsItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PageNewsTest {

    /** A tab tapped and its page's fade run to the end. */
    private static void tab(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // One simulated second of main-looper time is enough for the page transition to finish
        // before the caller inspects the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void theNewsTabListsTheLatestNewsWhoseDetailOpensAndShares() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = AppFlow.startMain();
        main.findViewById(R.id.nav_1).performClick();
        // The backend's news list yields five rows; waitFor retries until the asynchronous load
        // has filled the list.
        assertTrue(waitFor(() -> count(main.findViewById(R.id.news_list)) == 5));
        RecyclerView list = main.findViewById(R.id.news_list);

        row(list, 0).performClick();                       // newest first
        // Tapping a row does not open the detail screen in place; it only records a started
        // Intent, which is then used to build NewsActivity by hand.
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals("http://news.radio-backend.example/articoli/n104", detail.getStringExtra("detail_url"));
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, detail).setup().get();
        WebView web = news.findViewById(R.id.news_detail_web);
        // The detail screen loads the article URL with the template=news-scrap query appended.
        assertEquals("http://news.radio-backend.example/articoli/n104?template=news-scrap", shadowOf(web).getLastLoadedUrl());

        news.findViewById(R.id.share_button).performClick();
        // The share button starts a chooser, and the ACTION_SEND intent travels inside the
        // chooser's EXTRA_INTENT.
        Intent shared = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        String text = shared.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Classifica delle radio") && text.endsWith("articoli/n104"));
    }

    @Test
    public void aNewsPageWithASourceShowsItsShareButton() {
        NewsItem item = new NewsItem(RuntimeEnvironment.getApplication());
        // Giving the item a share URL is what makes its share button visible.
        item.setShareUrl("http://news.radio-backend.example/articoli/n104");
        assertEquals(View.VISIBLE, item.findViewById(R.id.share_button).getVisibility());
    }

    @Test
    public void aNewsPageRecreatedWithItsScreenStillShowsItsNews() {
        News news = new Gson().fromJson("{\"id\":\"104\",\"title\":\"Classifica delle radio\"}", News.class);
        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).setup();
        screen.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new NewsPagerFragment().init(news)).commitNow();
        // Recreation destroys and rebuilds the activity and its fragment, so the title survives
        // only if the fragment keeps the news it was given through init across recreation.
        screen.recreate();
        TextView title = screen.get().findViewById(R.id.title_label);
        assertEquals("Classifica delle radio", title.getText().toString());
    }

    @Test
    public void aFailedLoadIsToldAndTheNewsLoadOnTheNextVisit() throws Exception {
        MainActivity main = AppFlow.startMain();
        StubServer server = StubServer.startForJvm();
        // register returns the host previously bound to that name, which is kept so that the real
        // backend can be put back afterwards.
        StubServer.Host backend = server.register("api2.radio-backend.example",
                request -> StubServer.Response.json(503, "{\"error\":\"busy\"}"));
        try {
            main.findViewById(R.id.nav_1).performClick();
            assertTrue(waitFor(() -> main.getString(R.string.error_loading_news).equals(ShadowToast.getTextOfLatestToast())));
        } finally {
            // Restoring the backend in finally keeps a failed assertion from leaving the 503 host
            // in place for later tests.
            server.register("api2.radio-backend.example", backend);
        }
        tab(main, R.id.nav_3);                                 // away and back
        tab(main, R.id.nav_1);
        // Returning to the tab must issue a new request, because the earlier failure left the list
        // empty.
        assertTrue(waitFor(() -> count(main.findViewById(R.id.news_list)) == 5));
    }
}
