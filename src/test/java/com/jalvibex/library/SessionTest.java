/*
 * Checks that starting the example host application opens a server session by app token. The start
 * happens through the @Config application, so the test only waits until the preferences hold a
 * session. It then expects the stub's "session-" token prefix and no invalid flag.
 */
package com.jalvibex.library;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** The session with the server, by app token. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleHostApplication.class)
public class SessionTest {

    @BeforeClass
    public static void stubs() throws Exception {
        StubServer.startForJvm();
    }

    @After
    public void reset() throws Exception {
        LibraryTestSupport.reset();
    }

    @Test
    public void theHostsStartOpensASessionForItsToken() throws Exception {
        JalvibexPreferences preferences = JalvibexEnvironment.getInstance().getPreferences();
        LibraryTestSupport.waitUntil("session", () -> preferences.getServerSession() != null);

        CreateSessionResponse session = preferences.getServerSession();
        assertTrue(session.access_token.startsWith("session-"));
        assertFalse(session.isInvalid);
    }
}
