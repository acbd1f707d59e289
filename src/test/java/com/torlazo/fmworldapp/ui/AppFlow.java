/*
 * Test helpers shared by the UI tests: startMain runs the stub server, binds the playback service,
 * builds the launcher, catches the activity it starts and builds MainActivity from that intent,
 * then waits until the radio grid's adapter has items. The waits idle Robolectric's main looper
 * and also sleep in real time, because backend answers come back on other threads and are posted
 * to the main looper. The row helpers lay a RecyclerView out by hand so that a holder exists for a
 * position before a test clicks it.
 */
package com.torlazo.fmworldapp.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.torlazo.fmworldapp.AppStart;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.utils.HelperManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** The app started as a user starts it (launcher, then the radio grid), and the main looper run while hosts answer. */
public final class AppFlow {

    public static MainActivity startMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubServer.startForJvm();
        HelperManager.setBoschService(app, false);
        AppStart.bindPlaybackService(app);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent[] next = new Intent[1];
        // The lambda stores the started intent in the array as a side effect, since a lambda
        // cannot assign a local variable.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        waitFor(() -> count(main.findViewById(R.id.normal_radio_view)) > 0);
        return main;
    }

    /** Runs the main looper until the condition holds (or about 8 s pass); returns the condition. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 160 rounds of 50 ms give the 8 s limit; the condition is checked after each idle, and
        // once more after the last round.
        for (int i = 0; i < 160; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** Presses the button with this text in the latest dialog; false if there is none. */
    public static boolean press(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && press(dialog.getWindow().getDecorView(), text);
    }

    /**
     * Searches the view tree depth first and clicks the first Button whose text equals the given
     * text; contentEquals compares the String with the CharSequence that getText returns. The
     * result is performClick's, so a matching button with no click listener counts as not pressed.
     */
    private static boolean press(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return view.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (press(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    public static int count(RecyclerView list) {
        // A missing list or a list with no adapter yet counts as zero rows, so waitFor can poll
        // before the views exist.
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    public static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = holder(list, position);
        return holder == null ? null : holder.itemView;
    }

    /** The row holder at a list position, scrolled into view and laid out. */
    public static <H extends RecyclerView.ViewHolder> H holder(RecyclerView list, int position) {
        // Scrolling first makes the position one that the following layout attaches.
        list.scrollToPosition(position);
        // A list that has not been laid out has size 0, so the measure falls back to 360 by 600 px
        // in that case.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth() > 0 ? list.getWidth() : 360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight() > 0 ? list.getHeight() : 600, View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getLeft() + list.getMeasuredWidth(), list.getTop() + list.getMeasuredHeight());
        shadowOf(Looper.getMainLooper()).idle();
        // Null if the position is still not attached after layout; the cast to the caller's holder
        // type is unchecked.
        @SuppressWarnings("unchecked") H holder = (H) list.findViewHolderForAdapterPosition(position);
        return holder;
    }
}
