package com.torlazo.fmworldapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.media.MediaMetadataCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.http.API;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.metadata.BackgroundService;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.views.SmallPlayerItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListeningJobsTest {

    @BeforeClass
    public static void startStubServer() throws Exception {
        StubServer.startForJvm();
    }

    @Test
    public void playsAndStopsARadioFromTheGridAndTheMiniPlayerAndSkips() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Listening l = Listening.start();
        ArrayList<Radio> list = DataManager.getInstance().getCurrentArrayRadios();
        for (Radio radio : list)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(radio.getStreams().get(0).getUrl()),
                    new ShadowMediaPlayer.MediaInfo(3_600_000, 100));

        l.grid().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.radio_cell).performClick();
        Listening.waitFor(() -> !players.isEmpty() && shadowOf(last(players)).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(last(players)).getState());
        assertEquals(DataSource.toDataSource(list.get(0).getStreams().get(0).getUrl()), shadowOf(last(players)).getDataSource());
        SmallPlayerItem mini = l.main.findViewById(R.id.splayer);
        assertEquals(list.get(0).getName(), mini.getTitle());
        assertTrue(l.main.isPlayingSpecificRadio(list.get(0)));

        // the mini player's button pauses and plays again
        mini.findViewById(R.id.splayer_play).performClick();
        Listening.waitFor(() -> shadowOf(last(players)).getState() == ShadowMediaPlayer.State.PAUSED);
        assertFalse(l.main.isPlayingSpecificRadio(list.get(0)));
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
    }

    @Test
    public void theStreamsNowPlayingTitleReachesTheSessionAndTheMiniPlayer() throws Exception {
        Listening l = Listening.start();
        Radio first = DataManager.getInstance().getCurrentArrayRadios().get(0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first.getStreams().get(0).getUrl()),
                new ShadowMediaPlayer.MediaInfo(3_600_000, 100));
        l.grid().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.radio_cell).performClick();
        Listening.idle(200);

        // the player started the metadata service; Robolectric runs no started service, so the test starts it
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (started != null && !BackgroundService.class.getName().equals(started.getComponent().getClassName()))
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<BackgroundService> metadata = Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);
        try {
            SmallPlayerItem mini = l.main.findViewById(R.id.splayer);
            Listening.waitFor(() -> mini.getSubtitle().contains(" - "));
            String title = mini.getSubtitle();
            JsonArray songs = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/data/onair/playlists.json")),
                    StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject(String.valueOf(first.getId())).getAsJsonArray("songs");
            boolean onAir = false;
            for (JsonElement song : songs)
                onAir |= title.equals(song.getAsJsonObject().get("artist").getAsString() + " - " + song.getAsJsonObject().get("title").getAsString());
            assertTrue(title, onAir);
            assertEquals(title, API.getLastMetadataFull());
            MediaMetadataCompat session = l.sessionMetadata();
            assertEquals(title, session.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
            assertEquals(first.getName(), session.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        } finally {
            metadata.destroy();
        }
    }

    private static MediaPlayer last(List<MediaPlayer> players) {
        return players.get(players.size() - 1);
    }
}
