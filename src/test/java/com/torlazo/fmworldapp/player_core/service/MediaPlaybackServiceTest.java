/*
 * Drives MediaPlaybackService under Robolectric by calling its session callback directly, then
 * reads the outcome from a MediaControllerCompat's playback state and from the title of the
 * service's last foreground notification. Before each service is set up, a test fills DataManager,
 * or in the car test sets a bundle so the catalogue comes from the stub server. It also registers
 * the stream URLs with ShadowMediaPlayer, either as failing or as one-hour streams that take 100
 * ms to prepare. Preparation is timed on the main looper, so a play or skip is followed by running
 * that looper past the 100 ms before the state or title is asserted.
 */
package com.torlazo.fmworldapp.player_core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.gson.Gson;
import com.torlazo.fmworldapp.AppStart;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.objects.api.BundleObject;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.objects.api.Stream;
import com.torlazo.fmworldapp.player_core.service.contentcatalogs.MusicProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackServiceTest {

    /**
     * Stream of the first radio in the skip test; that test registers media info for it, so it
     * prepares instead of failing.
     */
    private static final String STREAM = "http://stream.radio.example/sette.mp3";

    @Before
    public void startStubServer() throws Exception {
        // the listening-session calls of onPlay go to the stub server, never to the network
        StubServer.startForJvm();
    }

    /**
     * Builds a radio with exactly one stream, which is the one the tests register with
     * ShadowMediaPlayer through getStreams().get(0); the image URL ends in the id followed by
     * .png.
     */
    private static Radio radio(int id, String name, String url) {
        Radio radio = new Radio();
        radio.setId(id);
        radio.setName(name);
        radio.setImageUrl("http://img.radio.example/" + id + ".png");
        Stream stream = new Stream();
        stream.setUrl(url);
        ArrayList<Stream> streams = new ArrayList<>();
        streams.add(stream);
        radio.setStreams(streams);
        return radio;
    }

    // Robolectric's framework MediaController does not reach the session: the test calls the session's
    // callback as the framework would for the transport controls
    private static MediaPlaybackService.MediaSessionCallback session(MediaPlaybackService service) throws Exception {
        // Read by reflection because the callback field is private; the name must match the
        // service's field or getDeclaredField throws NoSuchFieldException.
        java.lang.reflect.Field callback = MediaPlaybackService.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        return (MediaPlaybackService.MediaSessionCallback) callback.get(service);
    }

    private static int state(MediaControllerCompat controller) {
        // Idles the main looper first so that playback-state updates posted there have reached the
        // controller before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.getPlaybackState().getState();
    }

    private static String title(MediaPlaybackService service) {
        // Reads the title from the service's most recent startForeground notification, which the
        // tests use to tell which radio is playing.
        return shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void stopsWhenTheStreamCannotBePlayed() throws Exception {
        ArrayList<Radio> radios = new ArrayList<>();
        radios.add(radio(9, "Radio Nove", "http://stream.radio.example/nove.mp3"));
        DataManager.getInstance().updateCurrentArrayOfMedia(radios);
        // ShadowMediaPlayer throws this IOException when the service sets this URL as data source,
        // so the stream never prepares.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://stream.radio.example/nove.mp3"),
                new java.io.IOException("unreachable"));

        MediaPlaybackService service = Robolectric.setupService(MediaPlaybackService.class);
        MediaControllerCompat controller = new MediaControllerCompat(service, service.getSessionToken());

        // The media id is the radio id as a string, so "9" selects the radio added above.
        session(service).onPlayFromMediaId("9", new Bundle());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state(controller));
    }

    @Test
    public void inTheCarBrowsesTheBundleCatalogueAndSkipsToTheNextRadio() throws Exception {
        // Car mode is set on the UI mode manager before the service is bound and browsed, and the
        // root asserted below is the one the browser gets in this mode.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        // Only id and token are set; the stub server answers the catalogue request made for this
        // bundle.
        DataManager.getInstance().setCurrentBundle(new Gson().fromJson("{\"id\":1,\"token\":\"b7f3c1a2-it\"}", BundleObject.class));
        // Ids 1001 and 1002 are the first two radios of the stub catalogue asserted below; each
        // gets a one-hour stream that prepares after 100 ms.
        for (String id : new String[]{"1001", "1002"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://streams.radio-backend.example/live/" + id + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(3_600_000, 100));

        // the car's media browser connects to the service and browses its root (the catalogue comes from the
        // backend, on OkHttp's thread)
        MediaPlaybackService service = AppStart.bindPlaybackService(RuntimeEnvironment.getApplication());
        MediaControllerCompat controller = new MediaControllerCompat(service, service.getSessionToken());
        List<MediaBrowserCompat.MediaItem> children = new ArrayList<>();
        // A one-element array lets the anonymous connection callback reach the browser, which is
        // assigned after the callback is created and so cannot be captured as a plain local.
        MediaBrowserCompat[] car = new MediaBrowserCompat[1];
        car[0] = new MediaBrowserCompat(RuntimeEnvironment.getApplication(),
                new ComponentName(RuntimeEnvironment.getApplication(), MediaPlaybackService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        car[0].subscribe(car[0].getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
                            @Override
                            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) {
                                children.addAll(items);
                            }
                        });
                    }
                }, null);
        car[0].connect();
        // Polls up to 100 rounds of 50 ms real sleep, about 5 s, because the children are produced
        // on another thread; idling the main looper each round delivers the connection and
        // subscription callbacks.
        for (int i = 0; i < 100 && children.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("__ROOT__", car[0].getRoot());
        assertEquals("Radio Adriatica", children.get(0).getDescription().getTitle().toString());
        assertEquals("Onda Tirrena", children.get(1).getDescription().getTitle().toString());
        assertTrue(children.get(0).isPlayable());

        // Running 200 ms of looper time passes the 100 ms preparation delay registered for 1001's
        // stream.
        session(service).onPlayFromMediaId("1001", new Bundle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(controller));
        assertEquals("Radio Adriatica", title(service));

        // From 1001 the next radio in the catalogue is 1002, whose stream is also registered.
        session(service).onSkipToNext();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(controller));
        assertEquals("Onda Tirrena", title(service));

        // voice: "play jazz lagoon" plays the radio whose name matches best
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://streams.radio-backend.example/live/1006.mp3"),
                new ShadowMediaPlayer.MediaInfo(3_600_000, 100));
        // The search result is not immediate, so the loop polls the notification title with both a
        // real 50 ms sleep and 50 ms of looper time per round, up to 100 rounds.
        session(service).onPlayFromSearch("jazz lagoon", new Bundle());
        for (int i = 0; i < 100 && !"Jazz Lagoon".equals(title(service)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Runs past the 100 ms preparation of 1006's stream so it has prepared before the state is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(controller));
        assertEquals("Jazz Lagoon", title(service));
    }

    /**
     * setQueueFromSearch reports through its boolean whether a queue was built; false means no
     * radio matched the query.
     */
    @Test
    public void aVoiceSearchThatFindsNoRadioFindsNothing() {
        // the catalogue not loaded yet, as before the backend answers
        assertFalse(new MusicProvider().setQueueFromSearch("radio che non esiste", new Bundle()));
    }

    @Test
    public void skippingBackFromTheFirstRadioStaysOnItAndOnFromTheLastGoesBackToTheFirst() throws Exception {
        ArrayList<Radio> radios = new ArrayList<>();
        radios.add(radio(7, "Radio Sette", STREAM));
        radios.add(radio(8, "Radio Otto", "http://stream.radio.example/otto.mp3"));
        // the radio page keeps the radios it loaded in DataManager, where a skip finds the next one
        DataManager.getInstance().setRadios(radios);
        // Both lists get the same two radios, so the id lookup on play and the neighbour lookup on
        // skip see the same order: Sette first, Otto last.
        DataManager.getInstance().updateCurrentArrayOfMedia(radios);
        for (Radio radio : radios)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(radio.getStreams().get(0).getUrl()),
                    new ShadowMediaPlayer.MediaInfo(3_600_000, 100));
        MediaPlaybackService service = Robolectric.setupService(MediaPlaybackService.class);

        // No idle between play and skip: both calls run before preparation ends, and only the
        // title after the skip is asserted.
        session(service).onPlayFromMediaId("7", new Bundle());
        // From the first radio, previous stays on Sette instead of wrapping round to Otto.
        session(service).onSkipToPrevious();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Radio Sette", title(service));

        session(service).onPlayFromMediaId("8", new Bundle());
        // From Otto, the last radio, next wraps round to Sette, the first.
        session(service).onSkipToNext();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Radio Sette", title(service));
    }
}
