/*
 * Main screen of the radio app: it hosts the page navigation and the mini player bar, and routes
 * playback either to a local media browser service or to a Cast receiver. Player state reaches it
 * from MediaBrowserListener, and metadata from DataManager. It fans each event out to registered
 * listeners, the page manager and the full-screen player when open. mPlaybackState, mIsPlaying and
 * mLocation are shared by the play, pause, toggle and cast paths. Fused location updates feed the
 * pages, while the WDW wrong-way client uploads collected data through Retrofit and opens
 * WrongWayAlertActivity on warnings. onCreate builds everything, onStart connects the browser and
 * location client, and onResume/onPause attach and detach the Cast listener and car receiver.
 */
package com.torlazo.fmworldapp.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.mediarouter.app.MediaRouteButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bosch.wdw.Availability;
import com.bosch.wdw.PushConfig;
import com.bosch.wdw.WDWBuilder;
import com.bosch.wdw.WDWClient;
import com.bosch.wdw.WDWClientCallback;
import com.bosch.wdw.WarningEvent;
import com.bumptech.glide.Glide;
import com.github.javiersantos.bottomdialogs.BottomDialog;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.images.WebImage;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.MapView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.activities.BaseActivity;
import com.torlazo.fmworldapp.http.API;
import com.torlazo.fmworldapp.http.new_request.ApiUtils;
import com.torlazo.fmworldapp.http.new_request.RequestRetrofit;
import com.torlazo.fmworldapp.interfaces.CoverManager;
import com.torlazo.fmworldapp.interfaces.MetadataListener;
import com.torlazo.fmworldapp.interfaces.PlayerStateChangedListener;
import com.torlazo.fmworldapp.interfaces.SelectionCallbacks;
import com.torlazo.fmworldapp.interfaces.SettingsCallback;
import com.torlazo.fmworldapp.interfaces.SleepTimer;
import com.torlazo.fmworldapp.listeners.VoteManagerListener;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.objects.api.bosch.BoschDataObject;
import com.torlazo.fmworldapp.pages.PageManagerNavigation;
import com.torlazo.fmworldapp.pages.PageSettings;
import com.torlazo.fmworldapp.metadata.MetadataRetriever;
import com.torlazo.fmworldapp.player_core.client.MediaBrowserHelper;
import com.torlazo.fmworldapp.player_core.service.MediaPlaybackService;
import com.torlazo.fmworldapp.player_core.utils.NetworkStateReceiver;
import com.torlazo.fmworldapp.ui.bosch_ui.WrongWayAlertActivity;
import com.torlazo.fmworldapp.utils.AddressDecoder;
import com.torlazo.fmworldapp.utils.CoolFunctions;
import com.torlazo.fmworldapp.utils.FirebaseManager;
import com.torlazo.fmworldapp.utils.HelperManager;
import com.torlazo.fmworldapp.utils.LOG;
import com.torlazo.fmworldapp.views.SmallPlayerItem;
import com.torlazo.fmworldapp.views.VoteViewManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Besides being the main screen, the activity acts as location-client callback, location listener,
 * cover and sleep-timer relay to its own listener lists, and receiver of vote-view click events.
 */
public class MainActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, CoverManager, SleepTimer, VoteManagerListener {

    /**
     * Location-off dialog, built once by controlGPS and shown again on later calls instead of
     * being rebuilt.
     */
    AlertDialog dialog;
    /**
     * One countdown shared by every startBottomDialog call; a new request cancels and restarts it
     * rather than creating a second timer.
     */
    CountDownTimer timer;
    /**
     * Sleep-timer confirmation sheet; startBottomDialog dismisses the previous one before showing
     * a new one.
     */
    BottomDialog sleep_dialog;
    /**
     * Retrofit client used only by sendDataToBosch; when it is null, collected data is dropped.
     */
    RequestRetrofit mRequest;
    /**
     * Tinted and installed as the remote indicator by tintMediaRouterButtons.
     */
    private Drawable mExternalRouteEnabledDrawable;
    private VoteViewManager voteViewManager;


    /**
     * Mini player bar bound by ButterKnife; onCreate hides it, and the loading and play callbacks
     * make it visible again.
     */
    @BindView(R.id.splayer)
    SmallPlayerItem splayer;

    /**
     * LOCAL sends commands to the media browser transport controls; REMOTE loads and pauses
     * through the Cast RemoteMediaClient.
     */
    public enum PlaybackLocation {
        LOCAL,
        REMOTE
    }

    /**
     * Set only through updatePlaybackLocation or setmLocation; playRadio and pauseRadio switch on
     * it, so it must be set before either runs, which onCreate does.
     */
    private PlaybackLocation mLocation;

    public static final String TAG = "MAIN_ACTIVITY";

    private SharedPreferences mSharedPreference;



    /**
     * Player listeners are notified first, before the page manager and the full-screen player.
     * Entries are not de-duplicated, so a listener added twice is called twice.
     */
    private ArrayList<PlayerStateChangedListener> mPlayerListener = new ArrayList<>();
    private ArrayList<CoverManager> mCoverListener = new ArrayList<>();
    private ArrayList<SleepTimer> mSleepListener = new ArrayList<>();
    /**
     * Receivers of onBundleSelected; managed by the register/unregister pair further down.
     */
    private ArrayList<SelectionCallbacks> mBundleLanguageListener = new ArrayList<>();

    /**
     * True once fused updates are registered, so startGettingLocation does not register this
     * listener twice. stopGettingLocation clears it.
     */
    private boolean requestingLocation = false;
    private PageManagerNavigation pageManager;

    /**
     * Request codes for the app-details settings screens opened with startActivityForResult;
     * onActivityResult matches them on return.
     */
    public static final int NOTIFICATION_REQUEST_CODE = 32;
    public static final int LOCATION_REQUEST_CODE = 23;

    /**
     * Codes for runtime permission requests; onRequestPermissionsResult only handles
     * mLocationRequestCode.
     */
    private int mLocationRequestCode = 12;
    private int mStorageRequestCode = 13;

    /**
     * Alias of the activity used inside the anonymous dialog and callback classes, where this
     * would mean the inner object.
     */
    Context context = this;

    /**
     * Last known playing flag. The controller callback writes it, and tooglePlayPause and
     * isPlayingSpecificRadio re-derive it from mPlaybackState. Under STATE_NONE the old value is
     * kept.
     */
    private boolean mIsPlaying = false;
    /**
     * True between onResume and onStop; controlGPS creates its first dialog only while this is
     * set.
     */
    private boolean canShow = false;
    /**
     * Switched by onChangeActiveStatus; while false, clickCountListener resets its counter instead
     * of counting.
     */
    private boolean voteViewActive = true;

    public static final String tagBroadcastReceiver = "QUIT_APP_RECEIVER_TAG";
    private SettingsCallback settingsCallback;
    private MediaBrowserHelper mMediaBrowserHelper;


    private BroadcastReceiver mAndroidAutoReceiver;
    public MediaRouteButton mGoogleCastButton;
    private SessionManagerListener<CastSession> mSessionManagerListener;
    private CastSession mCastSession;
    private CastContext mCastContext;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set in onCreate and read through the static getInstance methods.
     */
    private static MainActivity mInstance;

    private GoogleApiClient mGoogleApiClient;

    private AlertDialog boschDialog;
    WDWClient wdwClient;
    /**
     * Counts clicks reported by the vote view; when it reaches nClickTrigger (25) the vote view is
     * shown and the count returns to 0.
     */
    private int clickCounter = 0;
    private int nClickTrigger = 25;
    /**
     * Radio picked from the launch intent's radioId extra, held until the media browser connects
     * and then played once.
     */
    private Radio radioFromSearch;

    /**
     * Opens the full-screen player for the current radio, passing its id and the mini player's
     * subtitle as the current metadata. Nothing happens with no current radio, or when the
     * inherited canOpenOtherActivity check refuses. flagOpeningActivity is called after the start.
     */
    @OnClick(R.id.splayer)
    void onSmallPlayerClick() {
        if (DataManager.getInstance().getCurrentRadio() != null &&
                canOpenOtherActivity()) {

                FirebaseManager.getInstance(context).LogEvents(FirebaseManager.FIREBASE_KEY.Radio_fullscreen_impression, DataManager.getInstance().getCurrentRadio().getName());
                Intent intent = new Intent(this, PlayerActivity2.class);
                intent.putExtra("radio_id", DataManager.getInstance().getCurrentRadio().getId());
                intent.putExtra("radio_meta", splayer.getSubtitle());
                this.startActivity(intent);
                flagOpeningActivity();
        }
    }

