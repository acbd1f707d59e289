/*
 * Drives the app under Robolectric from the launcher to MainActivity with a loaded radio grid and
 * the playback service bound, then offers helpers the tests use to click, read and wait. start()
 * must run first, because controls(), sessionMetadata(), grid(), clickFirstCell() and
 * routeTransportControls() read the main and service fields it fills. Several helpers reach
 * private fields such as mMediaBrowserHelper, mSession, mMediaController, mMetadata and
 * mSessionBinder by reflection, so renaming those fields breaks these helpers at run time, not at
 * compile time. idle and waitFor advance the main looper's clock in steps while the real thread
 * sleeps, so background HTTP answers from the stub server can arrive between steps.
 */
package com.torlazo.fmworldapp.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torlazo.fmworldapp.AppStart;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.player_core.client.MediaBrowserHelper;
import com.torlazo.fmworldapp.player_core.service.MediaPlaybackService;
import com.torlazo.fmworldapp.utils.HelperManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The app from its start (stub server running) to MainActivity with the radio grid, its playback service bound. */
class Listening {
    /**
     * Set by start(); sessionMetadata() and routeTransportControls() read the session inside this
     * service instance.
     */
    MediaPlaybackService service;
    /**
     * Set by start(); the activity whose helper, grid and mini player the tests reach.
     */
    MainActivity main;

    static Listening start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HelperManager.setBoschService(app, false);
        Listening l = new Listening();
        // Keeps the bound service instance, so tests can read its session and its foreground
        // notification.
        l.service = AppStart.bindPlaybackService(app);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent next = null;
        // Polls up to 150 times, with 100 ms of looper time each (15 s of clock in all), for the
        // launcher to start its next activity, and stops at the first intent found.
        for (int i = 0; i < 150 && next == null; i++) {
            idle(100);
            next = shadowOf(app).getNextStartedActivity();
        }
        l.main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The grid must have at least one item before clickFirstCell() can find position 0 and
        // before the radio list below is read.
        waitFor(() -> l.grid() != null && l.grid().getAdapter() != null && l.grid().getAdapter().getItemCount() > 0);
        // Runs after MainActivity is set up, because the activity's helper must already hold its
        // media controller.
        l.routeTransportControls();
        // every stream of the grid answers after 100 ms and runs for an hour
        for (Radio radio : DataManager.getInstance().getCurrentArrayRadios())
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(radio.getStreams().get(0).getUrl()),
                    new ShadowMediaPlayer.MediaInfo(3_600_000, 100));
        return l;
    }

    /**
     * Calls on these controls reach the service's session through the proxy binder that
     * routeTransportControls() installed.
     */
    MediaControllerCompat.TransportControls controls() throws Exception {
        Field helperField = MainActivity.class.getDeclaredField("mMediaBrowserHelper");
        helperField.setAccessible(true);
        return ((MediaBrowserHelper) helperField.get(main)).getTransportControls();
    }

    /** The metadata the session holds (Robolectric's framework controller doesn't read it back). */
    MediaMetadataCompat sessionMetadata() throws Exception {
        Field sessionField = MediaPlaybackService.class.getDeclaredField("mSession");
        sessionField.setAccessible(true);
        Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
        impl.setAccessible(true);
        Object session = impl.get(sessionField.get(service));
        Class<?> type = session.getClass();
        // Climbs from the implementation class to the first superclass that declares mMetadata; if
        // no class declares it, getSuperclass() ends at null and the loop throws
        // NullPointerException.
        while (!Arrays.stream(type.getDeclaredFields()).anyMatch(f -> f.getName().equals("mMetadata")))
            type = type.getSuperclass();
        Field metadata = type.getDeclaredField("mMetadata");
        metadata.setAccessible(true);
        return (MediaMetadataCompat) metadata.get(session);
    }

    /** Robolectric runs no service the app starts: starts the last one the app asked for of this class. */
    static <T extends Service> ServiceController<T> startedService(Class<T> type) {
        // Drains the whole queue of started-service intents and keeps the last one for this class,
        // so intents for other classes are consumed as well; if none matches, started stays null.
        Intent started = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (type.getName().equals(next.getComponent().getClassName()))
                started = next;
        // Creates the service, then delivers one start command with flags 0 and start id 1, as a
        // real start would.
        return Robolectric.buildService(type, started).create().startCommand(0, 1);
    }

    /**
     * Collects text depth-first, one line per TextView; a TextView's own children are not visited,
     * and leaves that are not TextViews add nothing.
     */
    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    void clickFirstCell() {
        // Position 0 must be laid out; otherwise findViewHolderForAdapterPosition returns null and
        // the click throws NullPointerException.
        grid().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.radio_cell).performClick();
    }

    RecyclerView grid() {
        return main.findViewById(R.id.normal_radio_view);
    }

    /** Lets the clock run on by the given time while background work (HTTP to the stub server) answers. */
    static void idle(long millis) throws InterruptedException {
        // Runs every main-looper task that falls due within this span of fake time; the real 50 ms
        // sleep then lets other threads post their results back to the looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(50);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of idle(100), so about 10 s of looper time; it returns without
        // failing if the condition never holds, and the caller's assertion reports the failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) idle(100);
        // Runs any tasks already due, so views reflect the state that ended the wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric has no system server to carry a MediaController's transport controls to the session: the
     * activity's controller gets a binder that hands each call to the service's session, as the system server does.
     */
    void routeTransportControls() throws Exception {
        Field helperField = MainActivity.class.getDeclaredField("mMediaBrowserHelper");
        helperField.setAccessible(true);
        Object helper = helperField.get(main);
        Field controllerField = MediaBrowserHelper.class.getDeclaredField("mMediaController");
        controllerField.setAccessible(true);
        MediaControllerCompat compat = (MediaControllerCompat) controllerField.get(helper);
        MediaController controller = (MediaController) compat.getMediaController();
        Field sessionField = MediaPlaybackService.class.getDeclaredField("mSession");
        sessionField.setAccessible(true);
        MediaSession session = (MediaSession) ((MediaSessionCompat) sessionField.get(service)).getMediaSession();
        // A dynamic proxy of the hidden session-controller interface stands in for the system
        // server's binder.
        Class<?> binderType = Class.forName("android.media.session.ISessionController");
        Object binder = Proxy.newProxyInstance(binderType.getClassLoader(), new Class<?>[]{binderType}, (proxy, method, args) -> {
            // Turns a binder method name into the session's dispatch name, for example "play" into
            // "dispatchPlay" and "skipToNext" into "dispatchSkipToNext".
            String name = "dispatch" + Character.toUpperCase(method.getName().charAt(0)) + method.getName().substring(1);
            for (Method dispatch : MediaSession.class.getDeclaredMethods()) {
                // Takes the first declared method with that name and the same argument count.
                if (dispatch.getName().equals(name) && dispatch.getParameterCount() == args.length) {
                    Object[] call = Arrays.copyOf(args, args.length);
                    // The first argument is swapped for a RemoteUserInfo that names the app's
                    // package with pid and uid 0, as the dispatch methods expect the caller first.
                    call[0] = new MediaSessionManager.RemoteUserInfo(main.getPackageName(), 0, 0);
                    dispatch.setAccessible(true);
                    return dispatch.invoke(session, call);
                }
            }
            // Binder calls with no matching dispatch method return null.
            return null;
        });
        Field sessionBinder = MediaController.class.getDeclaredField("mSessionBinder");
        sessionBinder.setAccessible(true);
        // From here on, each transport call from the activity's controller goes through the proxy
        // above.
        sessionBinder.set(controller, binder);
    }
}
