/*
 * Checks SleepService's timer on Robolectric's paused main looper, where idleFor advances
 * simulated time: a second start with a new duration replaces the pending stop, and destroying the
 * service cancels it.
 */
package com.torlazo.fmworldapp.service;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.torlazo.fmworldapp.ui.WakeUpController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SleepServiceTest {

    /**
     * Each call delivers the duration in milliseconds under WakeUpController.TAG_Extra, as start
     * id 1 with no flags.
     */
    private static ServiceController<SleepService> start(ServiceController<SleepService> controller, long millis) {
        controller.withIntent(new Intent().putExtra(WakeUpController.TAG_Extra, millis)).startCommand(0, 1);
        return controller;
    }

    @Test
    public void aCancelledTimerNeverExpires() {
        ServiceController<SleepService> controller =
                start(Robolectric.buildService(SleepService.class).create(), 5 * 60 * 1000L);
        // a new choice of 10 minutes replaces the 5 minute timer
        start(controller, 10 * 60 * 1000L);
        // Six minutes passes the first 5 minute deadline but not the 10 minute one, so a stop by
        // now would mean the old timer was still pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        // WakeUpController's cancel stops the service
        controller.destroy();
        // Ten more minutes, 16 in all, also passes the replacement 10 minute deadline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
    }
}
