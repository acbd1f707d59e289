/*
 * Robolectric tests of the full-screen wrong-way alert and its dialog fragment. start() builds the
 * activity through setup with the alert id in the ID_STRING extra, and background() reads the
 * color of the first view under the content frame. WWD gets colorAlert and finishes on its close
 * button, IN_FRONT gets colorAlertAhead, and an intent without an id finishes the activity during
 * creation. The last test checks that making a second-role dialog does not change the color of a
 * first-role one that is shown later.
 */
package com.torlazo.fmworldapp.ui.bosch_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.ui.dialog.WrongWayDriverAlert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WrongWayAlertActivityTest {

    private WrongWayAlertActivity start(int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WrongWayAlertActivity.class)
                .putExtra(WrongWayAlertActivity.ID_STRING, id);
        ActivityController<WrongWayAlertActivity> controller =
                Robolectric.buildActivity(WrongWayAlertActivity.class, intent).setup();
        return controller.get();
    }

    private static int background(WrongWayAlertActivity activity) {
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Assumes the root's background is a plain color; any other drawable type fails the cast.
        return ((ColorDrawable) root.getBackground()).getColor();
    }

    @Test
    public void showsTheAlertForTheIdAndClosesOnTheButton() {
        WrongWayAlertActivity own = start(WrongWayAlertActivity.WWD);
        assertEquals(own.getColor(R.color.colorAlert), background(own));
        own.findViewById(R.id.close_button).performClick();
        assertTrue(own.isFinishing());

        WrongWayAlertActivity ahead = start(WrongWayAlertActivity.IN_FRONT);
        assertEquals(ahead.getColor(R.color.colorAlertAhead), background(ahead));
        // The second alert is a separate instance, so closing the first does not finish it.
        assertFalse(ahead.isFinishing());
    }

    @Test
    public void closesWithoutAnId() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WrongWayAlertActivity.class);
        // Only create is run: the activity must already be finishing from onCreate when the id is
        // missing.
        WrongWayAlertActivity activity = Robolectric.buildActivity(WrongWayAlertActivity.class, intent).create().get();
        assertNotNull(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theAlertDialogKeepsItsOwnRoleWhenAnotherIsMade() {
        WrongWayAlertActivity host = start(WrongWayAlertActivity.WWD);
        WrongWayDriverAlert own = WrongWayDriverAlert.newInstanceRole1();
        // Made and discarded only to check that creating it leaves the first dialog's role
        // untouched.
        WrongWayDriverAlert.newInstanceRole2();
        own.showNow(host.getSupportFragmentManager(), "alert");
        assertEquals(host.getColor(R.color.colorAlert), ((ColorDrawable) own.getView().getBackground()).getColor());
    }
}
