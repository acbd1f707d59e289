package com.torlazo.fmworldapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.media.MediaBrowserServiceCompat;

import com.torlazo.fmworldapp.player_core.service.MediaPlaybackService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stubserver.StubServer;

/**
 * The start (not a test; surefire's default run leaves it out): launches the app's launcher activity under
 * Robolectric with the stub server running, follows each screen it opens, and saves a PNG of each screen under
 * target/screens/. Run: mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStart {

    @BeforeClass
    public static void startStubServer() throws Exception {
        StubServer.startForJvm();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        bindPlaybackService(app);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        int screens = 0;
        while (intent != null && screens < 6) {
            String name = intent.getComponent().getClassName();
            Class<? extends Activity> type;
            try {
                type = Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("SCREEN not started: " + name + " is not in the build");
                return;
            }
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            intent = settle(app);
            File png = save(activity, type.getSimpleName() + "-" + (++screens));
            System.out.println("SCREEN " + type.getSimpleName() + " -> " + png);
            // The first run's helpers (wrong-way service, then onboarding) wait for the user: close them to go on.
            View close = activity.findViewById(activity.getResources().getIdentifier("button_close", "id", app.getPackageName()));
            if (intent == null && close != null) {
                close.performClick();
                intent = settle(app);
            }
        }
    }

    /** Robolectric binds no service by itself: hand the media browser the app's playback service, as Android does. */
    public static MediaPlaybackService bindPlaybackService(Application app) {
        Intent intent = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)
                .setComponent(new ComponentName(app, MediaPlaybackService.class));
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    /** Runs the main looper while background work answers, until the screen opens another one or goes quiet. */
    private static Intent settle(Application app) throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 4000) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                shadowOf(Looper.getMainLooper()).idle();
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static File save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = 360, height = 640;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
