package com.torlazo.fmworldapp.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class IcyStreamMetaTest {

    @BeforeClass
    public static void startStubServer() throws Exception {
        StubServer.startForJvm();
    }

    @Test
    public void readsTheStreamTitleAfterIcyMetaintBytesAndSplitsArtistAndTitle() throws Exception {
        IcyStreamMeta icy = new IcyStreamMeta(new URL("http://streams.radio-backend.example/live/1001.mp3"));
        icy.refreshMeta();
        String streamTitle = icy.getStreamTitle();
        assertFalse(icy.isError());
        assertEquals(streamTitle, icy.getArtist() + " - " + icy.getTitle());
        assertTrue(streamTitle, streamTitle.matches("[^-]+ - [^-]+"));
    }

    @Test
    public void aStreamWithoutIcyMetaintIsAnErrorWithoutTitle() throws Exception {
        // an image of the backend: an answer without the icy-metaint header
        IcyStreamMeta icy = new IcyStreamMeta(new URL("http://api2.radio-backend.example/22SDK/images/radios/1001.png"));
        icy.refreshMeta();
        assertTrue(icy.isError());
        assertEquals("", icy.getStreamTitle());
        assertEquals("", icy.getArtist());
    }
}
