/*
 * Checks the conditions that sending rests on. Each test starts the library itself with an app
 * token, since no host application is configured. A token the stub refuses leaves the session
 * flagged invalid and a report parked in FormBundle with no bundle file. With the network off, a
 * formed bundle waits in CreateIssue through its retries and goes out once a network is set back.
 * After a restart with a session the server no longer knows, the failed try is counted on the
 * waiting generation, and generation 1000 is sent and removed like any other. The state helper
 * reads the first waiting generation's state, and the last test checks Timeouts alone.
 */
package com.jalvibex.library;

import static com.jalvibex.library.LibraryTestSupport.issue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.util.Timeouts;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import stubserver.StubServer;

/** The rules sending rests on: no sending with a rejected app token, retries with backoff, resuming on network. */
@RunWith(RobolectricTestRunner.class)
public class SendingRulesTest {

    @BeforeClass
    public static void stubs() throws Exception {
        StubServer.startForJvm();
    }

    @After
    public void reset() throws Exception {
        LibraryTestSupport.reset();
    }

    @Test
    public void aRejectedAppTokenStopsSending() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Jalvibex.start is called directly here with the token under test; a session is stored
        // even when it is refused, with isInvalid set.
        Jalvibex.start(app, "no-such-token");
        JalvibexEnvironment environment = JalvibexEnvironment.getInstance();
        LibraryTestSupport.waitUntil("session refused", () -> environment.getPreferences().getServerSession() != null);
        assertTrue(environment.getPreferences().getServerSession().isInvalid);

        Robolectric.buildActivity(Activity.class).setup();
        int generation = environment.getResourceStore().getCurrentBundleGeneration();
        LibraryTestSupport.report("rejected token");
        // Waits until the report is saved, then gives sending another 1.5 s to show nothing moves
        // past FormBundle.
        LibraryTestSupport.waitUntil("report saved", () -> state(environment) == GenerationInfo.State.FormBundle);
        Thread.sleep(1500);

        assertEquals(GenerationInfo.State.FormBundle, state(environment));
        // No bundle file was written for the generation, and the stub server holds no issue.
        assertFalse(new File(environment.getResourceStore().getBundlePath(generation, null)).exists());
        assertNull(issue("rejected token"));
    }

    @Test
    public void sendingWaitsForTheNetworkAndResumesWhenItIsBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Jalvibex.start(app, "fmworld-test-token");
        JalvibexEnvironment environment = JalvibexEnvironment.getInstance();
        LibraryTestSupport.waitUntil("session", () -> environment.getPreferences().getServerSession() != null);
        Robolectric.buildActivity(Activity.class).setup();

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored; setting null makes the library see no
        // connection.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LibraryTestSupport.report("offline report");
        // Forming the bundle needs no network, so the state reaches CreateIssue; only the server
        // call waits.
        LibraryTestSupport.waitUntil("bundle formed, issue waiting", () -> state(environment) == GenerationInfo.State.CreateIssue);
        Thread.sleep(2500); // retries after 1 s and 2 s find no network either
        assertEquals(GenerationInfo.State.CreateIssue, state(environment));
        assertNull(issue("offline report"));

        // Restoring the network is the only change; the waiting generation must then be sent
        // without any new report.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        LibraryTestSupport.waitUntil("sent once online", () -> issue("offline report") != null
                && "completed".equals(issue("offline report").status)
                && environment.getPreferences().getGenerationInfosToSend().isEmpty());
    }

    @Test
    public void aFailedSendAfterARestartKeepsTheWaitingReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Offline from the start, so the first run leaves the report in CreateIssue.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Jalvibex.start(app, "fmworld-test-token");
        Robolectric.buildActivity(Activity.class).setup();
        LibraryTestSupport.report("waiting report");
        LibraryTestSupport.waitUntil("issue waiting", () -> state(JalvibexEnvironment.getInstance()) == GenerationInfo.State.CreateIssue);

        LibraryTestSupport.reset(); // the app starts again, still offline
        Jalvibex.start(app, "fmworld-test-token");
        JalvibexEnvironment environment = JalvibexEnvironment.getInstance();
        // Waits for the session request of the new start to finish before the session below is put
        // in its place.
        SendBundleManager.getInstance().getCreateSessionTask().get();
        CreateSessionResponse expired = new CreateSessionResponse();
        expired.access_token = "expired-session"; // the server no longer knows it: the issue is refused
        environment.getPreferences().putServerSession(expired);
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Passes once the first waiting generation's SendErrorCount rises above zero while it is
        // still in the queue, so the refused try keeps the report rather than dropping it.
        LibraryTestSupport.waitUntil("the failed try counted", () -> {
            List<GenerationInfo> generations = environment.getPreferences().getGenerationInfosToSend();
            return generations != null && !generations.isEmpty() && generations.get(0).SendErrorCount > 0;
        });
    }

    @Test
    public void theThousandthGenerationIsSentAndRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Stored before start, so the library begins at generation 1000; its bundle must still be
        // sent and its folder removed.
        new JalvibexPreferences(app).putCurrentGeneration(1000);
        Jalvibex.start(app, "fmworld-test-token");
        JalvibexEnvironment environment = JalvibexEnvironment.getInstance();
        Robolectric.buildActivity(Activity.class).setup();

        LibraryTestSupport.report("generation 1000");
        LibraryTestSupport.waitUntil("sent", () -> issue("generation 1000") != null
                && "completed".equals(issue("generation 1000").status)
                && environment.getPreferences().getGenerationInfosToSend().isEmpty());
        assertFalse("generation removed", new File(environment.getResourceStore()
                .getBundlePath(1000, null)).getParentFile().exists());
    }

    @Test
    public void retryDelaysDoubleUntilTheLimit() {
        // Base 1000 ms, factor 2, limit 4: the delays are 1000, 2000, 4000, 8000, and isFinished
        // turns true only after the fourth next().
        Timeouts timeouts = new Timeouts(1000, 4, 2.0f, true);
        assertEquals(1000, timeouts.next());
        assertEquals(2000, timeouts.next());
        assertEquals(4000, timeouts.next());
        assertFalse(timeouts.isFinished());
        assertEquals(8000, timeouts.next());
        assertTrue(timeouts.isFinished());
        // reset starts the sequence again from the base delay.
        timeouts.reset();
        assertEquals(1000, timeouts.next());
    }

    /**
     * State of the first generation waiting to be sent, or null when the list is null or empty.
     */
    private static GenerationInfo.State state(JalvibexEnvironment environment) {
        List<GenerationInfo> generations = environment.getPreferences().getGenerationInfosToSend();
        return generations == null || generations.isEmpty() ? null : generations.get(0).BundleState;
    }
}
