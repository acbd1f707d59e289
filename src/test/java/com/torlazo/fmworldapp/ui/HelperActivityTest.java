/*
 * Follows the first start through the helper screens: the launcher opens a first helper screen
 * whose close button starts HelperActivity, a six-page ViewPager with one indicator view per page.
 * lit finds the indicator showing the enabled drawable, so the test can check that a swipe and an
 * indicator tap move both the pager and the highlight, and that closing starts MainActivity.
 */
package com.torlazo.fmworldapp.ui;

import static com.torlazo.fmworldapp.ui.AppFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.ui.bosch_ui.BoschHelperActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HelperActivityTest {

    /**
     * Returns the index of the first indicator whose image was created from indicator_enabled, or
     * -1 if none is lit; it relies on Robolectric recording the resource id each drawable came
     * from.
     */
    private static int lit(ViewGroup indicators) {
        for (int i = 0; i < indicators.getChildCount(); i++) {
            ImageView image = indicators.getChildAt(i).findViewById(R.id.image);
            if (shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.indicator_enabled) return i;
        }
        return -1;
    }

    @Test
    public void theFirstStartShowsTheHelperPagesThatFollowSwipesAndIndicatorTapsAndCloseIntoTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubServer.startForJvm();
        Robolectric.buildActivity(LauncherActivity.class).setup();   // the first start: the wrong-way choice, then the pages
        Intent[] next = new Intent[1];
        // The launcher starts its next activity only after the stub server answers, so the intent
        // is polled for.
        assertTrue(waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null));
        Robolectric.buildActivity(BoschHelperActivity.class, next[0]).setup().get().findViewById(R.id.button_close).performClick();
        // The close button starts the next screen straight away, so it is read without waiting.
        next[0] = shadowOf(app).getNextStartedActivity();
        assertEquals(HelperActivity.class.getName(), next[0].getComponent().getClassName());
        HelperActivity helper = Robolectric.buildActivity(HelperActivity.class, next[0]).setup().get();
        ViewPager pager = helper.findViewById(R.id.pager);
        ViewGroup indicators = helper.findViewById(R.id.indicators);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(0, lit(indicators));

        // Idling after the page change lets the indicator row update before it is read.
        pager.setCurrentItem(2);                                   // a swipe
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, lit(indicators));
        // Tapping the fifth indicator, index 4, selects page 4.
        indicators.getChildAt(4).performClick();                   // an indicator tap
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, pager.getCurrentItem());
        assertEquals(4, lit(indicators));

        helper.findViewById(R.id.button_close).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
