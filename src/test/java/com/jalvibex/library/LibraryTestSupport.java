package com.jalvibex.library;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubserver.JalvibexApi;

/** Waiting for the library's threads, answering its consent screen, and a fresh library per test. */
final class LibraryTestSupport {

    private LibraryTestSupport() {
    }

    /** Runs the main looper until the condition holds (the library works on its own threads too). */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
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

    /** Fills the report dialog's description and sends it. */
    static void report(String description) {
        AlertDialog dialog = showReportDialog();
        ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0)).setText(description);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static AlertDialog showReportDialog() {
        Jalvibex.showReportDialog(Jalvibex.ReportType.Manual);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The issue the stub server filed for a report with this description. */
    static JalvibexApi.Issue issue(String description) {
        for (JalvibexApi.Issue issue : JalvibexApi.ISSUES.values()) {
            if (description.equals(issue.request.get("description").getAsString())) return issue;
        }
        return null;
    }

    static Map<String, String> unzip(byte[] zip) throws IOException {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    /** The library keeps its parts in statics; the next test's Application starts it again. */
    static void reset() throws Exception {
        // A bundle still on its way would go on in the next test's library (same generation numbers).
        Object manager = get(SendBundleManager.class, null, "sInstance");
        if (manager != null) {
            waitUntil("sending settled", () -> {
                AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) get(SendBundleManager.class, manager, "mSendBundleTask");
                return task == null || task.getStatus() == AsyncTask.Status.FINISHED;
            });
        }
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
        // NetworkEventsCollector stays: the URL stream handler factory can be set once per JVM.
    }

    private static Object get(Class<?> type, Object owner, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
