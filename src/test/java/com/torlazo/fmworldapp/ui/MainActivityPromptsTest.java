/*
 * Robolectric tests of two MainActivity prompts: the rating dialog, tied to the count of radio
 * clicks, and the no-connection dialog, which follows connectivity broadcasts. A prompt counts as
 * shown when the latest dialog is showing and its view tree holds a TextView with exactly that
 * text.
 */
package com.torlazo.fmworldapp.ui;

import static com.torlazo.fmworldapp.ui.AppFlow.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.adapters.NormalRadioAdapter;
import com.torlazo.fmworldapp.player_core.utils.NetworkStateReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityPromptsTest {

    /** Whether the latest dialog is showing a text view with this text. */
    private static boolean showing(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && has(dialog.getWindow().getDecorView(), text);
    }

    private static boolean has(View view, String text) {
        // Needs an exact match of the whole text, searches depth-first and stops at the first hit.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (has(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    private static void clickRadios(MainActivity main, int times) {
        RecyclerView grid = main.findViewById(R.id.normal_radio_view);
        // Cycles through positions 0 to 3, so the first four cells must be laid out; seven clicks,
        // for example, hit 0, 1, 2, 3, 0, 1, 2.
        for (int i = 0; i < times; i++)
            AppFlow.<NormalRadioAdapter.ViewHolder>holder(grid, i % 4).cellItem.performClick();
    }

    @Test
    public void theRatingPromptComesAtTheTwentyFifthRadioClickUntilTheUserRates() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = AppFlow.startMain();
        String title = main.getString(R.string.rating_title);
        // 24 clicks give no prompt; the 25th brings it.
        clickRadios(main, 24);
        assertFalse(showing(title));
        clickRadios(main, 1);
        assertTrue(showing(title));

        // press finds and clicks the dialog button with this label and reports whether it found
        // one.
        assertTrue(press("vota ora"));
        shadowOf(Looper.getMainLooper()).idle();
        // Rating opens the app's store page, built from the package name.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                shadowOf(app).getNextStartedActivity().getDataString());
        // Once the user has rated, 25 more clicks bring no prompt.
        clickRadios(main, 25);
        assertFalse(showing(title));
    }

    @Test
    public void aLostConnectionShowsTheNoConnectionDialogUntilItComesBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(NetworkStateReceiver.class, "registered", false);   // a new process
        MainActivity main = AppFlow.startMain();
        String title = main.getString(R.string.no_connection_dialog_title);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored below.
        NetworkInfo connected = cm.getActiveNetworkInfo();

        shadowOf(cm).setActiveNetworkInfo(null);
        // No active network plus the broadcast; the idle lets the receiver show the dialog.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(showing(title));

        shadowOf(cm).setActiveNetworkInfo(connected);
        // Restoring the network and broadcasting again must dismiss the dialog.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(showing(title));
    }
}
