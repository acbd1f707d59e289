package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvibex.library.events.EventsManager;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubserver.JalvibexApi;
import stubserver.StubServer;

/** Jobs 3 and 4: the report dialog, then the bundle through its states to the server and the storage. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleHostApplication.class)
public class SendReportTest {

    @BeforeClass
    public static void stubs() throws Exception {
        StubServer.startForJvm();
    }

    @After
    public void reset() throws Exception {
        LibraryTestSupport.reset();
    }

    @Test
    public void aReportFromTheDialogIsBundledUploadedAndCleanedUp() throws Exception {
        JalvibexEnvironment environment = JalvibexEnvironment.getInstance();
        Robolectric.buildActivity(Activity.class).setup();
        LibraryTestSupport.answerScreenCapture(Activity.RESULT_CANCELED, null);
        LibraryTestSupport.waitUntil("first fragment", () -> !environment.getCurrentVideoInfo().getEntries().isEmpty());

        EventsManager events = environment.getEventsManager();
        events.addUserEvent(new GeneralEvent().withName("station_selected"));
        events.addLog("playing Radio Uno");
        int generation = environment.getResourceStore().getCurrentBundleGeneration();

        Jalvibex.showReportDialog(Jalvibex.ReportType.Manual);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(0)).setText("audio stops");
        ((EditText) form.getChildAt(1)).setText("listener@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        LibraryTestSupport.waitUntil("bundle sent and cleaned up", () -> findIssue("audio stops") != null
                && "completed".equals(findIssue("audio stops").status)
                && environment.getPreferences().getGenerationInfosToSend().isEmpty());

        JalvibexApi.Issue issue = findIssue("audio stops");
        assertEquals("listener@example.com", issue.request.get("reporter_email").getAsString());
        assertEquals("Manual", issue.request.get("source").getAsString());
        assertEquals("listener@example.com", environment.getPreferences().getLastEmail());

        Map<String, String> bundle = unzip(issue.bundle);
        JsonObject manifest = JsonParser.parseString(bundle.get("manifest.json")).getAsJsonObject();
        assertEquals("UserDisabled", manifest.get("no_video_reason").getAsString());
        assertEquals(8, manifest.getAsJsonArray("files").size());
        assertFalse(bundle.containsKey("finalVideo.mp4"));
        assertTrue(bundle.get("events.user.json").contains("\"name\":\"station_selected\""));
        assertTrue(bundle.get("logs.json").contains("\"message\":\"playing Radio Uno\""));
        assertTrue(bundle.get("traces.system.json").contains("\"name\":\"app_state\""));

        assertFalse("generation removed", new java.io.File(environment.getResourceStore()
                .getBundlePath(generation, null)).getParentFile().exists());
        assertEquals(generation + 1, environment.getResourceStore().getCurrentBundleGeneration());
    }

    @Test
    public void theNotificationScreenAsksForAReportOverTheHostsActivity() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        LibraryTestSupport.answerScreenCapture(Activity.RESULT_CANCELED, null);

        SendBundleDialogActivity notificationScreen = Robolectric.buildActivity(SendBundleDialogActivity.class).create().get();
        assertTrue(notificationScreen.isFinishing());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0)).setText("from the notification");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        LibraryTestSupport.waitUntil("issue created", () -> findIssue("from the notification") != null);
        assertEquals("Notification", findIssue("from the notification").request.get("source").getAsString());
    }

    private static JalvibexApi.Issue findIssue(String description) {
        for (JalvibexApi.Issue issue : JalvibexApi.ISSUES.values()) {
            if (description.equals(issue.request.get("description").getAsString())) {
                return issue;
            }
        }
        return null;
    }

    static Map<String, String> unzipQuietly(byte[] zip) {
        try {
            return unzip(zip);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Map<String, String> unzip(byte[] zip) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}
