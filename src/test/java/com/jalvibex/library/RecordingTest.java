/*
 * Records one session under Robolectric and checks what the uploaded bundle contains.
 * ExampleHostApplication starts the library, the stub server runs for the JVM, and a library reset
 * ends each test. The test first declines screen capture and waits for the first fragment. It then
 * touches the overlay dialog over a host activity, makes three HTTP calls through the library's
 * hooks, and adds a user event, a trace and a log. Finally it files a report, unzips the bundle
 * the stub server received with the issue, and searches each file for the entries these steps
 * should have produced.
 */
package com.jalvibex.library;

import static com.jalvibex.library.LibraryTestSupport.issue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonParser;
import com.jalvibex.library.events.EventsManager;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.events.ListenTouchesDialog;
import com.jalvibex.library.network.OkHttpInterceptor;
import com.jalvibex.library.network.OldOkHttpInterceptor;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import stubserver.StubServer;

/** What a session records, read back from the bundle it is sent in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleHostApplication.class)
public class RecordingTest {

    /**
     * Session endpoint on the stub server; its response carries the access_token used for the
     * issue request.
     */
    private static final String SESSION_URL = "https://api.jalvibex.com/v1/sessions";
    /**
     * Body for both session calls; the issue request below sends the same app_token.
     */
    private static final String SESSION_BODY = "{\"app_token\":\"fmworld-test-token\"}";

    @BeforeClass
    public static void stubs() throws Exception {
        StubServer.startForJvm();
    }

    @After
    public void reset() throws Exception {
        LibraryTestSupport.reset();
    }

    @Test
    public void touchesLifecycleTracesNetworkAndUserDataGoIntoTheGeneration() throws Exception {
        // Already started by ExampleHostApplication.onCreate under this @Config.
        JalvibexEnvironment environment = JalvibexEnvironment.getInstance();
        ActivityController<Activity> hostController = Robolectric.buildActivity(Activity.class).setup();
        Activity host = hostController.get();
        View hostContent = new View(host);
        AtomicInteger hostTouches = new AtomicInteger();
        // Counts every touch and returns true, since the counter is above 0 after the increment.
        hostContent.setOnTouchListener((v, event) -> hostTouches.incrementAndGet() > 0);
        host.setContentView(hostContent);
        // The library's consent screen covers the host, so the host is paused first.
        hostController.pause(); // under the consent screen
        // RESULT_CANCELED declines capture, so no video is recorded.
        LibraryTestSupport.answerScreenCapture(Activity.RESULT_CANCELED, null);
        // The first fragment entry shows that recording is running before anything happens in the
        // host.
        LibraryTestSupport.waitUntil("first fragment", () -> !environment.getCurrentVideoInfo().getEntries().isEmpty());
        // The host returns to the front with window focus before the overlay is looked up.
        hostController.resume().windowFocusChanged(true);

        // A touch on the overlay over the host's activity.
        ListenTouchesDialog overlay = null;
        // Picks the ListenTouchesDialog owned by the host from all dialogs shown so far.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ListenTouchesDialog && dialog.getOwnerActivity() == host) overlay = (ListenTouchesDialog) dialog;
        }
        assertNotNull(overlay);
        long now = SystemClock.uptimeMillis();
        // Down, move and up at 0, 10 and 20 ms; the bundle should then hold Begin, Move and End
        // touches.
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 150, 260, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 150, 260, 0));

        // HTTP through the three hooks; the last one files an issue (201 Created).
        okhttp3.OkHttpClient okHttp3 = new okhttp3.OkHttpClient.Builder().addInterceptor(new OkHttpInterceptor()).build();
        String session;
        // First hook: the OkHttp 3 interceptor.
        try (okhttp3.Response response = okHttp3.newCall(new okhttp3.Request.Builder().url(SESSION_URL)
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), SESSION_BODY)).build())
                .execute()) {
            // The session response's access_token goes into the issue request below.
            session = JsonParser.parseString(response.body().string()).getAsJsonObject().get("access_token").getAsString();
        }
        com.squareup.okhttp.OkHttpClient okHttp2 = new com.squareup.okhttp.OkHttpClient();
        // Second hook: the older OkHttp interceptor; the body is closed to finish the call.
        okHttp2.interceptors().add(new OldOkHttpInterceptor());
        okHttp2.newCall(new com.squareup.okhttp.Request.Builder().url(SESSION_URL)
                .post(com.squareup.okhttp.RequestBody.create(com.squareup.okhttp.MediaType.parse("application/json"), SESSION_BODY)).build())
                .execute().body().close();
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.jalvibex.com/v1/issues").openConnection();
        // The plain URL connection still comes back as HTTPS; it is the third recorded call.
        assertTrue(connection instanceof HttpsURLConnection);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"app_token\":\"fmworld-test-token\",\"access_token\":\"" + session
                    + "\",\"description\":\"filed by URL\"}").getBytes(StandardCharsets.UTF_8));
        }
        // 201 shows the stub accepted the issue filed with the session token.
        assertEquals(201, connection.getResponseCode());
        connection.getInputStream().close();

        // The host's own events, traces and logs.
        EventsManager events = environment.getEventsManager();
        events.addUserEvent(new GeneralEvent().withName("station_selected"));
        // The call returns a boolean, expected to be true here.
        assertTrue(events.addUserTraceEvent("volume", new TraceEvent().withValue(7)));
        events.addLog("buffer underrun", JalvibexLogLevel.Info);
        // Waits 2.1 s so the system traces are sampled twice more before the report.
        Thread.sleep(2100); // two more system samples

        LibraryTestSupport.report("recording");
        // The issue is found by its description, and both the issue and its bundle are awaited.
        LibraryTestSupport.waitUntil("bundle uploaded", () -> issue("recording") != null && issue("recording").bundle != null);
        Map<String, String> bundle = LibraryTestSupport.unzip(issue("recording").bundle);

        String touches = bundle.get("touches.json");
        // The touches file must hold all three phases; the touches text is the failure message.
        assertTrue(touches, touches.contains("\"type\":\"Begin\"") && touches.contains("\"type\":\"Move\"")
                && touches.contains("\"type\":\"End\""));
        // The overlay passed the touches on to the host's view.
        assertTrue("the touch reached the host's window", hostTouches.get() > 0);
        String systemEvents = bundle.get("events.system.json");
        assertTrue(systemEvents, systemEvents.contains("\"name\":\"ActivityResumed\""));
        String traces = bundle.get("traces.system.json");
        for (String name : new String[]{"view", "app_state", "orientation", "network", "ram_mem_system_free"}) {
            assertTrue(name, traces.contains("\"name\":\"" + name + "\""));
        }
        String network = bundle.get("events.network.json");
        // Three calls were made, and each is expected once as Before and once as Complete.
        assertEquals(network, 3, count(network, "\"type\":\"Before\""));
        assertEquals(network, 3, count(network, "\"type\":\"Complete\""));
        assertTrue(bundle.get("events.user.json").contains("station_selected"));
        assertTrue(bundle.get("traces.user.json").contains("\"name\":\"volume\""));
        // The Info log is expected with level 4.
        assertTrue(bundle.get("logs.json").contains("{\"level\":4,\"message\":\"buffer underrun\""));
    }

    /**
     * Counts occurrences of part in text. Because each search restarts one character after the
     * previous match, overlapping occurrences count too, so "aaa" holds "aa" twice.
     */
    private static int count(String text, String part) {
        int count = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) count++;
        return count;
    }
}
