/*
 * Checks two parts of recording. The first registers a pass-through AVC encoder, starts a host
 * activity marked FLAG_SECURE and grants consent with a built projection token. It then draws
 * three frames onto the capture reader's surface and waits for a fragment with video whose length
 * is a whole number of NV12 frames. The second writes three 40 s fragment files by hand and checks
 * that the store picks only the newest ones. The helpers find the first fragment with video, build
 * the consent intent and read a private field by reflection.
 */
package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ImageReader;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.view.Surface;
import android.view.WindowManager;

import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.util.FileUtils;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Map;

import stubserver.StubServer;

/**
 * Recording with consent: frames of the screen (Robolectric's ImageReader) encoded (its MediaCodec, MediaMuxer) into
 * video fragments. The host's screen is a secure one: its frames are recorded as black placeholders, since
 * Robolectric's images have no pixel planes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleHostApplication.class)
public class VideoRecordingTest {

    @BeforeClass
    public static void stubs() throws Exception {
        StubServer.startForJvm();
    }

    @After
    public void reset() throws Exception {
        LibraryTestSupport.reset();
    }

    @Test
    public void withConsentTheScreenIsEncodedIntoVideoFragments() throws Exception {
        // The device's encoder: Robolectric's codec passes the frames through.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(4 << 20, 4 << 20, (in, out) -> out.put(in)));
        JalvibexEnvironment environment = JalvibexEnvironment.getInstance();
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).create();
        // The secure flag is set after create and before the window is shown, so the library finds
        // a secure screen.
        host.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        host.start().postCreate(null).resume().visible();
        host.pause();
        // RESULT_OK with a projection token grants consent, unlike the refused answer in the
        // report tests.
        LibraryTestSupport.answerScreenCapture(Activity.RESULT_OK, consent());
        host.resume();

        // The capture's private ImageReader is read by reflection; drawing on its surface feeds
        // frames to the recorder in place of the screen.
        ImageReader reader = (ImageReader) field(ScreenCapture.getInstance(), "mImageReader");
        Surface screen = reader.getSurface();
        // Three frames 150 ms apart; each unlockCanvasAndPost hands one image to the reader.
        for (int i = 0; i < 3; ++i) {
            Canvas canvas = screen.lockCanvas(null);
            canvas.drawColor(Color.rgb(200, 30, 30));
            screen.unlockCanvasAndPost(canvas);
            Thread.sleep(150);
        }
        // A fragment counts once its entry has HasVideo and its file is non-empty.
        LibraryTestSupport.waitUntil("a video fragment", () -> videoFragment(environment) != null
                && new File(videoFragment(environment)).length() > 0);
        assertTrue(environment.isSecureMode());

        String fragment = videoFragment(environment);
        // Capture is stopped before the entry is read, whose DurationMs must then be positive.
        ScreenCapture.getInstance().stop();
        VideoInfoItem item = environment.getCurrentVideoInfo().get(fragment);
        assertTrue(item.DurationMs != null && item.DurationMs > 0);
        assertTrue(new File(fragment).getName().matches("videoFragment_\\d+\\.mp4"));
        // Whole NV12 placeholder frames of the 320x470 dp screen went through the codec into the fragment
        // (the reader hands over the latest frame, so some may be skipped).
        long frameSize = 320 * 470 * 3 / 2;
        long length = new File(fragment).length();
        // For example three frames give 676800 bytes and 676800 % 225600 == 0; a partial frame
        // would leave a remainder.
        assertTrue(length + " bytes", length >= frameSize && length % frameSize == 0);
    }

    @Test
    public void aBundleTakesTheLastFragmentsUpToTheLongestVideo() throws Exception {
        JalvibexEnvironment environment = JalvibexEnvironment.getInstance();
        ResourceStore store = environment.getResourceStore();
        for (long start = 1000; start <= 81000; start += 40000) { // three fragments of 40 s; the video keeps 60 s
            // Fragment files are named by start time, so the one starting at 81000 is the newest.
            File fragment = new File(store.getVideoFragmentPath(start, "mp4", false));
            assertTrue(FileUtils.createNewFileSilently(fragment, true));
            VideoInfoItem item = new VideoInfoItem(start, false);
            item.DurationMs = 40000L;
            environment.getCurrentVideoInfo().put(fragment.getPath(), item);
        }
        // Of 120 s of fragments only two come back, newest last; the one starting at 1000 falls
        // outside.
        String[] fragments = store.getVideoFragmentFiles(store.getCurrentBundleGeneration(), "mp4");
        assertEquals(2, fragments.length);
        assertTrue(fragments[1].endsWith("videoFragment_81000.mp4"));
    }

    /**
     * First entry with HasVideo, or null; entries without video are skipped.
     */
    private static String videoFragment(JalvibexEnvironment environment) {
        for (Map.Entry<String, VideoInfoItem> entry : environment.getCurrentVideoInfo().getEntries()) {
            if (entry.getValue().HasVideo) return entry.getKey();
        }
        return null;
    }

    /** The consent screen's answer: a projection token (the device's; a stand-in that grants everything). */
    private static Intent consent() {
        Binder token = new Binder();
        // Every call on the proxy gets an answer: asBinder returns the token, boolean methods
        // true, int 0, long 0, and all others null.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (method.getName().equals("asBinder")) return token;
                    if (type == boolean.class) return true;
                    if (type == int.class) return 0;
                    if (type == long.class) return 0L;
                    return null;
                });
        // Attaching the proxy makes a local interface lookup on this binder return it in-process.
        token.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        // The platform's projection manager reads the token from this extra.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
