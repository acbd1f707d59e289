package com.torlazo.fmworldapp.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.manager.DataManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Casting the radio and the TV channels to a cast device. */
@RunWith(RobolectricTestRunner.class)
public class GoogleCastTest {

    @BeforeClass
    public static void startStubServer() throws Exception {
        StubServer.startForJvm();
    }

    /**
     * androidx's media router is a static of the class loader that Robolectric keeps for several test classes, while
     * the framework router under it is reset for each test: start from a new one, as a new process would.
     */
    @Before
    public void newMediaRouter() throws Exception {
        java.lang.reflect.Field global = MediaRouter.class.getDeclaredField("sGlobal");
        global.setAccessible(true);
        global.set(null, null);
    }

    /** A cast device on the network, as Play services publishes it to the media router. */
    static class CastDevice extends MediaRouteProvider {
        CastDevice(Context context) {
            super(context);
            IntentFilter cast = new IntentFilter();
            cast.addCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID));
            setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(new MediaRouteDescriptor.Builder("salotto", "TV del salotto")
                    .addControlFilter(cast).setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE).build()).build());
        }

        @Override
        public RouteController onCreateRouteController(String routeId) {
            return new RouteController() { };
        }
    }

    @Test
    public void aCastSessionPlaysTheRadioAndTheChannelOnTheReceiver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = AppFlow.startMain();
        assertEquals(View.GONE, main.findViewById(R.id.google_cast_button).getVisibility());
        // the Google Cast switch of the settings page
        main.findViewById(R.id.nav_2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.switch_5).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.google_cast_button).getVisibility());
        main.findViewById(R.id.nav_3).performClick();
        RecyclerView grid = PlayerVideoViewActivityTest.grid(main, null);
        PlayerVideoViewActivityTest.tap(grid, 0);

        MediaRouter router = MediaRouter.getInstance(app);
        router.addProvider(new CastDevice(app));
        shadowOf(Looper.getMainLooper()).idle();
        for (MediaRouter.RouteInfo route : router.getRoutes())
            if (route.getName().equals("TV del salotto")) route.select();
        shadowOf(Looper.getMainLooper()).idle();
        // the session took over the radio: (Robolectric's media controller does not reach the playback service, so the
        // radio is not playing locally) the next tap plays on the receiver
        PlayerVideoViewActivityTest.tap(grid, 1);
        shadowOf(Looper.getMainLooper()).idle();
        RemoteMediaClient receiver = CastContext.getSharedInstance(app).getSessionManager().getCurrentCastSession().getRemoteMediaClient();
        assertEquals(DataManager.getInstance().getCurrentRadio().getName(), title(receiver.getMediaInfo()));

        main.findViewById(R.id.nav_5).performClick();
        PlayerVideoViewActivityTest.tap(PlayerVideoViewActivityTest.grid(main, "Radio Adriatica TV"), 1);
        Intent video = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(PlayerVideoViewActivity.class, video).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Rete Notizie 24 Video", title(receiver.getMediaInfo()));
        Intent controls = shadowOf(app).getNextStartedActivity();
        assertEquals(ExpandedControlsActivity.class.getName(), controls.getComponent().getClassName());
    }

    private static String title(MediaInfo media) {
        return media.getMetadata().getString(MediaMetadata.KEY_TITLE);
    }
}
