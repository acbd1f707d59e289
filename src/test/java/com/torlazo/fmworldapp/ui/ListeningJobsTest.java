package com.torlazo.fmworldapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.views.SmallPlayerItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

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

    private static MediaPlayer last(List<MediaPlayer> players) {
        return players.get(players.size() - 1);
    }
}
