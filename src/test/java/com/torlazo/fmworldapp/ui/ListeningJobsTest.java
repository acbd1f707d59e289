/*
 * End-to-end Robolectric tests of listening against a stub server that is started once for the
 * class: playback from the grid, the mini player, notifications and skips, the now-playing
 * metadata, opening and closing a listening session, on-air covers, the local frequency, the sleep
 * timer, the full-screen players and address-decoding errors. Most tests begin with
 * Listening.start(), and some record every MediaPlayer through ShadowMediaPlayer's create
 * listener, so the last one recorded is the current stream. Some tests replace a host's handler on
 * the stub server with a wrapper and register the earlier handler again afterwards. Services the
 * app starts are run by hand through Listening.startedService and are destroyed in finally blocks.
 */
package com.torlazo.fmworldapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;
import android.os.Looper;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.http.API;
import com.torlazo.fmworldapp.manager.ConnectionManager;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.metadata.BackgroundService;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.adapters.SpecialRadioAdapter;
import com.torlazo.fmworldapp.service.CoverService;
import com.torlazo.fmworldapp.service.SleepService;
import com.torlazo.fmworldapp.utils.AddressDecoder;
import com.torlazo.fmworldapp.utils.Callbacks;
import com.torlazo.fmworldapp.utils.CoolFunctions;
import com.torlazo.fmworldapp.views.RadioCellItem;
import com.torlazo.fmworldapp.views.SmallPlayerItem;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ListeningJobsTest {

    @BeforeClass
    public static void startStubServer() throws Exception {
        // Started before any test, so the app's HTTP calls during Listening.start() have hosts to
        // answer them.
        StubServer.startForJvm();
    }

    @Test
    public void playsAndStopsARadioFromTheGridAndTheMiniPlayerAndSkips() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Each player the app creates is recorded; a skip brings a new stream, so last(players) is
        // the one that plays now.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Listening l = Listening.start();
        ArrayList<Radio> list = DataManager.getInstance().getCurrentArrayRadios();

        l.clickFirstCell();
        // The shadow reaches STARTED only after the 100 ms preparation delay that
        // Listening.start() registered for every grid stream.
        Listening.waitFor(() -> !players.isEmpty() && shadowOf(last(players)).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(last(players)).getState());
        assertEquals(DataSource.toDataSource(list.get(0).getStreams().get(0).getUrl()), shadowOf(last(players)).getDataSource());
        SmallPlayerItem mini = l.main.findViewById(R.id.splayer);
        assertEquals(list.get(0).getName(), mini.getTitle());
        assertTrue(l.main.isPlayingSpecificRadio(list.get(0)));
        Notification playing = shadowOf(l.service).getLastForegroundNotification();
        assertEquals(list.get(0).getName(), playing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // While playing, the notification's first action is the pause action; after the pause
        // below, the notification that was posted shows "Play" in its place.
        assertEquals("Pausa", playing.actions[0].title.toString());

        // the mini player's button pauses and plays again
        mini.findViewById(R.id.splayer_play).performClick();
        Listening.waitFor(() -> shadowOf(last(players)).getState() == ShadowMediaPlayer.State.PAUSED);
        assertFalse(l.main.isPlayingSpecificRadio(list.get(0)));
        NotificationManager notifications = l.service.getSystemService(NotificationManager.class);
        assertEquals("Play", shadowOf(notifications).getAllNotifications().get(0).actions[0].title.toString());
        mini.findViewById(R.id.splayer_play).performClick();
        Listening.waitFor(() -> shadowOf(last(players)).getState() == ShadowMediaPlayer.State.STARTED);
        assertTrue(l.main.isPlayingSpecificRadio(list.get(0)));

        // next radio of the list (notification / headset button), then stop
        l.controls().skipToNext();
        Listening.waitFor(() -> shadowOf(last(players)).getState() == ShadowMediaPlayer.State.STARTED
                && DataManager.getInstance().getCurrentRadio() == list.get(1));
        assertEquals(DataSource.toDataSource(list.get(1).getStreams().get(0).getUrl()), shadowOf(last(players)).getDataSource());
        assertTrue(l.main.isPlayingSpecificRadio(list.get(1)));
        l.main.stopRadio();
        Listening.waitFor(() -> !l.main.isPlayingSpecificRadio(list.get(1)));
        assertFalse(l.main.isPlayingSpecificRadio(list.get(1)));

        // a sponsored radio of the special strip (after the polls), then the strip's next radio
        RecyclerView strip = l.main.findViewById(R.id.special_radio_view);
        ArrayList<Radio> special = ((SpecialRadioAdapter) strip.getAdapter()).getAdapterItems();
        int polls = 0;
        while (special.get(polls).getPollUrl() != null) polls++;
        // A final copy, so the lambdas below can capture it.
        final int at = polls;
        strip.scrollToPosition(at);
        // Scrolling alone does not bind the holder; the idle lets layout run, so
        // findViewHolderForAdapterPosition(at) is not null.
        Listening.idle(100);
        strip.findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.radio_cell).performClick();
        Radio sponsored = special.get(at);
        Listening.waitFor(() -> l.main.isPlayingSpecificRadio(sponsored));
        assertTrue(l.main.isPlayingSpecificRadio(sponsored));
        // From a strip radio, skipping moves to the strip's next entry, at + 1, not to the grid's
        // next radio.
        l.controls().skipToNext();
        Listening.waitFor(() -> l.main.isPlayingSpecificRadio(special.get(at + 1)));
        assertTrue(l.main.isPlayingSpecificRadio(special.get(at + 1)));
    }

    @Test
    public void theStreamsNowPlayingTitleReachesTheSessionAndTheMiniPlayer() throws Exception {
        Listening l = Listening.start();
        Radio first = DataManager.getInstance().getCurrentArrayRadios().get(0);
        l.clickFirstCell();
        // 200 ms covers the 100 ms stream preparation, so playback has begun when the started
        // services are read.
        Listening.idle(200);

        // the player started the metadata service; Robolectric runs no started service, so the test starts it
        ServiceController<BackgroundService> metadata = Listening.startedService(BackgroundService.class);
        try {
            SmallPlayerItem mini = l.main.findViewById(R.id.splayer);
            // " - " is the separator between artist and title that the check below builds.
            Listening.waitFor(() -> mini.getSubtitle().contains(" - "));
            String title = mini.getSubtitle();
            // Reads the stub's playlist for the first radio's id; the subtitle must equal "artist
            // - title" for one of its songs.
            JsonArray songs = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/data/onair/playlists.json")),
                    StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject(String.valueOf(first.getId())).getAsJsonArray("songs");
            boolean onAir = false;
            for (JsonElement song : songs)
                onAir |= title.equals(song.getAsJsonObject().get("artist").getAsString() + " - " + song.getAsJsonObject().get("title").getAsString());
            assertTrue(title, onAir);
            // The same string must be in the API's last metadata and in the session's ARTIST key,
            // while its TITLE key holds the radio name.
            assertEquals(title, API.getLastMetadataFull());
            MediaMetadataCompat session = l.sessionMetadata();
            assertEquals(title, session.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
            assertEquals(first.getName(), session.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        } finally {
            metadata.destroy();
        }
    }

    @Test
    public void playingOpensAListeningSessionAndPausingClosesItById() throws Exception {
        // the session host as it is, with what the app sends it and what it answers kept aside
        List<String> sent = new CopyOnWriteArrayList<>();
        StubServer server = StubServer.startForJvm();
        StubServer.Host[] sessions = new StubServer.Host[1];
        // The handler that register gives back is the one that served the name before; the wrapper
        // forwards each request to it and logs "METHOD path body -> status body".
        sessions[0] = server.register("sessions.example", request -> {
            StubServer.Response response = sessions[0].handle(request);
            sent.add(request.method + " " + request.path + " " + request.bodyText() + " -> " + response.status + " "
                    + new String(response.body, StandardCharsets.UTF_8));
            return response;
        });
        try {
            Listening l = Listening.start();
            Radio first = DataManager.getInstance().getCurrentArrayRadios().get(0);
            l.clickFirstCell();
            // The click alone must send exactly one request, the opening of the session.
            Listening.waitFor(() -> sent.size() == 1);
            // Cuts out the JSON body between the first "{" and " -> ".
            JSONObject opened = new JSONObject(sent.get(0).substring(sent.get(0).indexOf("{"), sent.get(0).indexOf(" -> ")));
            assertEquals(first.getId().intValue(), opened.getInt("id_radio"));
            assertEquals("audio", opened.getString("stream_type"));
            assertEquals(first.getName(), opened.getString("radio_name"));
            // The platform is "android_phone" joined directly to the device model, with no
            // separator.
            assertEquals("android_phone" + Build.MODEL, opened.getString("platform"));
            String device = CoolFunctions.getIdUserDevice(l.main);
            assertEquals(device, opened.getString("id_device"));
            assertTrue(sent.get(0), sent.get(0).contains(" -> 200 "));

            l.main.tooglePlayPause();
            Listening.waitFor(() -> sent.size() == 2);
            // The close request is a GET with an empty body, hence two spaces before "->";
            // indexOf(" -> ") + 7 keeps " -> 200" and drops the response body.
            assertEquals("GET /fmworld-sessions/sessions/" + device + "/close  -> 200",
                    sent.get(1).substring(0, sent.get(1).indexOf(" -> ") + 7));
        } finally {
            // Put back in finally, so later tests get the plain host even when an assertion fails.
            server.register("sessions.example", sessions[0]);
        }
    }

    @Test
    public void onAirCoversReachTheGridAndTheOnAirPageAndCellsFlipBetweenLogoAndCover() throws Exception {
        Listening l = Listening.start();
        // the first answer breaks off: the service asks again after its minute
        DataManager.getInstance().setRadioOnAir(new ArrayList<>());
        StubServer server = StubServer.startForJvm();
        StubServer.Host[] cover = new StubServer.Host[1];
        boolean[] brokeOff = new boolean[1];
        // Answers only once with JSON that is cut off, then puts the earlier handler back (the one
        // that register gave back), so the retry gets the normal answer.
        cover[0] = server.register("cover.radio-services.example", request -> {
            server.register("cover.radio-services.example", cover[0]);
            brokeOff[0] = true;
            return StubServer.Response.json(200, "{\"onair\":[");
        });
        ServiceController<CoverService> covers = Listening.startedService(CoverService.class);
        try {
            Listening.waitFor(() -> brokeOff[0]);
            Listening.idle(500);
            // The broken answer stored nothing, even 500 ms after it arrived.
            assertTrue(DataManager.getInstance().getOnAirRadios().isEmpty());
            // One step of a full minute of looper time brings the service's retry due.
            Listening.idle(60_000);
            Listening.waitFor(() -> !DataManager.getInstance().getOnAirRadios().isEmpty());
            Radio first = DataManager.getInstance().getCurrentArrayRadios().get(0);
            assertTrue(DataManager.getInstance().getOnAirRadios().stream().anyMatch(r -> r.getId().equals(first.getId())));
            // The track cover must come from the cover host.
            assertTrue(first.getCover().getNow().getTrack().getCover().startsWith("http://cover.radio-services.example:3258/covers/"));

            // the first cell shows the track's cover, then the logo again, 5 s each
            RadioCellItem cell = l.grid().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.radio_cell);
            Listening.waitFor(cell::isCoverVisible);
            assertTrue(cell.isCoverVisible());
            // After 5 s more, the cell has flipped back to the logo.
            Listening.idle(5000);
            assertFalse(cell.isCoverVisible());

            // the on-air page lists the radios with their track
            l.main.changePage(5);
            Listening.idle(100);
            RecyclerView onAir = l.main.findViewById(R.id.recycler);
            // One row for each on-air radio.
            assertEquals(DataManager.getInstance().getOnAirRadios().size(), onAir.getAdapter().getItemCount());
        } finally {
            covers.destroy();
        }
    }

    @Test
    public void theFrequencyHereNamesTheLocalityWhenTheServerGivesNoCity() throws Exception {
        StubServer server = StubServer.startForJvm();
        // This backend answers every request with a locality_name but no city field, so the
        // callback must take the locality as the city.
        StubServer.Host backend = server.register("api2.radio-backend.example", request -> StubServer.Response.json(200,
                "{\"results\":{\"location\":{\"locality_name\":\"Moncalieri\"},\"frequencies\":[{\"frequency\":\"101.1\"}]}}"));
        String[] heard = new String[1];
        try {
            ConnectionManager.getInstance().getRadioFreqPerLocation(1001, "45.0", "7.68", new Callbacks() {
                // Joins city and frequency with one space, giving "Moncalieri 101.1" for the
                // answer above.
                public void onRadioFreqPerLocation(String city, String frequency) { heard[0] = city + " " + frequency; }
                public void onError(String error) { heard[0] = error; }
            });
            Listening.waitFor(() -> heard[0] != null);
        } finally {
            // Restored in finally, so the override does not outlive this test if the call or the
            // wait throws.
            server.register("api2.radio-backend.example", backend);
        }
        assertEquals("Moncalieri 101.1", heard[0]);
    }

    @Test
    public void decodingNoLocationReportsOnlyTheError() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        // The listener is an inner class, so it needs an instance of AddressDecoder; the empty
        // anonymous subclass provides one.
        AddressDecoder.decode(RuntimeEnvironment.getApplication(), null, new AddressDecoder() { }.new AddressDecoderListener() {
            public void onCityName(String city) { heard.add("city " + city); }
            public void onError(String error) { heard.add(error); }
        });
        // A fixed real sleep gives decoding time to report on whatever thread it uses.
        Thread.sleep(500);
        // The list must hold the error alone, with no city entry.
        assertEquals(List.of("Location must not be null"), heard);
    }

    @Test
    public void theSleepTimerShowsItsCountdownDialogAndStopsTheRadioAndCancelStopsIt() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Listening l = Listening.start();
        Radio first = DataManager.getInstance().getCurrentArrayRadios().get(0);
        l.clickFirstCell();
        Listening.waitFor(() -> l.main.isPlayingSpecificRadio(first));

        // 5 minutes chosen in the timer screen
        WakeUpController timer = Robolectric.buildActivity(WakeUpController.class).setup().get();
        RecyclerView times = timer.findViewById(R.id.list_timer);
        // Measures and lays out the list by hand, so that holders exist for the clicks below.
        times.measure(0, 0);
        times.layout(0, 0, 400, 800);
        times.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Runs the SleepService that the click asked for.
        ServiceController<SleepService> sleep = Listening.startedService(SleepService.class);
        // After five minutes the service has stopped itself and its countdown dialog shows, while
        // the radio still plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(shadowOf(sleep.get()).isStoppedBySelf());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Listening.texts(dialog.getWindow().getDecorView()).contains(l.main.getString(R.string.auto_shutdown_dialog_title)));
        assertTrue(l.main.isPlayingSpecificRadio(first));
        // the countdown ends: the radio stops
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(l.main.isPlayingSpecificRadio(first));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(last(players)).getState());

        // a new choice, then cancel: the service is stopped
        times.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The second choice starts the service again; its controller is not kept, only the stop
        // request below is checked.
        Listening.startedService(SleepService.class);
        timer.findViewById(R.id.cancel_button).performClick();
        // Cancel must ask to stop SleepService.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(SleepService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void theFullScreenPlayerShowsFrequencyHereCodecAndBitrateTogglesAndAutoplaysOnSwipe() throws Exception {
        // the device has a GPS fix in Turin, and the app may read it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager device = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(device).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location turin = new Location(LocationManager.GPS_PROVIDER);
        turin.setLatitude(45.07);
        turin.setLongitude(7.69);
        turin.setTime(System.currentTimeMillis());
        shadowOf(device).simulateLocation(turin);
        Listening l = Listening.start();
        ArrayList<Radio> list = DataManager.getInstance().getCurrentArrayRadios();
        l.main.getSharedPreferences(l.main.getString(R.string.SETTINGS_FILE_NAME), Context.MODE_PRIVATE).edit()
                .putBoolean(l.main.getString(R.string.auto_play_player_key), true).commit();
        l.clickFirstCell();
        Listening.waitFor(() -> l.main.isPlayingSpecificRadio(list.get(0)));

        // the mini player opens the full-screen player on the playing radio
        l.main.findViewById(R.id.splayer).performClick();
        // Clicking the mini player asked for PlayerActivity2; its intent is built by hand here.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PlayerActivity2 player = Robolectric.buildActivity(PlayerActivity2.class, open).setup().get();
        ViewPager pager = player.findViewById(R.id.player_pager);
        View page = pagerPage(player, pager);
        assertEquals(list.get(0).getName(), ((TextView) page.findViewById(R.id.title_radio)).getText().toString());
        // The frequency line fills in only after the location lookup; the page is read again each
        // round.
        Listening.waitFor(() -> ((TextView) pagerPage(player, pager).findViewById(R.id.sub_title_freq)).getText().length() > 0);
        // This text comes from the stub's answer for the Turin fix set above.
        assertEquals("A Torino in FM sui 101.1 MhZ", ((TextView) page.findViewById(R.id.sub_title_freq)).getText().toString());
        assertEquals("MP3 | 128 kbps", ((TextView) page.findViewById(R.id.sub_title_info)).getText().toString());

        // favourite, then pause and play from the player's own button
        page.findViewById(R.id.favorite_button).performClick();
        // The favourite is saved on the click itself, with no wait.
        assertTrue(API.isFavorite(list.get(0)));
        page.findViewById(R.id.player_play).performClick();
        Listening.waitFor(() -> !l.main.isPlayingSpecificRadio(list.get(0)));
        assertFalse(l.main.isPlayingSpecificRadio(list.get(0)));
        page.findViewById(R.id.player_play).performClick();
        Listening.waitFor(() -> l.main.isPlayingSpecificRadio(list.get(0)));

        // swiping to the next radio of the player's list (here the special strip's: the radio is sponsored) plays it
        Radio next = ((PlayerCollectionPagerAdapter) pager.getAdapter()).getItemAtPosition(1);
        // With autoplay on, moving to page 1 plays that page's radio.
        pager.setCurrentItem(1);
        Listening.waitFor(() -> l.main.isPlayingSpecificRadio(next));
        assertTrue(l.main.isPlayingSpecificRadio(next));
        assertEquals(next.getName(), ((TextView) pagerPage(player, pager).findViewById(R.id.title_radio)).getText().toString());
    }

    @Test
    public void theFullScreenPlayerOfARestoredProcessOpensBeforeAnyRadioPlays() throws Exception {
        AppFlow.startMain();
        Radio first = DataManager.getInstance().getCurrentArrayRadios().get(0);
        ReflectionHelpers.setField(DataManager.getInstance(), "currentRadio", null);   // a new process: none played yet
        // Only the radio id is passed, so the page must be built from the id alone.
        PlayerActivity2 player = Robolectric.buildActivity(PlayerActivity2.class,
                new Intent().putExtra(PlayerActivity2.EXTRA_RADIO_ID, first.getId())).setup().get();
        View page = pagerPage(player, player.findViewById(R.id.player_pager));
        assertEquals(first.getName(), ((TextView) page.findViewById(R.id.title_radio)).getText().toString());
    }

    @Test
    public void theOldPlayersNextAndPreviousButtonsChangeTheRadio() throws Exception {
        Listening l = Listening.start();
        ArrayList<Radio> list = DataManager.getInstance().getCurrentArrayRadios();
        l.clickFirstCell();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent().putExtra(PlayerActivity.EXTRA_RADIO_ID, list.get(0).getId())).setup().get();
        player.findViewById(R.id.player_next).performClick();
        // The click changes the current radio at once, so no wait is needed here.
        assertEquals(list.get(1).getId(), DataManager.getInstance().getCurrentRadio().getId());
        assertEquals(list.get(1).getName(), ((TextView) player.findViewById(R.id.player_title)).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();   // ButterKnife takes one click a frame
        player.findViewById(R.id.player_previous).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(list.get(0).getId(), DataManager.getInstance().getCurrentRadio().getId());
    }

    private static View pagerPage(PlayerActivity2 player, ViewPager pager) {
        // Asks the adapter for the item at the current position and returns its fragment's view,
        // which is null until that fragment has a view.
        Fragment shown = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return shown.getView();
    }

    private static MediaPlayer last(List<MediaPlayer> players) {
        // Throws if no player was created.
        return players.get(players.size() - 1);
    }
}
