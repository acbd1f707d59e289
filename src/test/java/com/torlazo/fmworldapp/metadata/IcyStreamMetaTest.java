/*
 * Checks the ICY metadata reader and the cover download against the stub HTTP server that every
 * test in the class shares. Each reader test builds an IcyStreamMeta on a URL, calls refreshMeta,
 * and only then reads the title, artist or error flag. The stub answers some hosts with canned
 * streams; one test registers its own host to control the exact bytes. The last test drives
 * MetadataRetriever, whose image callback is delivered through the main looper.
 */
package com.torlazo.fmworldapp.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class IcyStreamMetaTest {

    @BeforeClass
    public static void startStubServer() throws Exception {
        // Started once for the class; later calls to startForJvm return the same running server,
        // which the tests use to register extra hosts.
        StubServer.startForJvm();
    }

    @Test
    public void readsTheStreamTitleAfterIcyMetaintBytesAndSplitsArtistAndTitle() throws Exception {
        IcyStreamMeta icy = new IcyStreamMeta(new URL("http://streams.radio-backend.example/live/1001.mp3"));
        icy.refreshMeta();
        String streamTitle = icy.getStreamTitle();
        assertFalse(icy.isError());
        // The stream title must be split at its " - " so that joining artist and title with that
        // separator rebuilds it exactly.
        assertEquals(streamTitle, icy.getArtist() + " - " + icy.getTitle());
        assertTrue(streamTitle, streamTitle.matches("[^-]+ - [^-]+"));
    }

    @Test
    public void aTitleThatFillsItsMetadataBlocksIsReadWhole() throws Exception {
        // 16 bytes of audio, then 2 blocks of 16 bytes that the metadata fills with no padding
        byte[] meta = "StreamTitle='Zucchero - Baila!';".getBytes(StandardCharsets.ISO_8859_1);
        // The ICY metadata block follows 16 bytes of audio. The length byte at index 16 counts
        // 16-byte blocks, so 2 means 32 bytes, and "StreamTitle='Zucchero - Baila!';" is exactly
        // 32 bytes long, which leaves no padding to trim.
        byte[] stream = new byte[16 + 1 + meta.length];
        stream[16] = 2;
        System.arraycopy(meta, 0, stream, 17, meta.length);
        StubServer.startForJvm().register("icy.radio.example", request -> {
            StubServer.Response response = new StubServer.Response(200, "audio/mpeg", stream);
            // This value must match the 16 audio bytes placed before the length byte, or the
            // reader would look for metadata at the wrong offset.
            response.headers.put("icy-metaint", "16");
            return response;
        });
        IcyStreamMeta icy = new IcyStreamMeta(new URL("http://icy.radio.example/live.mp3"));
        icy.refreshMeta();
        assertEquals("Zucchero - Baila!", icy.getStreamTitle());
    }

    @Test
    public void aStreamWithoutIcyMetaintIsAnErrorWithoutTitle() throws Exception {
        // an image of the backend: an answer without the icy-metaint header
        IcyStreamMeta icy = new IcyStreamMeta(new URL("http://api2.radio-backend.example/22SDK/images/radios/1001.png"));
        // The image response has no icy-metaint header, so the reader must flag an error and leave
        // title and artist as empty strings rather than null.
        icy.refreshMeta();
        assertTrue(icy.isError());
        assertEquals("", icy.getStreamTitle());
        assertEquals("", icy.getArtist());
    }

    @Test
    public void aCoverUrlIsDownloadedWhenImagesAreOn() throws Exception {
        // The activity is set statically before the retriever is built.
        MetadataRetriever.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        MetadataRetriever retriever = new MetadataRetriever("http://streams.radio-backend.example/live/1001.mp3", 10);
        List<String> covers = new ArrayList<>();
        retriever.setOnMetadataListener(new MetadataRetriever.OnMetadataListener() {
            public void onMetadata(String url, String artist, String title, String albumTitle) { }
            public void onMetadataImageUrl(String imageUrl) { }
            public void onMetadataImage(String imageUrl, Bitmap bitmap) { covers.add(imageUrl); }
        });
        retriever.setDownloadImage(true);
        String cover = "http://cover.radio-services.example:3258/covers/track/Mare.png";
        retriever.downloadCoverFromUrl(cover);
        // Polls for up to 100 rounds of 50 ms, about 5 seconds in all. Each round idles the main
        // looper so that an image callback posted there can run.
        for (int i = 0; i < 100 && covers.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of(cover), covers);
    }
}
