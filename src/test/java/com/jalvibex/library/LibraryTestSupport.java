package com.jalvibex.library;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.jalvibex.library.network.NetworkEventsCollector;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Waiting for the library's threads, answering its consent screen, and a fresh library per test. */
final class LibraryTestSupport {

    private LibraryTestSupport() {
    }

    /** Runs the main looper until the condition holds (the library works on its own threads too). */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Opens the consent screen the library asked for and answers it (RESULT_CANCELED: no video). */
    static RequestPermissionsActivity answerScreenCapture(int resultCode, Intent data) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("consent screen asked", intent != null
                && RequestPermissionsActivity.class.getName().equals(intent.getComponent().getClassName()));
        ActivityController<RequestPermissionsActivity> controller =
                Robolectric.buildActivity(RequestPermissionsActivity.class, intent).setup();
        RequestPermissionsActivity activity = controller.get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        return activity;
    }

    /** The library keeps its parts in statics; the next test's Application starts it again. */
    static void reset() throws Exception {
        JalvibexEnvironment environment = JalvibexEnvironment.getInstance();
        if (environment != null) {
            ScreenCapture.getInstance().stop();
            environment.getTimerWorker().shutdownNow();
            environment.getStorageWorker().shutdownNow();
        }
        setStatic(Jalvibex.class, "sIsStarted", false);
        setStatic(Jalvibex.class, "sIsCaptureStarted", false);
        setStatic(SendBundleManager.class, "sInstance", null);
        setStatic(ScreenCapture.class, "sInstance", null);
        // The URL stream handler factory can be set once per JVM: the collector stays.
        NetworkEventsCollector.getInstance();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
