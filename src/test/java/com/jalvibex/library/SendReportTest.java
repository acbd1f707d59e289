/*
 * Drives a manual report from start to end against the stub server. The host activity starts with
 * screen capture refused, so fragments carry no video. User and log events are recorded, then the
 * report dialog is filled in and confirmed. The test polls until the stub holds a completed issue
 * and nothing waits to be sent. It then unpacks the uploaded zip to check the manifest and its
 * files, and checks that the generation's folder is gone and the generation counter moved on. The
 * second test starts the same dialog from the notification screen, which finishes at once and
 * leaves the dialog to the host activity.
 */
package com.jalvibex.library;

import static com.jalvibex.library.LibraryTestSupport.issue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Map;

import stubserver.JalvibexApi;
import stubserver.StubServer;

/** The report dialog, then the bundle through its states to the server and the storage. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleHostApplication.class)
public class SendReportTest {

    @BeforeClass
    public static void stubs() throws Exception {
        // Started once before any test of the class; the issues that issue() looks up are the ones
        // this stub received.
        StubServer.startForJvm();
    }

    @After
    public void reset() throws Exception {
        // Resets the library between tests, as a restart would, so one test's reports, sessions
        // and generations don't carry into the next.
        LibraryTestSupport.reset();
    }

    @Test
    public void aReportFromTheDialogIsBundledUploadedAndCleanedUp() throws Exception {
        JalvibexEnvironment environment = JalvibexEnvironment.getInstance();
        // A resumed host activity is needed before consent is asked; answering RESULT_CANCELED
        // refuses capture, so recording goes on without video.
        Robolectric.buildActivity(Activity.class).setup();
        LibraryTestSupport.answerScreenCapture(Activity.RESULT_CANCELED, null);
        // Waits for the first fragment entry so the bundle has something to collect even with no
        // video.
        LibraryTestSupport.waitUntil("first fragment", () -> !environment.getCurrentVideoInfo().getEntries().isEmpty());

        EventsManager events = environment.getEventsManager();
        events.addUserEvent(new GeneralEvent().withName("station_selected"));
        events.addLog("playing Radio Uno");
        // Read before the report: this is the generation that gets bundled, so afterwards its
        // folder must be gone and the counter one higher.
        int generation = environment.getResourceStore().getCurrentBundleGeneration();
        // The empty task is queued behind the event and log writes; its get() returns once the
        // worker has reached it.
        environment.getStorageWorker().submit(() -> { }).get(); // written to the fragment's files

        AlertDialog dialog = LibraryTestSupport.showReportDialog();
        // The dialog's view is a form whose first field is the description and second the email;
        // the issue is later found by that description.
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(0)).setText("audio stops");
        ((EditText) form.getChildAt(1)).setText("listener@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // All three must hold: the issue exists, its status is completed, and the send queue is
        // empty, which shows cleanup after the upload is done.
        LibraryTestSupport.waitUntil("bundle sent and cleaned up", () -> issue("audio stops") != null
                && "completed".equals(issue("audio stops").status)
                && environment.getPreferences().getGenerationInfosToSend().isEmpty());

        JalvibexApi.Issue issue = issue("audio stops");
        assertEquals("listener@example.com", issue.request.get("reporter_email").getAsString());
        assertEquals("Manual", issue.request.get("source").getAsString());
        // The address is also kept in preferences as the last one used.
        assertEquals("listener@example.com", environment.getPreferences().getLastEmail());

        // Maps each entry name in the uploaded zip to its text.
        Map<String, String> bundle = LibraryTestSupport.unzip(issue.bundle);
        JsonObject manifest = JsonParser.parseString(bundle.get("manifest.json")).getAsJsonObject();
        // UserDisabled because consent was refused in setup, which is also why no finalVideo.mp4
        // is bundled.
        assertEquals("UserDisabled", manifest.get("no_video_reason").getAsString());
        assertEquals(8, manifest.getAsJsonArray("files").size());
        assertFalse(bundle.containsKey("finalVideo.mp4"));
        assertTrue(bundle.get("events.user.json").contains("\"name\":\"station_selected\""));
        assertTrue(bundle.get("logs.json").contains("\"message\":\"playing Radio Uno\""));
        assertTrue(bundle.get("traces.system.json").contains("\"name\":\"app_state\""));

        // The generation's folder is the parent of its bundle path; it is deleted once the issue
        // completes.
        assertFalse("generation removed", new File(environment.getResourceStore()
                .getBundlePath(generation, null)).getParentFile().exists());
        assertEquals(generation + 1, environment.getResourceStore().getCurrentBundleGeneration());
    }

    @Test
    public void theNotificationScreenAsksForAReportOverTheHostsActivity() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        LibraryTestSupport.answerScreenCapture(Activity.RESULT_CANCELED, null);

        // The notification screen finishes as soon as it is created; the dialog it asks for
        // appears only after the main looper runs, over the host activity built just before.
        SendBundleDialogActivity notificationScreen = Robolectric.buildActivity(SendBundleDialogActivity.class).create().get();
        assertTrue(notificationScreen.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0)).setText("from the notification");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        LibraryTestSupport.waitUntil("issue created", () -> issue("from the notification") != null);
        // Same flow as the dialog test, but the source is Notification instead of Manual.
        assertEquals("Notification", issue("from the notification").request.get("source").getAsString());
    }
}
