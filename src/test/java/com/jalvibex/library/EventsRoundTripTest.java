/*
 * Starts the library and points its events manager at a video fragment file that starts at
 * timestamp 1000, then adds one touch and several trace values. Once the storage worker has
 * written them and the files are closed, the manager writes the bundle's touches JSON and
 * user-traces JSON from that fragment list. Gson reads both files back for checking. The @After
 * hook resets the library's statics so the next test starts it fresh.
 */
package com.jalvibex.library;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.jalvibex.library.events.EventsManager;
import com.jalvibex.library.serverapi.data.event.Trace;
import com.jalvibex.library.serverapi.data.event.TouchEvent;
import com.jalvibex.library.serverapi.data.event.TouchFile;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.serverapi.data.event.TraceFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** Touches and traces kept in a fragment file (Java-serialized batches) come back as the bundle's JSON. */
@RunWith(RobolectricTestRunner.class)
public class EventsRoundTripTest {

    @After
    public void reset() throws Exception {
        // Clears the library's statics and stops its workers.
        LibraryTestSupport.reset();
    }

    @Test
    public void touchesAndTracesSurviveTheFragmentFile() throws Exception {
        Jalvibex.start(RuntimeEnvironment.getApplication(), "fmworld-test-token");
        JalvibexEnvironment environment = JalvibexEnvironment.getInstance();
        EventsManager events = environment.getEventsManager();
        // The same generation is passed to both JSON writers below.
        int generation = environment.getResourceStore().getCurrentBundleGeneration();
        // The fragment path for start time 1000 is also used as the events file, so the events are
        // kept with that fragment.
        String fragment = environment.getResourceStore().getVideoFragmentPath(1000, "mp4", false);
        // 1000 is the fragment's start; events earlier than this count as coming from before the
        // fragment.
        events.setEventsFilePath(fragment, 1000);

        TouchEvent touch = new TouchEvent(1500);
        touch.type = TouchEvent.Type.Begin.toString();
        touch.id = "7";
        touch.x = 12;
        touch.y = 34;
        events.addTouchEvent(touch);
        // At 900, this value predates the fragment start of 1000.
        events.addUserTraceEvent("volume", new TraceEvent(900).withValue(5));
        // Repeats the 5 already set, so it is not kept.
        events.addUserTraceEvent("volume", new TraceEvent(1600).withValue(5));
        events.addUserTraceEvent("volume", new TraceEvent(1700).withValue(8));
        events.addUserTraceEvent("muted", new TraceEvent(1800).withValue(true));
        // The empty task's get() is used as a wait, so the queued events are written while the
        // file is still open.
        environment.getStorageWorker().submit(() -> { }).get(); // written while the file is open
        events.closeEventsFiles();
        // The same wait lets the close finish before the file is read.
        environment.getStorageWorker().submit(() -> { }).get();

        File dir = Files.createTempDirectory("bundle").toFile();
        List<String> fragments = Collections.singletonList(fragment);
        String touchesJson = new File(dir, "touches.json").getPath();
        String tracesJson = new File(dir, "traces.user.json").getPath();
        // Both writers take the generation, the fragment list, the start time 1000 and a target
        // path.
        events.writeTouchEventsJson(generation, fragments, 1000, touchesJson);
        events.writeUserTracesToFile(generation, fragments, 1000, tracesJson);

        Gson gson = new Gson();
        TouchFile touches = gson.fromJson(new String(Files.readAllBytes(new File(touchesJson).toPath())), TouchFile.class);
        assertEquals(1, touches.version);
        // One Begin touch was added, so one event comes back with its fields and its 1500
        // timestamp unchanged.
        assertEquals(1, touches.events.size());
        TouchEvent back = touches.events.get(0);
        assertEquals("Begin", back.type);
        assertEquals("7", back.id);
        assertEquals(12, back.x);
        assertEquals(34, back.y);
        assertEquals(1500, back.timestamp);

        TraceFile traces = gson.fromJson(new String(Files.readAllBytes(new File(tracesJson).toPath())), TraceFile.class);
        // One trace per name, "volume" and "muted".
        assertEquals(2, traces.traces.length);
        for (Trace trace : traces.traces) {
            if (trace.name.equals("volume")) {
                assertEquals("number", trace.type);
                // The value from before the fragment is moved to its start; the repeated 5 was never kept.
                assertEquals(2, trace.events.size());
                // The value added at 900 now carries the fragment's start time of 1000.
                assertEquals(1000, trace.events.get(0).timestamp);
                // Gson reads a number into an untyped field as a Double, hence 5.0 rather than 5.
                assertEquals(5.0, trace.events.get(0).value);
                assertEquals(8.0, trace.events.get(1).value);
            } else {
                assertEquals("muted", trace.name);
                // The boolean trace is typed "bool", where the numeric one is "number".
                assertEquals("bool", trace.type);
                assertEquals(true, trace.events.get(0).value);
            }
        }
    }
}