    /**
     * Shows a simple modal alert whose only button closes it.
     */
    public void showBasicAlert(String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    /**
     * The order of setup matters: the layout is set before ButterKnife binds views, cast state
     * before the playback location is chosen, and pageManager before the location and network
     * listeners that call into it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.d("ONCREATE", "Sono stato chiamato e savedInstance: "+savedInstanceState);

        mInstance = this;

        // The saved theme picks between the two layouts, and DataManager records it. In the dark
        // theme the status bar is painted with a dark grey.
        if (HelperManager.savedThemeDark(context)) {
            setContentView(R.layout.activity_main_dark );
            DataManager.getInstance().setDarkThemeActive(true);
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.Color_DarkGrayIOS));
        } else {
            setContentView(R.layout.activity_main);
            DataManager.getInstance().setDarkThemeActive(false);
        }


        //GOOGLE ANALYTICS

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


        // Stream metadata from DataManager reaches onPlayerMetadata through this listener;
        // onDestroy unregisters it.
        DataManager.getInstance().registerMetadataUpdate(metadataListener);


        // Must follow setContentView, because the bound views are looked up in the inflated
        // layout.
        ButterKnife.bind(this);
        MetadataRetriever.setActivity(this); // the stream's metadata service starts from this activity

        // Settings file read by googleCastManager to decide whether the Cast button is shown.
        mSharedPreference = getSharedPreferences("com.22hbg.fmworldapp.SETTINGS_FILE", Context.MODE_PRIVATE);

        mRequest = ApiUtils.getRetrofitClient();


        // Push endpoint and identifiers handed to the WDW builder with the fleet id resource.
        PushConfig config = new PushConfig(
                URI.create("https://api.bosch-wdw.com/push"),
                "<COMPANY_UUID>",
                "<APP_UUID>");


        // The client reports through wdwClientCallback. WDWMonitoring then starts or stops it
        // according to the saved setting.
        wdwClient = new WDWBuilder(getApplicationContext(),wdwClientCallback, getString(R.string.FleetID))
                .setPushConfiguration(config)
                .build();


        WDWMonitoring();

        // The route button is wired to the Cast framework before the session listener is built and
        // the current session is read.
        mGoogleCastButton = (MediaRouteButton) findViewById(R.id.google_cast_button);
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), mGoogleCastButton);
        setupCastListener();
        mCastContext = CastContext.getSharedInstance(this);
        // A session that is already connected, for example one that survived a restart, makes
        // playback start out as REMOTE.
        mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
        splayer.hide();
        // 0 is PlaybackStateCompat.STATE_NONE, so the first local pause check in
        // updatePlaybackLocation sees no active playback.
        mPlaybackState = 0;
        if (mCastSession != null && mCastSession.isConnected()) {
            updatePlaybackLocation(PlaybackLocation.REMOTE);
        } else {
            updatePlaybackLocation(PlaybackLocation.LOCAL);
        }

        voteViewManager = new VoteViewManager(this);


        // Without a current category the app returns to LauncherActivity, and this activity
        // finishes.
        if (DataManager.getInstance().getCurrentCategory() == null) {
            Log.d("FINISH_TAG","voteViewManager finish");
            finish();
            startActivity(new Intent(this, LauncherActivity.class));
        }

        // getLanguage returns an empty string when nothing is saved. In that case DataManager's
        // current language description is saved first, and loadLanguage then applies the saved
        // value.
        if (getLanguage().isEmpty()) setLanguage(DataManager.getInstance().getCurrentLanguage().getDescription());
        loadLanguage();

        // Location client that delivers onConnected and onConnectionFailed; it is connected in
        // onStart and disconnected in onStop.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        }

        pageManager = new PageManagerNavigation(this, R.id.page_container, R.id.bottom_navigation);

        // The location client is not connected yet at this point, so this call can only check the
        // location providers. Updates are registered later from onConnected.
        startGettingLocation(this);

        setupNetworkListener();

        initPlayServices();


        // Connection to MediaPlaybackService. onStart connects it, and playback state changes come
        // back through MediaBrowserListener.
        mMediaBrowserHelper = new MediaBrowserConnection(this);
        mMediaBrowserHelper.registerCallback(new MediaBrowserListener());


        // A radioId extra is resolved against the cached app's radio list. No match, or no cached
        // app, leaves radioFromSearch null and nothing is played.
        if (getIntent().getIntExtra("radioId", -1) != -1) {
            if (API.getCachedApp() != null) {
                for (Radio radio : API.getCachedApp().getRadios()) {
                    if (radio.getId() == getIntent().getIntExtra("radioId", -1)) {
                        radioFromSearch = radio; // played once the player is connected
                        break;
                    }
                }
            }
        }

    }


    /**
     * Tints the shared remote indicator drawable and installs it on the given route button.
     */
    public void tintMediaRouterButtons(int tintColor, MediaRouteButton mediaRouterButton) {

        DrawableCompat.setTint(mExternalRouteEnabledDrawable,
                tintColor);
        mediaRouterButton.setRemoteIndicatorDrawable(
                mExternalRouteEnabledDrawable);
    }

    /**
     * Started and resumed sessions count as connected. Ended sessions, and failed starts or
     * resumes, count as disconnected. The other transitional callbacks are ignored.
     */
    private void setupCastListener() {
        mSessionManagerListener = new SessionManagerListener<CastSession>() {

            @Override
            public void onSessionEnded(CastSession session, int error) {
                onApplicationDisconnected();
            }

            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended) {

                onApplicationConnected(session);
            }

            @Override
            public void onSessionResumeFailed(CastSession session, int error) {
                onApplicationDisconnected();
            }

            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                onApplicationConnected(session);
            }

            @Override
            public void onSessionStartFailed(CastSession session, int error) {
                onApplicationDisconnected();
            }

            @Override
            public void onSessionStarting(CastSession session) {}

            @Override
            public void onSessionEnding(CastSession session) {}

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {}

            @Override
            public void onSessionSuspended(CastSession session, int reason) {}

            // With no current radio, only the session is stored and the playback location stays as
            // it was.
            private void onApplicationConnected(CastSession castSession) {

                mCastSession = castSession;

                Log.d("CAST_TEST", "onApplicationConnected "+mPlaybackState);

                if (DataManager.getInstance().getCurrentRadio() != null) {
                    // When local audio is playing or buffering, switching to REMOTE stops the
                    // local transport and the same radio is loaded on the receiver. Otherwise the
                    // state is reset to NONE and only the location changes.
                    if (mPlaybackState == PlaybackStateCompat.STATE_PLAYING ||
                            mPlaybackState == PlaybackStateCompat.STATE_BUFFERING) {

                        updatePlaybackLocation(PlaybackLocation.REMOTE);
                        playRadio(DataManager.getInstance().getCurrentRadio());
                    } else {
                        mPlaybackState = PlaybackStateCompat.STATE_NONE;
                        updatePlaybackLocation(PlaybackLocation.REMOTE);
                    }
                }


            }

            // Switching back to LOCAL does not pause while the cast state is playing or buffering,
            // because updatePlaybackLocation skips the pause in that case.
            private void onApplicationDisconnected() {
                Log.d("CAST_TEST", "onApplicationDisconnected");

                updatePlaybackLocation(PlaybackLocation.LOCAL);

                // Records that the receiver was playing. The state is then forced to NONE, and
                // tooglePlayPause keeps mIsPlaying unchanged under NONE, so the next toggle treats
                // the radio as playing and pauses it.
                if (mPlaybackState == PlaybackStateCompat.STATE_PLAYING ||
                        mPlaybackState == PlaybackStateCompat.STATE_BUFFERING) {
                    mIsPlaying = true;
                }
                mPlaybackState = PlaybackStateCompat.STATE_NONE;

                // Stops the local transport so that nothing keeps sounding after the cast session
                // ends.
                mMediaBrowserHelper.getTransportControls().stop();

            }
        };
    }

    public PlaybackLocation getmLocation() {
        return mLocation;
    }

    public void setmLocation(PlaybackLocation mLocation) {
        this.mLocation = mLocation;
    }

    /**
     * Loads the media item selected for playing on the remote
     */
    private void loadRemoteMedia(Radio radio, boolean autoPlay) {

        // With no Cast session, or no remote media client, the load is skipped silently.
        if (mCastSession == null) {
            return;
        }
        final RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return;
        }

        // The live stream always starts from position 0; autoPlay decides whether the receiver
        // begins playing at once.
        remoteMediaClient.load(new MediaLoadRequestData.Builder()
                .setMediaInfo(buildMediaInfo(radio))
                .setAutoplay(autoPlay)
                .setCurrentTime(0).build());

    }


    /**
     * Builds Cast media for the radio's first stream, with the radio name as title and its image
     * as artwork. Returns null when the radio has no streams or the first stream's URL is null.
     */
    private MediaInfo buildMediaInfo(Radio radio) {

        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);

        // The subtitle is a fixed app label, not the current track.
        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, "FM-world");
        movieMetadata.putString(MediaMetadata.KEY_TITLE, radio.getName());
        movieMetadata.addImage(new WebImage(Uri.parse(radio.getImageUrl())));

        if (radio.getStreams() != null &&
                radio.getStreams().size() > 0 &&
                radio.getStreams().get(0).getUrl() != null) {

            Log.d("CAST_TEST", "stream: "+radio.getStreams().get(0).getUrl());

            // Sent as a buffered audio/mpeg stream with a declared duration of 10000 ms.
            return new MediaInfo.Builder(radio.getStreams().get(0).getUrl())
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setContentType("audio/mpeg")
                    .setMetadata(movieMetadata)
                    .setStreamDuration(10000)
                    .build();
        } else {
            Log.d("CAST_TEST", "Error");

            return null;
        }

    }

    /**
     * LOCAL pauses unless the state is playing or buffering, so playback that is already running
     * locally is left alone. REMOTE stops the local transport so that only the receiver plays.
     */
    private void updatePlaybackLocation(PlaybackLocation location) {
        mLocation = location;

        if (location == PlaybackLocation.LOCAL) {
            if (mPlaybackState != PlaybackStateCompat.STATE_PLAYING &&
                    mPlaybackState != PlaybackStateCompat.STATE_BUFFERING) {
                pauseRadio();
            }
        } else {
            // The helper or its transport controls may not exist yet, for example during onCreate;
            // any exception is logged and the switch still counts as done.
            try {
                if (mMediaBrowserHelper != null) {
                    if (mMediaBrowserHelper.getTransportControls() != null) {
                        mMediaBrowserHelper.getTransportControls().stop();
                    }
                }

            } catch (Exception e) {
                Log.e("Errore", e.getMessage());
            }

        }
    }

    /**
     * The area and availability events are only logged. Collected data goes to sendDataToBosch,
     * errors raise modal dialogs, and warnings open the alert screen.
     */
    private WDWClientCallback wdwClientCallback = new WDWClientCallback() {
        @Override
        public void onAreaEntered() {
            Log.d("WDW_CALLBACK", "onAreaEntered: ");
        }

        @Override
        public void onAreaLeft() {
            Log.d("WDW_CALLBACK", "onAreaLeft: ");
        }

        @Override
        public void onAvailabilityChanged(Availability availability) {
            Log.d("WDW_CALLBACK", "onAvailabilityChanged: " + availability.name());
        }

        @Override
        public void onDataCollected(String s) {
            Log.d("WDW_CALLBACK", "onDataCollected: " +s);
            sendDataToBosch(s);
        }

        @Override
        public void onErrorOccured(com.bosch.wdw.Error error) {
            Log.d("WDW_CALLBACK", "ERROR: "+ error.name());
            // Every dialog is posted with runOnUiThread, so it is built on the UI thread whichever
            // thread delivers the callback. Error values without a case are only logged.
            switch (error){

                // Missing permission: OK asks for the location permissions. Declining turns the
                // WDW setting off, refreshes the settings page, and calls WDWMonitoring, which
                // then stops the client.
                case MissingPermission:
                    ((MainActivity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(context)
                                    .setCancelable(false)
                                    .setTitle("Attenzione")
                                    .setMessage("Per utilizzare la funzionalità contro mano devi darmi i permessi per accedere alla tua posizione")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            requestPermissions();
                                        }
                                    })
                                    .setNegativeButton("Non mi interessa", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            HelperManager.setBoschService(context, false);
                                            checkPermissionForSettings();
                                            WDWMonitoring();
                                        }
                                    })
                                    .show();
                        }
                    });
                    break;
                // Location off: OK calls WDWMonitoring again without changing the setting.
                // Declining turns the feature off as in the other cases.
                case LocationServiceDisabled:
                    ((MainActivity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(context)
                                    .setCancelable(false)
                                    .setTitle("Attenzione")
                                    .setMessage("Per utilizzare la funzionalità contro mano devi abilitare il GPS")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            WDWMonitoring();
                                        }
                                    })
                                    .setNegativeButton("Non mi interessa", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            HelperManager.setBoschService(context, false);
                                            checkPermissionForSettings();
                                            WDWMonitoring();
                                        }
                                    })
                                    .show();
                        }
                    });
                    break;
                // Unsupported hardware: both buttons turn the feature off, refresh settings and
                // stop monitoring.
                case UnsupportedHardware:
                    ((MainActivity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(context)
                                    .setCancelable(false)
                                    .setTitle("Attenzione")
                                    .setMessage("Questa dispositivo non supporta il servizio contro mano Bosch")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                           dialogInterface.dismiss();
                                            HelperManager.setBoschService(context, false);
                                            checkPermissionForSettings();
                                            WDWMonitoring();
                                        }
                                    })
                                    .setNegativeButton("Non mi interessa", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            HelperManager.setBoschService(context, false);
                                            checkPermissionForSettings();
                                            WDWMonitoring();
                                        }
                                    })
                                    .show();
                        }
                    });
                    break;
                // Play services missing is handled exactly like unsupported hardware.
                case PlayServicesNotAvailable:
                    ((MainActivity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(context)
                                    .setCancelable(false)
                                    .setTitle("Attenzione")
                                    .setMessage("Questa dispositivo non supporta il servizio contro mano Bosch")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            HelperManager.setBoschService(context, false);
                                            checkPermissionForSettings();
                                            WDWMonitoring();
                                        }
                                    }).setNegativeButton("Non mi interessa", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    HelperManager.setBoschService(context, false);
                                    checkPermissionForSettings();
                                    WDWMonitoring();
                                }
                            })
                                    .show();
                        }
                    });
                    break;
            }
        }

        // Each warning is logged to analytics under its type name. Only the two handled types open
        // WrongWayAlertActivity, each with its own ID_STRING extra; any other type produces only
        // the log and the analytics event.
        @Override
        public void onWarningReceived(WarningEvent warningEvent) {
            Log.d("WDW_CALLBACK", "onWarningReceived: " + warningEvent.getCurrentWarningType());


            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "WDW_onWarningReceived");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME , warningEvent.getCurrentWarningType().name()) ;

            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

            Intent intent = new Intent (context, WrongWayAlertActivity.class);
            switch (warningEvent.getCurrentWarningType()){

                case IAmWWD:
                    intent.putExtra(WrongWayAlertActivity.ID_STRING, WrongWayAlertActivity.WWD);
                    startActivity(intent);
                    break;
                case WWDInFront:
                    intent.putExtra(WrongWayAlertActivity.ID_STRING, WrongWayAlertActivity.IN_FRONT);
                    startActivity(intent);
                    break;
            }
        }
    };


    /**
     * Last PlaybackStateCompat state. The local callbacks write it only while LOCAL, and the Cast
     * paths set PLAYING, PAUSED or NONE themselves.
     */
    private int mPlaybackState = PlaybackStateCompat.STATE_NONE;

    /**
     * DataManager metadata carries only the full text, so the track and album arguments are passed
     * as empty strings.
     */
    private MetadataListener metadataListener = new MetadataListener() {
        @Override
        public void onMetadataUpdated( String data) {
            onPlayerMetadata(data, "", "");
        }
    };

    /**
     * Hands a received push payload to the WDW client for evaluation.
     */
    private void pushNotificationReceived(String pushMessage){

        Log.d("WDW_CALLBACK", "evaluateMessage: " + pushMessage);
        wdwClient.evaluateMessage(pushMessage);
    }

    /**
     * The payload is parsed once as JSONObject only to reject text that is not JSON, then mapped
     * with Gson and posted asynchronously. Success and failure are only logged. Invalid JSON
     * prints a stack trace and the payload is dropped.
     */
    private void sendDataToBosch(String bodyData){
        Log.d("WDW_CALLBACK", "Sending..");
        if (mRequest != null) {
            try {
                // throws JSONException if the payload is not valid JSON
                new JSONObject(bodyData);
                BoschDataObject mData = new Gson().fromJson(bodyData, BoschDataObject.class);
                mRequest.sendDataBosch("https://data-collector.example:3260/api-fmworld-bosch/data", "close", mData)
                        .enqueue(new Callback<HashMap<String, Object>>() {
                            @Override
                            public void onResponse(@NonNull Call<HashMap<String, Object>> call, @NonNull Response<HashMap<String, Object>> response) {
                                Log.d("WDW_CALLBACK", "dataSended: " + response.body());
                            }

                            @Override
                            public void onFailure(@NonNull Call<HashMap<String, Object>> call, @NonNull Throwable t) {
                                Log.d("WDW_CALLBACK", "failure: " + t.getMessage());
                            }
                        });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Builds a MapView on a background thread, takes it through create, pause and destroy, and
     * discards any exception; nothing keeps the view afterwards.
     */
    private void initPlayServices() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MapView mapView= new MapView(getApplicationContext());
                    mapView.onCreate(null);
                    mapView.onPause();
                    mapView.onDestroy();
                } catch (Exception ignored) {

                }
            }
        }).start();
    }

    //MANAGE PERMISSIONS

    public void requestPermissions() {
        // Only location is requested here; the storage permission has its own method.
        requestLocationPermission();
    }


    /**
     * Logs the caller's name and delegates to getInstance(true), so it shares that method's
     * exit-on-missing-instance behaviour.
     */
    public static synchronized MainActivity getInstance(String className) {

        Log.e("ONCREATE", "Mi auto chiamo da: "+className);

       return getInstance(true);
    }

    /**
     * Synchronized on the class. With check true and no recorded instance, the process ends
     * through System.exit(0); with check false, the caller may get null.
     */
    public static synchronized MainActivity getInstance(boolean check) {


        if (mInstance == null && check) {

            Log.e("ONCREATE", "SONO STATO KILLATO");

             System.exit(0);
        }

        Log.e("ONCREATE_INSTANCE", "Controllo Instance: "+mInstance);


        return mInstance;
    }


    public void requestLocationPermission() {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, mLocationRequestCode);
        }
    }


    /**
     * Returns whether the single given permission is currently granted to this activity.
     */
    public boolean checkPermissionIsActive(String permissionID){
        if (ActivityCompat.checkSelfPermission(this,
                permissionID) != PackageManager.PERMISSION_GRANTED) {
            Log.d("testResult", "permission is denied");
            return false;
        } else {
            Log.d("testResult", "permission is active");
            return true;
        }
    }

    /**
     * Asks for external storage write access, on API 23 and above, only when it is not already
     * granted; the answer arrives with mStorageRequestCode.
     */
    private void requestStoragePermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mStorageRequestCode);
        }
    }

    /**
     * The no-connection sheet is built once and cannot be cancelled; its only button finishes the
     * activity. Each network change goes to pageManager and the open full-screen player, then the
     * sheet is hidden on CONNECTED and shown on DISCONNECTED. Any failure while setting this up is
     * logged, and no listener is installed.
     */
    public void setupNetworkListener() {
        try {
            final BottomDialog internet_dialog = new BottomDialog.Builder(this)

                    .setTitle(R.string.no_connection_dialog_title)
                    .setContent(R.string.no_connection_dialog_message)
                    .setCancelable(false)
                    .setNegativeText(R.string.exit_text)

                    .onNegative(new BottomDialog.ButtonCallback() {
                        @Override
                        public void onClick(BottomDialog dialog) {
                            finish();
                        }
                    })
                    .build();

            com.torlazo.fmworldapp.player_core.utils.NetworkStateReceiver.init(this,
                    new NetworkStateReceiver.OnNetworkStateChange() {
                        @Override
                        public void onNetworkChange(NetworkStateReceiver.State state) {
                            pageManager.onNetworkChanged(state);
                            if (PlayerActivity2.isOpen())
                                PlayerActivity2.getInstance().onNetworkChange(state);

                            switch (state) {
                                case CONNECTED:
                                    if (MainActivity.getInstance("MAIN_ACTiVITY") != null && internet_dialog != null) {
                                        internet_dialog.dismiss();
                                    }
                                    break;
                                case DISCONNECTED:
                                    if (MainActivity.getInstance("MAIN_ACTiVITY") != null && internet_dialog != null) {
                                        try {
                                            // Any exception from showing the sheet is ignored.
                                            internet_dialog.show();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    break;
                            }
                            LOG.error(NetworkStateReceiver.TAG, "Network state: " + state.toString());
                        }
                    });

        } catch (Exception e) {
            Log.e("MAIN_ACTIVITY", e.getMessage());
        }
    }

    /**
     * True when either the GPS or the network provider is enabled; a provider whose check throws
     * counts as disabled.
     */
    public boolean checkGPS(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
        boolean isNetworkProviderEnabled = false;
        boolean isGpsProviderEnabled = false;

        try {
            isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }

        try {

            isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }

        return (isGpsProviderEnabled || isNetworkProviderEnabled);
    }

    /**
     * Acts only when both providers are off. The first time, and only while canShow is true, it
     * builds a dialog leading to the location source settings. Later calls show that same dialog
     * again if it is hidden. Cancelling just closes the dialog.
     */
    public void controlGPS(Context context) {

        LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
        boolean isGpsProviderEnabled = false;
        boolean isNetworkProviderEnabled = false;

        try {
            isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }


        try {

            isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }

        if (!isGpsProviderEnabled && !isNetworkProviderEnabled) {
            try {

                if (dialog == null) {
                    if (canShow) {

                        dialog = new android.app.AlertDialog.Builder(context)
                                .setTitle(context.getResources().getString(R.string.gps_network_not_enabled_title))
                                .setMessage(context.getResources().getString(R.string.gps_network_not_enabled))
                                .setPositiveButton(context.getResources().getString(R.string.open_location_settings), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                        Intent locationSettingsIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                                        context.startActivity(locationSettingsIntent);
                                    }
                                })
                                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                    }
                                }).show();
                    }
                } else {
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                }

            } catch (Exception e) {
                if (!dialog.isShowing())
                    dialog.show();
            }
        }
    }

    /**
     * Needs at least one of the fine or coarse permissions, otherwise it returns. It always runs
     * the provider check. Updates are registered with a default LocationRequest only when the
     * client is connected and no registration is active; results arrive in onLocationChanged.
     */
    public void startGettingLocation(Context context) {

        Log.d("ONCREATE", "Start getting location");


        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d("ONCREATE", "permesso negato");
            return;
        } else {

            Log.d("ONCREATE", "permesso attivo");

            controlGPS(context);
            if (!requestingLocation && mGoogleApiClient.isConnected()) {
                Log.d("locationTest", "connessione alla posizione");
                LocationRequest mLocationRequest = LocationRequest.create();

                LocationServices.FusedLocationApi.requestLocationUpdates(
                        mGoogleApiClient, mLocationRequest, this);
                requestingLocation = true;
            } else {
                Log.d("locationTest", "già attivo");
            }
        }
    }

    /**
     * When the saved WDW setting is on and a location permission is held, the client is stopped
     * and then started again, so repeated calls restart it instead of stacking. Without
     * permission, a dialog is shown and monitoring is not started. When the setting is off, the
     * client is stopped. Each start and stop is logged to analytics.
     */
    public void WDWMonitoring() {

        Log.d("ONCREATE", "Sono stato chiamato A MONITORARE: ");

            if (HelperManager.BoschServiceIsActive(context)) {
                Log.d("WDW_CALLBACK", "SERVIZIO ATTIVO");


                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Log.d("locationTest", "permesso negato");

                    Log.d("WDW_CALLBACK", "STOP Monitoring: ");

                    ((MainActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("DIALOG_ERROR", "Bosch dialog is start to created");

                            // Stored in boschDialog so that onPause and onDestroy can dismiss it.
                            boschDialog = new AlertDialog.Builder(context).setCancelable(false)
                                    .setTitle("Attenzione")
                                    .setMessage("Per utilizzare la funzionalità BOSCH contro mano devi abilitare i permessi per la geolocalizzazione e abilitare il GPS")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            // Uses mLocationRequestCode, so the answer is handled
                                            // by onRequestPermissionsResult, which restarts
                                            // monitoring when everything is granted.
                                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                                    mLocationRequestCode);

                                        }
                                    })
                                    .setNegativeButton("Non mi interessa", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            HelperManager.setBoschService(context, false);
                                            checkPermissionForSettings();

                                        }
                                    })
                                    .show();
                        }
                    });
                    return;
                } else {
                    Log.d("locationTest", "permesso attivo");

                    wdwClient.stopMonitoring();
                    Log.d("WDW_CALLBACK", "START Monitoring: ");
                    wdwClient.startMonitoring();
                    FirebaseManager.getInstance(context).LogEvents(FirebaseManager.FIREBASE_KEY.Bosch_active);
                }

            } else {
                Log.d("WDW_CALLBACK", "STOP Monitoring");

                wdwClient.stopMonitoring();
                FirebaseManager.getInstance(context).LogEvents(FirebaseManager.FIREBASE_KEY.Bosch_deactive);
            }


    }



    /**
     * Updates are removed only while the client is connected and registered, but the flag is
     * always cleared so the next start can register again.
     */
    public void stopGettingLocation() {
        if (mGoogleApiClient.isConnected() && requestingLocation)
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        requestingLocation = false;
    }

    /**
     * Sleep-timer prompt: unless the user keeps listening, the radio stops after 10 seconds. No
     * stops at once, Yes cancels the countdown. A repeated call cancels and restarts the one
     * shared timer, so the full 10 seconds start again. Any failure is logged.
     */
    public void startBottomDialog(final Context context) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (sleep_dialog != null)
                        sleep_dialog.dismiss();

                    if (timer == null) {
                        // 10000 ms total with 1000 ms ticks: ten ticks, then onFinish.
                        timer = new CountDownTimer(10000, 1000) {

                            @Override
                            public void onTick(long l) {

                                Log.d("testTimer", "" + (l * 1000));

                            }

                            @Override
                            public void onFinish() {
                                try {
                                    if (sleep_dialog != null)
                                        sleep_dialog.dismiss();
                                    // Only stops when the player flag says audio is playing, so a
                                    // paused radio is left as it is.
                                    if (mIsPlaying) {
                                        stopRadio();
                                    }

                                } catch (Exception e) {
                                    Log.d("MAIN_ACTIVITY", e.getMessage());
                                }
                            }
                        };
                    } else {

                        timer.cancel();
                    }


                    timer.start();

                    sleep_dialog = new BottomDialog.Builder(context)
                            .setTitle(R.string.auto_shutdown_dialog_title)
                            .setContent(R.string.auto_shutdown_dialog_message)
                            .setCancelable(false)
                            .setNegativeText(R.string.negative_button_no)
                            .setPositiveText(R.string.positive_button_yes)
                            .onNegative(new BottomDialog.ButtonCallback() {
                                @Override
                                public void onClick(BottomDialog dialog) {
                                    if (mIsPlaying) {
                                        stopRadio();
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .onPositive(new BottomDialog.ButtonCallback() {
                                @Override
                                public void onClick(BottomDialog dialog) {

                                    timer.cancel();
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } catch (Exception e) {
                    Log.d("MAIN_ACTIVITY", e.getMessage());
                }


            }
        });

    }

    /**
     * Opens the video player screen.
     */
    public void startVideoPlayer() {
        Intent intent = new Intent(MainActivity.this.context, PlayerVideoViewActivity.class);
        this.startActivity(intent);
    }

    /**
     * For the location request, results are checked in order, and the first denied permission
     * shows one sheet and ends the method. For example, with [COARSE, FINE] and [GRANTED, DENIED],
     * the loop stops at i = 1. When everything is granted, location updates, WDW monitoring and
     * the settings toggles are all refreshed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.d("ONCREATE", "ONPERMISSION");
        if (requestCode == mLocationRequestCode) {
            int i = 0;
            for (final String permission : permissions) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    boolean showRationale = true;
                    // Below API 23 showRationale stays true, so the re-ask sheet is used. On newer
                    // versions, false means the system will no longer show its own dialog, so the
                    // user is sent to the app details screen instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        showRationale = shouldShowRequestPermissionRationale(permission);

                    if (!showRationale) {
                        new BottomDialog.Builder(this)
                                .setTitle(R.string.warning_permission_dialog_title)
                                .setContent(R.string.warning_permission_dialog_message)
                                .setCancelable(false)
                                .setPositiveText(R.string.positive_button_ok)
                                .setNegativeText(R.string.negative_button_leave)
                                .onPositive(new BottomDialog.ButtonCallback() {
                                    @Override
                                    public void onClick(BottomDialog dialog) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.setData(Uri.parse("package:" + getPackageName()));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                        startActivity(intent);
                                    }
                                })
                                .onNegative(new BottomDialog.ButtonCallback() {
                                    @Override
                                    public void onClick(BottomDialog dialog) {

                                        // Declining in either sheet turns the WDW setting off and
                                        // updates the settings page.
                                        HelperManager.setBoschService(context, false);
                                        checkPermissionForSettings();
                                    }
                                })
                                .show();
                    } else {
                        new BottomDialog.Builder(this)
                                .setTitle(R.string.warning_permission_dialog_title)
                                .setContent(R.string.warning_permission_dialog_message_short)
                                .setCancelable(false)
                                .setPositiveText(R.string.positive_button_yes)
                                .setNegativeText(R.string.negative_button_no)
                                .onPositive(new BottomDialog.ButtonCallback() {
                                    @Override
                                    public void onClick(BottomDialog dialog) {
                                        requestLocationPermission();

                                    }
                                })
                                .onNegative(new BottomDialog.ButtonCallback() {
                                    @Override
                                    public void onClick(BottomDialog dialog) {
                                        HelperManager.setBoschService(context, false);
                                        checkPermissionForSettings();
                                    }
                                })
                                .show();
                    }
                    return;
                }
                i++;
            }

            startGettingLocation(this);
            WDWMonitoring();
            checkPermissionForSettings();


        }
    }

    /**
     * Configuration changes are only logged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d("TEST", "TEST");
    }

    /**
     * Returning settings screens refresh the settings toggles, and WDW monitoring is restarted
     * when the feature is on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("SPOTIFY_MANAGER", "onActivityResult Main");

        // the WDW helper, started from PageSettings (a fragment's request code arrives changed), answers 4889 as its result code
        switch (resultCode == PageSettings.BOSCH_REQUEST_CODE ? resultCode : requestCode) {
            // WDW helper
            case PageSettings.BOSCH_REQUEST_CODE:
                Log.d("testResult", "WDW HELPER");
                if (HelperManager.BoschServiceIsActive(context)) {
                    WDWMonitoring();
                }
                break;

            case NOTIFICATION_REQUEST_CODE:
                Log.d("testResult", "NOTIFICATION_REQUEST_CODE");
                checkPermissionForSettings();
                break;
            // Location permission may have changed in the settings screen, so the toggles are
            // refreshed before monitoring is restarted.
            case LOCATION_REQUEST_CODE:
                Log.d("testResult", "LOCATION_REQUEST_CODE");

                checkPermissionForSettings();
                if (HelperManager.BoschServiceIsActive(context)) {
                    WDWMonitoring();
                }
        }
    }

    /**
     * Sends three values to the settings page: whether notifications are enabled, whether coarse
     * location is granted, and whether the WDW setting is on. Nothing is sent while no callback is
     * set.
     */
    public void checkPermissionForSettings(){

        if (settingsCallback != null) {

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
            boolean enabled = notificationManagerCompat.areNotificationsEnabled();
            settingsCallback.onNotificationSetting(enabled);

            settingsCallback.onLocationSetting(checkPermissionIsActive(Manifest.permission.ACCESS_COARSE_LOCATION));
            settingsCallback.onBoschSetting(HelperManager.BoschServiceIsActive(context));
        }
    }

    public SettingsCallback getSettingsCallback() {
        return settingsCallback;
    }

    /**
     * Setting null stops checkPermissionForSettings from reporting.
     */
    public void setSettingsCallback(SettingsCallback settingsCallback) {
        this.settingsCallback = settingsCallback;
    }

    //OPEN NOTIFICATION SETTINGS
    public void startNotificationSetting(){
        // Opens this package's details screen; on return, onActivityResult refreshes the
        // notification toggle.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.torlazo.fmworldapp"));
        startActivityForResult(intent, NOTIFICATION_REQUEST_CODE);
    }

    //OPEN GEOLOCATION SETTINGS
    public void startGeolocationSettings(){
        // Same details screen, returning with LOCATION_REQUEST_CODE so that the location toggle
        // and monitoring are refreshed.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.torlazo.fmworldapp"));
        startActivityForResult(intent, LOCATION_REQUEST_CODE);
    }

    public SmallPlayerItem getSmallPlayer() {
        return splayer;
    }

    /**
     * Without any location permission nothing happens. Otherwise the last known fix, when there is
     * one, is delivered at once, and startGettingLocation can now register updates because the
     * client is connected.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }


        Location mCurrentLocation;
        mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        if (mCurrentLocation != null)
            onNewLocation(mCurrentLocation);

        startGettingLocation(this);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Shows the connection error text to the user; no reconnect is attempted here.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        CoolFunctions.showMessage(this, "Location", "FAIL: " + connectionResult.getErrorMessage());

    }

    @Override
    public void onLocationChanged(final Location location) {
        Log.d("WDW_CA", "Location changed: \n" + location.getLatitude() + "\n" + location.getLongitude());

        onNewLocation(location);
    }

    /**
     * Runs on the UI thread: the fix is stored on the application, passed to the pages and the
     * open full-screen player, and then reverse-decoded with a null third argument.
     */
    private void onNewLocation(final Location location) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainApplication.getInstance().setLocation(location);
                pageManager.onLocationChanged(location);
                if (PlayerActivity2.isOpen()) PlayerActivity2.getInstance().onLocationChanged(location);
                AddressDecoder.decode(MainActivity.this, location, null);
            }
        });
    }

    /**
     * The onPlayer* fan-out methods below share one pattern: on the UI thread, registered
     * listeners first, then the page manager, then PlayerActivity2 when open, then the mini
     * player. Errors also mark the mini player stopped and are logged.
     */
    public void onPlayerError(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (PlayerStateChangedListener listener : mPlayerListener) {
                    listener.onPlayerError(message);
                }
                pageManager.onPlayerError(message);
                if (PlayerActivity2.isOpen())
                    PlayerActivity2.getInstance().onPlayerError(message);

                splayer.setStopped();
                LOG.error("Player", message);
            }
        });
    }

    /**
     * Shows the mini player as playing. The title is filled from the current radio only when
     * empty, and a leftover loading subtitle is cleared so that metadata can replace it.
     */
    public void onPlayerPlay() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (PlayerStateChangedListener listener : mPlayerListener) {
                    listener.onPlayerPlay();
                }
                pageManager.onPlayerPlay();
                if (PlayerActivity2.isOpen()) PlayerActivity2.getInstance().onPlayerPlay();
                splayer.setPlaying();
                splayer.setVisibility(View.VISIBLE);
                if (splayer.getTitle().equals("")) {
                    if (DataManager.getInstance().getCurrentRadio() != null) {
                        if (DataManager.getInstance().getCurrentRadio().getName() != null)
                            splayer.setTitle(DataManager.getInstance().getCurrentRadio().getName());
                    }
                }
                if (splayer.getSubtitle().equals(getString(R.string.loading))) {
                    splayer.setSubtitle("");
                }
            }
        });
    }

    /**
     * Stop and pause give the same mini player state; only the listeners and pages can tell the
     * two apart.
     */
    public void onPlayerStop() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (PlayerStateChangedListener listener : mPlayerListener) {
                    listener.onPlayerStop();
                }
                pageManager.onPlayerStop();
                if (PlayerActivity2.isOpen()) PlayerActivity2.getInstance().onPlayerStop();
                splayer.setStopped();
            }
        });
    }

    public void onPlayerPause() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (PlayerStateChangedListener listener : mPlayerListener) {
                    listener.onPlayerPause();
                }
                pageManager.onPlayerPause();
                if (PlayerActivity2.isOpen()) PlayerActivity2.getInstance().onPlayerPause();

                splayer.setStopped();
            }
        });
    }

    /**
     * Uses the current radio's name and image without a null test, so a current radio must be set
     * first, as playRadio does. The subtitle shows the loading text until onPlayerPlay or metadata
     * replaces it.
     */
    public void onPlayerLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (PlayerStateChangedListener listener : mPlayerListener) {
                    listener.onPlayerLoading();
                }
                pageManager.onPlayerLoading();
                if (PlayerActivity2.isOpen()) PlayerActivity2.getInstance().onPlayerLoading();
                splayer.setPlaying();
                splayer.setTitle(DataManager.getInstance().getCurrentRadio().getName());
                splayer.setSubtitle(getString(R.string.loading));
                splayer.setLogoRadio(DataManager.getInstance().getCurrentRadio().getImageUrl());
                splayer.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The full metadata text becomes the mini player subtitle.
     */
    public void onPlayerMetadata(final String metadata, final String trackName, final String album) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (PlayerStateChangedListener listener : mPlayerListener) {
                    listener.onPlayerMetadata(metadata, trackName, album);
                }
                pageManager.onPlayerMetadata(metadata, trackName, album);
                if (PlayerActivity2.isOpen())
                    PlayerActivity2.getInstance().onPlayerMetadata(metadata, trackName, album);
                splayer.setSubtitle(metadata);
            }
        });
    }

    /**
     * Replays the last stored metadata and cover URL from API to the registered listeners only,
     * with no bitmap.
     */
    private void setAndroidAutoConnected() {
        for (PlayerStateChangedListener listener : mPlayerListener) {
            listener.onPlayerMetadata(API.getLastMetadataFull(), API.getLastTrackName(), API.getLastAlbum());
            listener.onPlayerMetadataImage(API.getLastCoverUrl(), null);
        }
    }

    /**
     * True when the UI mode manager reports car mode.
     */
    public boolean isAndroidAutoConnected() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR) {
            Log.d("AAuto", "Running in Car mode");
            return true;
        } else {
            Log.d("AAUTO", "Running on a non-Car mode");
            return false;
        }
    }

    /**
     * Registered in onResume and unregistered in onPause. The pairing matters because
     * unregistering a receiver that is not registered throws IllegalArgumentException. Only a
     * media_connected status triggers the replay.
     */
    private void registerAndroidAutoApp() {
        IntentFilter filter = new IntentFilter("com.google.android.gms.car.media.STATUS");
        mAndroidAutoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("media_connected".equals(intent.getStringExtra("media_connection_status"))) {
                    setAndroidAutoConnected();
                }
            }
        };
        registerReceiver(mAndroidAutoReceiver, filter);
    }

    private void unregisterAndroidAutoApp() {
        unregisterReceiver(mAndroidAutoReceiver);
    }

    /**
     * The Cast button is visible only when the cast preference is true; a missing key counts as
     * false.
     */
    public void googleCastManager(){
        if(mSharedPreference != null) {
            if (mSharedPreference.getBoolean(getResources().getString(R.string.cast_key),false)) {
                Log.d("onResume", "attivo");
                 mGoogleCastButton.setVisibility(View.VISIBLE);

            } else {
                Log.d("onResume", "no attivo");
                 mGoogleCastButton.setVisibility(View.GONE);

            }
        }else{
            Log.d("onResume", "no attivo shared");

        }
    }

    /**
     * Re-reads the Cast session, which may have changed while paused, attaches the session
     * listener that onPause removes, and picks the playback location again. It then allows dialogs
     * and listens for the car status broadcast.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("ONCREATE", "resume main activity");

        googleCastManager();

        if (mCastContext != null) {
            mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
            mCastContext.getSessionManager().addSessionManagerListener(
                    mSessionManagerListener, CastSession.class);
            if (mCastSession != null && mCastSession.isConnected()) {
                updatePlaybackLocation(PlaybackLocation.REMOTE);
            } else {
                updatePlaybackLocation(PlaybackLocation.LOCAL);
            }
        }
        canShow = true;

        registerAndroidAutoApp();

    }

    /**
     * Undoes the onResume registrations and dismisses a WDW permission dialog, if one was created.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d("ONCREATE", "PAUSE main activity");


        if (boschDialog != null) {
            Log.d("DIALOG_ERROR", "Bosch dialog is start to dismissed");

            boschDialog.dismiss();
        }


        unregisterAndroidAutoApp();
        mCastContext.getSessionManager().removeSessionManagerListener(
                mSessionManagerListener, CastSession.class);
    }

    /**
     * Listeners and pages receive the bitmap, while the full-screen player receives only the URL.
     */
    public void onPlayerMetadataImage(final String urlImage, final Bitmap image) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (PlayerStateChangedListener listener : mPlayerListener) {
                    listener.onPlayerMetadataImage(urlImage, image);
                }
                pageManager.onPlayerMetadataImage(urlImage, image);
                if (PlayerActivity2.isOpen())
                    PlayerActivity2.getInstance().onPlayerMetadataImage(urlImage, null);
            }
        });
    }

    /**
     * Unlike the other fan-outs, the page manager is told before the registered listeners.
     */
    public void onPlayerRealtime(final boolean realtime) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pageManager.onPlayerRealtime(realtime);
                for (PlayerStateChangedListener listener : mPlayerListener) {
                    listener.onPlayerRealtime(realtime);
                }
                if (PlayerActivity2.isOpen())
                    PlayerActivity2.getInstance().onPlayerRealtime(realtime);
            }
        });
    }

    /**
     * Propagates the favorite state to the pages, the open full-screen player and the mini player
     * heart.
     */
    @Override
    public void onFavoriteChanged(Radio radio, boolean isFavorite) {
        pageManager.onFavoriteChanged(radio, isFavorite);
        if (PlayerActivity2.isOpen())
            PlayerActivity2.getInstance().onFavoriteChanged(radio, isFavorite);
        splayer.setFavorite(isFavorite);

    }

    /**
     * Dialogs are blocked until the next onResume. Once the client is disconnected,
     * stopGettingLocation cannot remove anything, but it clears the flag so that onStart registers
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d("ONCREATE", "Bosch dialog is start to Stopped");
        canShow = false;
        mGoogleApiClient.disconnect();
        stopGettingLocation();

    }

    /**
     * connect() is asynchronous, so startGettingLocation here usually finds the client not yet
     * connected, and registration happens in onConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d("ONCREATE", "onSTART main activity");

        mMediaBrowserHelper.onStart();

        mGoogleApiClient.connect();
        startGettingLocation(this);
    }

    /**
     * Releases what onCreate set up: the metadata listener, the WDW dialog and monitoring, the
     * media browser connection, and Glide's memory cache.
     */
    @Override
    protected void onDestroy() {
        Log.e("ONCREATE", "DESTROY ACTIVITY");
        DataManager.getInstance().unregisterMetadataUpdate(metadataListener);
        if (boschDialog != null) {

            boschDialog.dismiss();
        }

        wdwClient.stopMonitoring();
        mMediaBrowserHelper.onStop();
        Glide.get(this).clearMemory();
        super.onDestroy();
    }

    /**
     * Back asks for confirmation; Yes stops local playback and finishes, No just closes the sheet.
     */
    @Override
    public void onBackPressed() {

        new BottomDialog.Builder(this)
                .setTitle(R.string.exit_title)
                .setContent(R.string.exit_message_dialog)
                .setPositiveText(R.string.positive_button_yes)
                .setNegativeText(R.string.negative_button_no)
                .onNegative(new BottomDialog.ButtonCallback() {
                    @Override
                    public void onClick(BottomDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .onPositive(new BottomDialog.ButtonCallback() {
                    @Override
                    public void onClick(BottomDialog dialog) {
                        stopRadio();
                        finish();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * The wording depends on whether the radio is already a favorite, and Yes flips that state
     * through API.setFavorite.
     */
    public void prefDialog(final Radio radio) {
        String title;
        String message;
        if (API.isFavorite(radio)) {
            title = getString(R.string.pref_dialog_title_remove);
            message = getString(R.string.pref_dialog_message_remove) + radio.getName() + getString(R.string.pref_dialog_message_final_remove);
        } else {
            title = getString(R.string.pref_dialog_add);
            message = getString(R.string.pref_dialog_message_add) + radio.getName() + getString(R.string.pref_dialog_message_final_add);
        }

        new BottomDialog.Builder(this)
                .setTitle(title)
                .setContent(message)
                .setNegativeText(R.string.negative_button_no)
                .setPositiveText(R.string.positive_button_yes)
                .onNegative(new BottomDialog.ButtonCallback() {
                    @Override
                    public void onClick(BottomDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .onPositive(new BottomDialog.ButtonCallback() {
                    @Override
                    public void onClick(BottomDialog dialog) {
                        API.setFavorite(radio, !API.isFavorite(radio), context);
                        dialog.dismiss();
                    }
                }).show();
    }





    //REGISTER FOR UPDATES

    public void registerForPlayerUpdates(PlayerStateChangedListener listener) {
        // No duplicate check; each add must be balanced by a remove, or the listener keeps
        // receiving events.
        mPlayerListener.add(listener);
    }

    public void unregisterForPlayerUpdates(PlayerStateChangedListener listener) {
        mPlayerListener.remove(listener);
    }

    public void registerForCoverUpdates(CoverManager cover) {
        mCoverListener.add(cover);
    }

    public void unregisterForCoverUpdates(CoverManager cover) {
        mCoverListener.remove(cover);
    }

    public void registerForSleepTimerUpdates(SleepTimer listener) {
        mSleepListener.add(listener);
    }

    public void unregisterForSleepTimerUpdates(SleepTimer listener) {
        mSleepListener.remove(listener);
    }

    //DELEGATE METHODS
    @Override
    public void onCover(ArrayList<Radio> cover) {
        // Passes the cover list to every registered cover listener.
        for (CoverManager covers : mCoverListener) {
            covers.onCover(cover);
        }
    }

    /**
     * Registered sleep listeners take over entirely; only when none are registered does expiry
     * stop the radio, and then only if it is playing.
     */
    @Override
    public void onTimeExpired() {

        if (mSleepListener.size() != 0) {
            for (SleepTimer listener : mSleepListener) {
                listener.onTimeExpired();
            }
        } else {
            if (mIsPlaying) {
                stopRadio();
            }
        }
    }

    /**
     * Shows or hides the bottom navigation through the page manager.
     */
    public void setBottomBarVisibility(boolean visibility) {
        pageManager.setVisibility(visibility);
    }

    public void changePage(int pageId) {
        // Does nothing until the page manager and its inner manager exist.
        if (pageManager != null && pageManager.pageManager != null)
            pageManager.pageManager.changePage(pageId);
    }

    /**
     * Changes the default locale and the base context's resources, then saves the language in the
     * SETTINGS file, a different file from the one mSharedPreference reads.
     */
    public void setLanguage(String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        SharedPreferences.Editor editor = getSharedPreferences("SETTINGS", MODE_PRIVATE).edit();
        editor.putString("LANGUAGE_SETTINGS", language);
        editor.apply();
    }

    /**
     * Applies the saved language and makes DataManager's current language the entry matching that
     * description.
     */
    public void loadLanguage() {
        String language = getLanguage();
        setLanguage(language);
        DataManager.getInstance().setCurrentLanguage(DataManager.getInstance().getLanguageByDescription(language));
    }

    /**
     * Returns an empty string when no language has been saved.
     */
    public String getLanguage() {
        SharedPreferences sharedpreferences = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        return sharedpreferences.getString("LANGUAGE_SETTINGS", "");
    }

    /**
     * Only finishes this activity.
     */
    public void recreateApp() {
        finish();
    }


    /**
     * Forwards a bundle selection to every registered selection listener.
     */
    public void onBundleSelected(int bundleID) {
        for (SelectionCallbacks listener : mBundleLanguageListener) {
            listener.onBundleSelected(bundleID);
        }
    }


    public void registerForBundleLanguageSelection(SelectionCallbacks listener) {
        mBundleLanguageListener.add(listener);
    }

    public void unregisterForBundleLanguageSelection(SelectionCallbacks listener) {
        mBundleLanguageListener.remove(listener);
    }

    /**
     * LOCAL: any playing stream is stopped, the radio becomes current, and the service is asked to
     * play by the radio id as a string; state comes back through MediaBrowserListener. REMOTE: the
     * receiver loads the radio, and the mini player goes straight from loading to playing with the
     * state set to PLAYING, because no receiver state callback updates it.
     */
    public void playRadio(Radio radio) {

        switch (mLocation) {
            case LOCAL:
                if (mIsPlaying) {
                    stopRadio();
                }

                if (DataManager.getInstance().getCurrentRadio() != null) {
                    if (!DataManager.getInstance().getCurrentRadio().getId().equals(radio.getId())) {
                        DataManager.getInstance().setCurrentRadio(radio);
                    }
                } else {
                    DataManager.getInstance().setCurrentRadio(radio);
                }

                if (splayer.getSubtitle().equals(getString(R.string.loading))) {
                    splayer.setSubtitle("");
                }
                Log.d("PlayFromMedia", "id: " + radio.getId());
                mMediaBrowserHelper.getTransportControls().playFromMediaId(String.valueOf(radio.getId()), new Bundle());
                break;
            case REMOTE:

                if (DataManager.getInstance().getCurrentRadio() != null) {
                    if (!DataManager.getInstance().getCurrentRadio().getId().equals(radio.getId())) {
                        DataManager.getInstance().setCurrentRadio(radio);
                    }
                } else {
                    DataManager.getInstance().setCurrentRadio(radio);
                }

                if (splayer.getSubtitle().equals(getString(R.string.loading))) {
                    splayer.setSubtitle("");
                }

                onPlayerLoading();
                Log.d("PlayFromMedia", "id: " + radio.getId() + "   mPlaybackState: " + mPlaybackState);

                loadRemoteMedia(radio, true);

                onPlayerPlay();

                mPlaybackState = PlaybackStateCompat.STATE_PLAYING;


                break;
        }

    }

    /**
     * LOCAL pauses only when the playing flag is set. REMOTE also pauses the local transport, then
     * pauses the receiver and marks the state PAUSED; without a remote media client it returns
     * before the state changes.
     */
    public void pauseRadio() {

        switch (mLocation) {
            case LOCAL:
                if (mIsPlaying) {
                    mMediaBrowserHelper.getTransportControls().pause();
                }
                break;
            case REMOTE:

                if (mIsPlaying) {
                    mMediaBrowserHelper.getTransportControls().pause();
                }

                RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
                if (remoteMediaClient == null) {
                    return;
                }

                remoteMediaClient.pause();
                mPlaybackState = PlaybackStateCompat.STATE_PAUSED;
                onPlayerPause();
                break;
        }



    }

    /**
     * Stops only the local transport, and only when the flag or the state shows playback.
     */
    public void stopRadio() {
        if (mIsPlaying || mPlaybackState == PlaybackStateCompat.STATE_PLAYING || mPlaybackState == PlaybackStateCompat.STATE_BUFFERING) {
            mMediaBrowserHelper.getTransportControls().stop();
        }
    }

    /**
     * Like stopRadio but also stops the Cast receiver when a session exists.
     */
    public void stopRadioAllDevices() {
        if (mIsPlaying || mPlaybackState == PlaybackStateCompat.STATE_PLAYING || mPlaybackState == PlaybackStateCompat.STATE_BUFFERING) {
            mMediaBrowserHelper.getTransportControls().stop();

            if (mCastSession != null) {
                RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
                if (remoteMediaClient == null) {
                    return;
                }
                remoteMediaClient.stop();
            }
        }
    }

    /**
     * The flag is re-derived from the state before choosing. For example, PAUSED gives false and
     * replays the current radio, while BUFFERING gives true and pauses.
     */
    public void tooglePlayPause(){

        switch (mPlaybackState) {
            // STATE_NONE keeps the last known playing flag
            case PlaybackStateCompat.STATE_NONE:
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_PLAYING:
                mIsPlaying = true;
                break;
            default:
                mIsPlaying = false;
                break;
        }
        if (mIsPlaying) {
            pauseRadio();
        }else{
            playRadio(DataManager.getInstance().getCurrentRadio());
        }


    }

    /**
     * A different or first radio becomes current and is played; the same radio toggles play and
     * pause; null is ignored.
     */
    public void toggleRadio(Radio radio) {
        if (radio == null) return;

        if (DataManager.getInstance().getCurrentRadio() == null) {
            DataManager.getInstance().setCurrentRadio(radio);
            playRadio(radio);
        } else if (!radio.getId().equals(DataManager.getInstance().getCurrentRadio().getId())) {
            DataManager.getInstance().setCurrentRadio(radio);
            playRadio(radio);
        } else {
            tooglePlayPause();
        }

    }

    /**
     * Refreshes the flag from the state (other states keep it), then compares ids. A current radio
     * must exist whenever the flag is true.
     */
    public boolean isPlayingSpecificRadio(Radio radio) {

        switch (mPlaybackState) {
            case PlaybackStateCompat.STATE_PAUSED:
            case PlaybackStateCompat.STATE_STOPPED:
                mIsPlaying =false;
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_PLAYING:
                mIsPlaying = true;
                break;
        }

        return (mIsPlaying && DataManager.getInstance().getCurrentRadio().getId().equals(radio.getId()));
    }

    /**
     * Same id test as isPlayingSpecificRadio but without refreshing the flag from the state.
     */
    public boolean isLoadingSpecificRadio(Radio radio) {
        return (mIsPlaying && DataManager.getInstance().getCurrentRadio().getId().equals(radio.getId()));
    }

    //USED TO MANAGE THE VOTE'S VIEW MANAGER
    @Override
    public void onClickEvent() {
        // Each vote-view click counts toward showing the vote prompt.
        clickCountListener();
    }

    @Override
    public void onChangeActiveStatus(boolean isActive) {
            // Records whether vote clicks should be counted.
            this.voteViewActive = isActive;
    }


    /**
     * Browser connection to MediaPlaybackService. On connect, a pending search radio is played
     * once after the cached radio list becomes DataManager's current list, then cleared so that
     * later reconnects do not replay it.
     */
    private class MediaBrowserConnection extends MediaBrowserHelper {
        private MediaBrowserConnection(Context context) {
            super(context, MediaPlaybackService.class);
        }

        @Override
        protected void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> children) {
            super.onChildrenLoaded(parentId, children);
        }

        @Override
        protected void onConnected(@NonNull MediaControllerCompat mediaController) {
            if (radioFromSearch != null) {
                DataManager.getInstance().updateCurrentArrayOfMedia(API.getCachedApp().getRadios());
                toggleRadio(radioFromSearch);
                radioFromSearch = null;
            }
        }
    }


    /**
     * Only STATE_PLAYING sets the flag, so buffering counts as not playing here. Screen updates
     * are skipped in car UI mode.
     */
    private class MediaBrowserListener extends MediaControllerCompat.Callback {

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            mIsPlaying = state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
            if (state != null && !CoolFunctions.isCarUiMode(MainActivity.this)) setBackgroundState(state);
        }

        public void onMetadataChanged(String metadata) {
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            super.onQueueChanged(queue);
            Log.d("QueueTest", "queue changed");
        }
    }

    /**
     * For example, with the counter at 24, a click makes it 25, which reaches the trigger, so the
     * vote view is shown (created first if missing) and the counter returns to 0. While inactive,
     * each click resets the counter.
     */
    public void clickCountListener() {

        Log.d("MAIN_ACTIVITYclick", "active: " + voteViewActive + " counter: " + clickCounter);

        if (voteViewActive) {
            clickCounter++;
            if (clickCounter >= nClickTrigger) {

                if (voteViewManager == null) {
                    voteViewManager = new VoteViewManager(this);
                }
                voteViewManager.show();
                clickCounter = 0;
            }
        } else {
            clickCounter = 0;
        }
    }

    /**
     * Takes the radio at that index in DataManager's current list and returns the queue item whose
     * media id equals that radio's id as a string. Returns null when the index is past the end or
     * no item matches.
     */
    private MediaBrowserCompat.MediaItem getSpecificElementFromArray(int element, List<MediaBrowserCompat.MediaItem> queue) {


        if (element < DataManager.getInstance().getCurrentArrayRadios().size()) {
            Radio radio = DataManager.getInstance().getCurrentArrayRadios().get(element);

            for (MediaBrowserCompat.MediaItem item : queue) {
                if (item.getDescription().getMediaId().equals(String.valueOf(radio.getId()))) {

                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Plays or pauses the screen state from a plain flag.
     */
    private void setBackgroundState(boolean isPlaying) {
        if (isPlaying) {
            onPlayerPlay();
        } else {
            onPlayerPause();
        }

    }

        /**
         * The state is recorded, and the screen updated, only while LOCAL, so during casting the
         * values set by the Cast paths are not overwritten by the local service. Stopped is shown
         * like paused; states other than these four change nothing on screen.
         */
        private void setBackgroundState(PlaybackStateCompat state) {

        if (mLocation == PlaybackLocation.LOCAL) mPlaybackState = state.getState();

        switch (state.getState()) {
            case PlaybackStateCompat.STATE_BUFFERING: {

                Log.d("PLAYER_STATE", "BUFFERING");

                if (mLocation == PlaybackLocation.LOCAL) {
                    onPlayerLoading();

                }
                break;
            }

            case PlaybackStateCompat.STATE_PLAYING: {

                Log.d("PLAYER_STATE", "PLAYING");

                if (mLocation == PlaybackLocation.LOCAL) {
                    mIsPlaying = true;
                    onPlayerPlay();
                }
                break;
            }

            case PlaybackStateCompat.STATE_PAUSED: {
                Log.d("PLAYER_STATE", "PAUSED");

                if (mLocation == PlaybackLocation.LOCAL) {
                    mIsPlaying = false;
                    onPlayerPause();
                }
                break;
            }

            case PlaybackStateCompat.STATE_STOPPED: {
                Log.d("PLAYER_STATE", "STOPPED");

                if (mLocation == PlaybackLocation.LOCAL) {
                    mIsPlaying = false;
                    onPlayerPause();
                }
                break;
            }
        }
    }


}
