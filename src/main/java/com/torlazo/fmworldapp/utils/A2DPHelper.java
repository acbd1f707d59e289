/*
 * Publishes the current radio or track to Bluetooth A2DP devices. The constructor sets up one of
 * two mechanisms by API level: below 21 a RemoteControlClient registered with AudioManager plus a
 * sticky broadcast, from 21 on an active MediaSession. onRadioChanged, onRadioMetadata and stop
 * all lead into onTrackChanged, which pushes metadata and a playing state, while pause pushes a
 * paused state; each does nothing unless A2DP output is on at the time of the call. finalize
 * releases whichever object was created.
 */
package com.torlazo.fmworldapp.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteControlClient.MetadataEditor;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.jalvibex.library.util.StringUtils;
import com.torlazo.fmworldapp.objects.api.Radio;

public class A2DPHelper {

    private Context context;
    private AudioManager audioManager;
    private RemoteControlClient remoteControlClient;

    private MediaSession mediaSession;

    public A2DPHelper(Context context) {
        this.context = context;
        initA2DP();
    }

    private void initA2DP()
    {

        // The null checks make a repeated call harmless: each object is created only once.
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (remoteControlClient == null) {
                Log.d("initA2DP()", "API " + Build.VERSION.SDK_INT + " lower then 21");
                Log.d("initA2DP()", "Using RemoteControlClient API.");

                // The client's PendingIntent broadcasts ACTION_MEDIA_BUTTON, so button presses
                // routed to this client arrive as that broadcast.
                remoteControlClient = new RemoteControlClient(
                        PendingIntent.getBroadcast(context, 0,
                                new Intent(Intent.ACTION_MEDIA_BUTTON), 0));
                audioManager.registerRemoteControlClient(remoteControlClient);
            }
        }
        else
            {
                if(mediaSession == null ) {
                    Log.d("initA2DP()", "API " + Build.VERSION.SDK_INT + " greater or equals 21");
                    Log.d("initA2DP()", "Using MediaSession API.");

                    mediaSession = new MediaSession(context, "PlayerServiceMediaSession");
                    // The flag declares that the session handles transport controls, and setActive
                    // makes it visible to the system at once.
                    mediaSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
                    mediaSession.setActive(true);
                }
            }
    }

    public void stop() {
        // Clears the shown track by sending empty strings and zero duration, position and track
        // number; like any update, it is skipped when A2DP is off.
        onTrackChanged("", "", "", 0, 0, 0);
    }

    public void pause() {

        // A2DP is checked at call time, so calls made while Bluetooth audio is off are dropped and
        // not replayed later.
        if (audioManager != null && audioManager.isBluetoothA2dpOn()) {
            Log.d("A2DP", "pause");

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                try {
                    if (remoteControlClient == null)
                        return;

                    // The legacy path marks playback stopped through the same sticky broadcast
                    // that onTrackChanged sends with "true".
                    Intent avrcp = new Intent(BT_META_CHANGED);
                    avrcp.putExtra("playing", "false");

                    context.sendStickyBroadcast(avrcp);

                    // setPlaybackState is called only from API 18 up.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        remoteControlClient.setPlaybackState(
                                RemoteControlClient.PLAYSTATE_PAUSED);
                    }
                    Log.d("A2DP", "Pause");
                } catch (Exception e) {
                    Log.d("A2DP", e.getMessage());
                }
                return;
            } else {
                try {
                    if (mediaSession == null)
                        return;
                    // This state carries only the pause action, with no state constant or
                    // position, unlike the playing state built in onTrackChanged.
                    PlaybackState status = new PlaybackState.Builder()
                            .setActions(PlaybackState.ACTION_PAUSE)
                            .build();

                    mediaSession.setPlaybackState(status);
                    Log.d("A2DP", "Pause");
                } catch (Exception e) {
                    Log.d("A2DP", e.getMessage());
                }
            }
        }
    }

    public void onRadioChanged(Radio radio) {
        // A radio has no track data, so the title is the fixed text "Diretta", the artist is the
        // website, the album is the station name, and duration, position and number are 1000, 1
        // and 1. A null radio is ignored.
        if (radio != null)
            onTrackChanged("Diretta", radio.getWebsite(), radio.getName(), 1000, 1, 1);
    }

    public void onRadioMetadata(Radio radio, String title, String artist) {
        // Stream metadata wins when present: title "Song" with an empty artist gives title "Song",
        // artist = website, album = station name.
        if (radio != null)
            onTrackChanged(!StringUtils.isEmpty(title) ? title : "Diretta",
                    !StringUtils.isEmpty(artist) ? artist : radio.getWebsite(), radio.getName(), 1000, 1, 1);
    }

    public void onTrackChanged(String title, String artist, String album, long duration, long position, long number) {

        if (audioManager != null && audioManager.isBluetoothA2dpOn()) {
            Log.d("AudioManager", "isBluetoothA2dpOn() = true");

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                try {

                    if (remoteControlClient == null)
                        return;

                    // Extras carry id, track, artist, album and playing under the stock music
                    // player's metachanged action.
                    Intent avrcp = new Intent(BT_META_CHANGED);
                    avrcp.putExtra("id", 1);
                    avrcp.putExtra("track", title);
                    avrcp.putExtra("artist", artist);
                    avrcp.putExtra("album", album);
                    avrcp.putExtra("playing", "true");

                    // Sticky, so a receiver that registers later still gets the last metadata
                    // sent.
                    context.sendStickyBroadcast(avrcp);


                    // editMetadata(true) starts from empty metadata, so fields not put here are
                    // cleared; apply sends the result.
                    MetadataEditor editor = remoteControlClient.editMetadata(true);
                    editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
                    editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
                    editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
                    editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
                    editor.putLong(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, number);

                    editor.apply();

                    // The three-argument form with position and speed exists from API 18, hence
                    // this guard.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        remoteControlClient.setPlaybackState(
                                RemoteControlClient.PLAYSTATE_PLAYING, position, 1.0f);
                    }
                    Log.d("A2DP", "Set Title: " + title);
                } catch (Exception e) {
                    Log.d("A2DP", e.getMessage());
                }
                return;
            } else {
                try {
                    if(mediaSession == null)
                        return;

                    MediaMetadata metadata = new MediaMetadata.Builder()
                            .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                            .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                            .putString(MediaMetadata.METADATA_KEY_ALBUM, album)
                            .putLong(MediaMetadata.METADATA_KEY_DURATION, duration)
                            .putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, number)
                            .build();

                    mediaSession.setMetadata(metadata);

                    // The state is PLAYING at the given position with speed 1.0, stamped with
                    // elapsedRealtime so the receiver can advance the position on its own.
                    PlaybackState status = new PlaybackState.Builder()
                            .setActions(PlaybackState.ACTION_PLAY)
                            .setState(PlaybackState.STATE_PLAYING, position, 1.0f, SystemClock.elapsedRealtime())
                            .build();

                    mediaSession.setPlaybackState(status);
                    Log.d("A2DP", "Set Title: " + title);
                } catch (Exception e) {
                    Log.d("A2DP", e.getMessage());
                }
            }
        }
    }

    /**
     * Action of the sticky broadcast used on the pre-21 path.
     */
    private static final String BT_META_CHANGED = "com.android.music.metachanged";

    //Release the remote control client or the media session
    @Override
    public void finalize() {
        // Runs only when the garbage collector finalizes this object, so the client or session
        // stays registered until then.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if(remoteControlClient != null)
                audioManager.unregisterRemoteControlClient(remoteControlClient);
        }
        else
        {
            if (mediaSession != null) {
                mediaSession.release();
            }
        }
    }
}
