/*
 * Full-screen player for the current radio station. It fills the title, now-playing metadata,
 * artwork and local FM frequencies from API, DataManager and MainApplication. The overridden
 * player and network callbacks feed back into loadRadioData, checkPlaylistButtons and
 * handleMetadata, so the screen follows whatever radio DataManager reports as current. Each
 * metadata change starts a Spotify search, and the first track URI found enables the upper-right
 * button. Static fields keep that URI, the open state and the live instance, and next/previous ask
 * MainActivity to switch stations before forcing a reload.
 */
package com.torlazo.fmworldapp.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jalvibex.library.util.StringUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.javiersantos.bottomdialogs.BottomDialog;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.api.services.youtube.model.SearchResult;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.activities.SwipeActivity;
import com.torlazo.fmworldapp.http.API;
import com.torlazo.fmworldapp.http.CallbackApi;
import com.torlazo.fmworldapp.http.Result;
import com.torlazo.fmworldapp.http.spotify_request.spotify_object.PlaylistSpotifyObject;
import com.torlazo.fmworldapp.http.spotify_request.spotify_object.tracks_for_playlist.Track;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.manager.SpotifyManager;
import com.torlazo.fmworldapp.objects.api.Frequency;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.player_core.utils.NetworkStateReceiver;
import com.torlazo.fmworldapp.utils.AddressDecoder;
import com.torlazo.fmworldapp.utils.CoolFunctions;
import com.torlazo.fmworldapp.utils.LOG;
import com.liuguangqiang.swipeback.SwipeBackLayout;
import com.tiagosantos.enchantedviewpager.EnchantedViewPager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class PlayerActivity extends SwipeActivity {

    @BindView(R.id.background_player_image)
    ImageView bg_image;
    @BindView(R.id.swipeBackLayout)
    SwipeBackLayout swipeBackLayout;


    public static final String EXTRA_RADIO_ID = "radio_id";

    @BindView(R.id.playerPager)
    EnchantedViewPager mRadioPager;
    /**
     * Declared but never assigned or read here; mRadioPager is bound by ButterKnife and is not
     * given an adapter in this class.
     */
    private PlayerPagerAdapter mRadioPagerAdapter;

    /**
     * Screen name sent to analytics; onCreate sets it from the radio name, and SendAnalytics reads
     * it on every resume.
     */
    String analytics_key = "";
    Tracker mTracker;
    Handler mHandler = new Handler();

    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while an instance is alive;
     * getInstance and the palette colour lookup read it.
     */
    private static PlayerActivity mInstance;

    @BindView(R.id.player_image_radio)
    CircularImageView player_image_radio;
    @BindView(R.id.player_title)
    TextView title;
    @BindView(R.id.player_subtitle)
    TextView subtitle;
    @BindView(R.id.player_golive)
    TextView golive;
    @BindView(R.id.player_subsubtitle)
    TextView subsubtitle;
    @BindView(R.id.player_image)
    ImageView image;

    @BindView(R.id.player_previous)
    ImageView previous;
    @BindView(R.id.player_next)
    ImageView next;
    @BindView(R.id.player_play)
    ImageView play_button;
    @BindView(R.id.player_left_button)
    ImageView left_button;
    @BindView(R.id.player_left_button_up)
    ImageView left_button_up;
    @BindView(R.id.player_right_button)
    ImageView right_button;
    @BindView(R.id.player_right_button_up)
    ImageView right_button_up;

    @BindView(R.id.player_close)
    View close;

    /**
     * Toggles the favourite flag for the shown radio. The heart icon is not changed here:
     * onFavoriteChanged updates it, and getFrequencies sets it on each reload.
     */
    @OnClick(R.id.player_left_button) void leftButtonClick(){
        API.setFavorite(radio, !API.isFavorite(radio), this);
    }

    @OnClick(R.id.player_left_button_up) void leftButtonUpClick(){
    }

    @OnClick(R.id.player_right_button) void rightButtonClick(){
        // The message joins the full last metadata string, the radio name and a store link built
        // from this app's package name.
        String share = String.format(Locale.getDefault(),
                "Sto ascoltando '%s' su '%s'. Scarica FM-World e segui anche tu la tua radio preferita!\n\n%s",
                API.getLastMetadataFull(),
                radio.getName(),
                "https://play.google.com/store/apps/details?id=" + getPackageName());
        // imageBitmap is not assigned anywhere in this class, so the branch depends on a value set
        // elsewhere; when it is null, only text is shared.
        if(imageBitmap == null){
            CoolFunctions.share(this, share);
        } else {
            CoolFunctions.share(this, imageBitmap, share);
        }
    }

    /**
     * Static, so the search state is shared by every instance and outlives a single screen;
     * nextClick, previousClick and the handle*Metadata methods reset it.
     */
    private static SearchResult ytSearchResult = null;
    private static String spotifyTrackUri = null;

    @OnClick(R.id.player_right_button_up) void rightButtonUpClick(){
        // Acts only after handleSpotifyMetadata has found a track URI, which is the same moment
        // the button is drawn at full alpha. The call passes the metadata text to SpotifyManager.
        if (spotifyTrackUri != null) {
            SpotifyManager.getInstance().insertTrackInSpotify(this, API.getLastMetadataFull(), new SpotifyManager.AddTrackComplexCallback() {

                @Override
                public void onTrackAdded() {
                }

                @Override
                public void onTrackAlreadyAdded(PlaylistSpotifyObject playlist, Track existingTrack) {
                }

                @Override
                public void onError() {
                }

                @Override
                public void onTokenExpired() {
                    // An expired token sends the user to SpotifyHelperActivity; the other outcomes
                    // are ignored.
                    startActivity(new Intent(PlayerActivity.this, SpotifyHelperActivity.class));
                }
            });
        }
    }

    @OnClick(R.id.player_close) void closePlayer(){
        // The exit animation must be set right after finish() so that the screen slides out
        // downwards instead of using the default transition.
        finish();
        overridePendingTransition(0, R.anim.slide_out_bottom);
    }

    @OnClick(R.id.player_next) void nextClick(){
        // getRadioNextTo takes a relative offset, +1 here and -1 in previousClick.
        // loadRadioData(true) refills the views even when the ids compare equal.
        if(API.hasNextRadio()){
            MainActivity.getInstance("PlayerActivity").playRadio(API.getRadioNextTo(1));
            loadRadioData(true);
            LOG.error(radio.getName()+" - "+radio.getPosition());
        }
        // The reset runs whether or not the station changed, so both search buttons are dimmed to
        // 0.3 until a new result arrives.
        ytSearchResult = null;
        left_button_up.setAlpha(0.3f);
        spotifyTrackUri = null;
        right_button_up.setAlpha(0.3f);
    }

    @OnClick(R.id.player_previous) void previousClick(){
        if(API.hasPreviousRadio()){
            MainActivity.getInstance("PlayerActivity").playRadio(API.getRadioNextTo(-1));
            loadRadioData(true);
            LOG.error(radio.getName()+" - "+radio.getPosition());
        }

        ytSearchResult = null;
        left_button_up.setAlpha(0.3f);
        spotifyTrackUri = null;
        right_button_up.setAlpha(0.3f);
    }

    @OnClick(R.id.player_golive) void goliveClick(){
    }

    @OnClick(R.id.player_play) void playClick(){
    }


    /**
     * Run by every player-state callback. loadRadioData(false) reloads only if DataManager's radio
     * id differs from the shown one. The nested call from loadRadioData back into this method
     * returns at once, because by then the ids match and force is false. Example: after a station
     * switch, loadRadioData(true) → checkPlaylistButtons → loadRadioData(false) stops at the id
     * check.
     */
    void checkPlaylistButtons(){
        loadRadioData(false);
        play_button.setImageResource(R.drawable.play_white);

        // Full alpha marks an available neighbour and 0.3 a missing one. The click handlers still
        // run on dimmed buttons, but they check hasNextRadio or hasPreviousRadio themselves.
        if(API.hasNextRadio()) next.setAlpha(1f);
        else next.setAlpha(0.3f);
        if(API.hasPreviousRadio()) previous.setAlpha(1f);
        else previous.setAlpha(0.3f);
    }

    private Radio radio;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player2);
        overridePendingTransition(R.anim.slide_in_bottom, 0);
        ButterKnife.bind(this);

        mInstance = this;

        if (getIntent() != null) {
            // A missing extra yields id 0, which is passed to API.getRadio as is.
            radio = API.getRadio(getIntent().getIntExtra(EXTRA_RADIO_ID, 0));
        } else {
            radio = DataManager.getInstance().getCurrentRadio();
        }

        // With no radio to show, the screen closes at once, and the return skips analytics setup
        // and the keep-screen-on flag.
        if (radio == null) {
            closePlayer();
            return;
        }
        loadRadioData(true);

        analytics_key = "radio_detail_<"+radio.getName()+">";
        AnalyticsTrakerInstance();

        // Keeps the display awake while this window is showing.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Exits early when DataManager has no current radio or its id is null. Without force it also
     * exits when that id equals the shown radio's id. Otherwise it adopts DataManager's radio and
     * rebuilds every view from it.
     */
    private void loadRadioData(boolean force){
        if(DataManager.getInstance().getCurrentRadio() == null ){ return; }
        if(DataManager.getInstance().getCurrentRadio().getId() == null){ return; }
        if(radio.getId().equals(DataManager.getInstance().getCurrentRadio().getId()) && !force) return;
        radio = DataManager.getInstance().getCurrentRadio();

        title.setText(radio.getName());
        getFrequencies();
        checkPlaylistButtons();

        // With a cover URL, the station logo request is followed by a cover request on the same
        // view. Glide's into() replaces an earlier request on that target, so the cover wins. With
        // no cover URL, only the logo is loaded.
        if(API.getLastCoverUrl() != null) {
            Glide.with(this)
                    .asBitmap()
                    .load(radio.getImageUrl())
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // Returning false from either listener lets Glide go on with its
                            // default handling of the target.
                            player_image_radio.setVisibility(View.INVISIBLE);
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            player_image_radio.setVisibility(View.VISIBLE);
                            player_image_radio.setImageBitmap(resource);
                            return false;
                        }
                    })
                    .into(player_image_radio);
            loadImage(API.getLastCoverUrl());
        } else {
            loadImage();
        }

        String metadata = API.getLastMetadataFull();
        subtitle.setText(metadata);

        // Resets and restarts the YouTube and Spotify lookups for the current metadata text.
        handleMetadata(metadata);
    }

    /**
     * Shows a searching message first and then asks for frequencies by coordinates. If that call
     * errors, it asks again by city and province, and a second error shows an API-error text. A
     * null location skips both calls.
     */
    private void getFrequencies(){
        Location location = MainApplication.getInstance().getLocation();
        subsubtitle.setText("Cerco frequenza... "+"\n");
        if(location != null){
            subsubtitle.setText("Cerco frequenza a "+"\n"+ AddressDecoder.getCity());
            API.getFrequency(radio.getId(), location.getLatitude(), location.getLongitude(), new CallbackApi() {
                @Override
                public void onFrequencies(ArrayList<Frequency> frequencies) {
                    if(frequencies.size() == 0) {
                        subsubtitle.setText("Frequenza non trovata"+" a \n"+AddressDecoder.getCity());
                    } else {
                        // The list starts with the city name, so only the first entry is preceded
                        // by a newline and later ones by " | ". Example: city C with 101.5 and
                        // 98.2 gives "C\n101.5 | 98.2 MHz".
                        String frequency = AddressDecoder.getCity();
                        for (com.torlazo.fmworldapp.objects.api.Frequency f : frequencies) {
                            if(!frequency.equals(AddressDecoder.getCity()))
                                frequency += " | ";
                            else
                                frequency += "\n";
                            frequency += f.getFrequency();
                        }
                        frequency += " MHz";
                        subsubtitle.setText(frequency);
                    }
                }

                @Override
                public void onError(Result result) {
                    // Fall back to a lookup by city and province
                    API.getFrequency(radio.getId(), AddressDecoder.getCity(), AddressDecoder.getProvince(), "", new CallbackApi() {
                        @Override
                        public void onFrequencies(ArrayList<Frequency> frequencies) {
                            if(frequencies.size() == 0) {
                                subsubtitle.setText("Frequenza non trovata"+" a \n"+AddressDecoder.getCity());
                            } else {
                                String frequency = AddressDecoder.getCity();
                                for (com.torlazo.fmworldapp.objects.api.Frequency f : frequencies) {
                                    if(!frequency.equals(AddressDecoder.getCity()))
                                        frequency += " | ";
                                    else
                                        frequency += "\n";
                                    frequency += f.getFrequency();
                                }
                                frequency += " MHz";
                                subsubtitle.setText(frequency);
                            }
                        }

                        @Override
                        public void onError(Result result) {
                            subsubtitle.setText("Frequenza non trovata \n(API Error)");
                        }
                    });
                }
            });
        } else {
            subsubtitle.setText("Posizione GPS non trovata"+"\n");
        }


        // This step and the favourite icon run at once, without waiting for the frequency
        // callbacks.
        golive.setVisibility(View.VISIBLE);

        if(API.isFavorite(radio)){
            left_button.setImageResource(R.drawable.favorite_fill);
        } else {
            left_button.setImageResource(R.drawable.favorite);
        }

    }

    /**
     * Calls System.exit(0) when no instance is alive, so the method never returns null.
     */
    public static PlayerActivity getInstance(){
        if (mInstance == null)
            System.exit(0);
        return mInstance;
    }
    /**
     * True from onStart until onStop, which lets other code tell whether the player is on screen.
     */
    private static boolean isOpen = false;
    @Override
    protected void onStart() {
        super.onStart();
        isOpen = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isOpen = false;
    }

    public static boolean isOpen(){
        return isOpen;
    }


    @Override
    public void onBackPressed() {
        closePlayer();
    }

    private BottomDialog noConnectionDialog;

    @Override
    public void onNetworkChange(NetworkStateReceiver.State state) {

        // A new dialog is built on every change, but it is shown only for DISCONNECTED. Any
        // earlier tracked dialog is dismissed first, so at most one stays tracked in
        // noConnectionDialog.
        final BottomDialog dialog = new BottomDialog.Builder(this)
                .setTitle("Senza connessione")
                .setContent("Non hai connessione internet")
                .setCancelable(false)
                .setNegativeText("Esci")
                .setPositiveText("Riprova connessione")
                .onNegative(new BottomDialog.ButtonCallback() {
                    @Override
                    public void onClick(@NonNull BottomDialog dialog) {
                        finish();
                    }
                })
                .onPositive(new BottomDialog.ButtonCallback() {
                    @Override
                    public void onClick(@NonNull BottomDialog dialog) {
                        // The retry button closes the dialog only once a connection check
                        // succeeds; otherwise the dialog, which can't be cancelled, stays up.
                        if(NetworkStateReceiver.isConnected(getInstance())){
                            dialog.dismiss();
                        }
                    }
                })
                .build();

        switch (state) {
            case CONNECTED:
                if (noConnectionDialog != null) noConnectionDialog.dismiss();
                break;
            case DISCONNECTED:
                if (noConnectionDialog != null) noConnectionDialog.dismiss();
                noConnectionDialog = dialog;
                dialog.show();
                break;
        }

    }

    @Override
    public void onLocationChanged(Location location) {
        // A new location reruns the whole frequency lookup, including both fallback calls.
        getFrequencies();
    }

    @Override
    public void onPlayerError(String error) {
        checkPlaylistButtons();
    }

    @Override
    public void onPlayerLoading() {
        checkPlaylistButtons();
    }

    @Override
    public void onPlayerPlay() {
        checkPlaylistButtons();
    }

    @Override
    public void onPlayerStop() {
        checkPlaylistButtons();
    }

    @Override
    public void onPlayerPause() {
        checkPlaylistButtons();
    }

    @Override
    public void onPlayerMetadata(String metadata, String trackName, String album) {
        subtitle.setText(metadata);

        // Resets the artwork to the station image. A later onPlayerMetadataImage call can then
        // replace it with track art.
        loadImage();

        handleMetadata(metadata);
    }

    /**
     * Clears the YouTube result and dims the upper-left button. No search is started here, and the
     * radio id it reads is not used.
     */
    private void handleYoutubeMetadata(String metadata) {
        ytSearchResult = null;
        left_button_up.setAlpha(0.3f);
        if(!StringUtils.isEmpty(metadata)) {
            final int radioId = radio.getId();
        }
    }

    private void handleMetadata(String metadata) {
        handleYoutubeMetadata(metadata);
        handleSpotifyMetadata(metadata);
    }

    private void handleSpotifyMetadata(String metadata) {
        spotifyTrackUri = null;
        right_button_up.setAlpha(0.3f);
        if(!StringUtils.isEmpty(metadata)) {
            // Captured before the async call so that the callback can compare it with the radio
            // that is shown when the answer arrives.
            final int radioId = radio.getId();

            try {
                // The text is URL-encoded as UTF-8 before being sent as the search query.
                metadata = URLEncoder.encode(metadata, "UTF-8");
                API.getSpotifySearch(metadata, "", new CallbackApi() {
                    @Override
                    public void onSpotifySearch(JSONObject result) {
                        // Ignore results that arrive after the radio has changed
                        if (radioId != radio.getId()) {
                            return;
                        }
                        try {
                            // Reads tracks.items from the response and takes the uri of the first
                            // item only. A response with no items leaves the URI null and the
                            // button dimmed, and a JSON format error is only printed.
                            JSONArray items = result.getJSONObject("tracks").getJSONArray("items");
                            if(items.length() > 0) {
                                spotifyTrackUri = items.getJSONObject(0).getString("uri");
                                right_button_up.setAlpha(1f);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Result result) {
                        spotifyTrackUri = null;
                        right_button_up.setAlpha(0.3f);
                    }
                });
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPlayerMetadataImage(String metadataImage, Bitmap bitmap) {
        loadImage(metadataImage);
    }

    /**
     * Plays the fade_in animation on the view, with the duration and start delay in milliseconds.
     */
    public void animate(View viewToAnimate, int duration, int delay)
    {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        animation.setDuration(duration);
        animation.setStartOffset(delay);
        viewToAnimate.startAnimation(animation);
    }

    Bitmap imageBitmap;
    private void loadImage(String url) {
        // An empty URL falls back to the station's own image URL through loadImage().
        if(StringUtils.isEmpty(url)) {
            loadImage();
        } else {
            defaultImage = false;
            // defaultImage records whether the URL is the station image. In that case the view
            // starts hidden, but onResourceReady still makes it visible once the bitmap arrives.
            if(url.equals(radio.getImageUrl())){
                defaultImage = true;
                player_image_radio.setVisibility(View.INVISIBLE);
            } else {
                player_image_radio.setVisibility(View.VISIBLE);
            }
            Glide.with(this)
                    .asBitmap()
                    .load(url)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            player_image_radio.setVisibility(View.INVISIBLE);
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            try {
                                player_image_radio.setVisibility(View.VISIBLE);
                                player_image_radio.setImageBitmap(resource);
                            } catch(Exception e){
                                player_image_radio.setVisibility(View.INVISIBLE);
                            }
                            return false;
                        }
                    })
                    .into(player_image_radio);
        }
    }

    boolean defaultImage;
    private void loadImage() {
        loadImage(radio.getImageUrl());
    }

    private void setBackgroundColor(Bitmap bitmap){
        if(bitmap != null) {
            // Palette works out the colours in the background. The colour is picked from the dark
            // vibrant swatch first, then the muted swatch, then the app's primary dark colour.
            Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                @Override
                public void onGenerated(Palette palette) {
                    if (palette.getDarkVibrantSwatch() != null) {
                        bg_image.setBackgroundColor(palette.getDarkVibrantSwatch().getRgb());
                    } else {
                        if (palette.getMutedSwatch() != null) {
                            bg_image.setBackgroundColor(palette.getMutedSwatch().getRgb());
                        } else {
                            bg_image.setBackgroundColor(ContextCompat.getColor(mInstance, R.color.colorPrimaryDark));
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onPlayerRealtime(boolean realTime) {
        // The go-live control is hidden while playback is live and shown when it lags behind.
        if(realTime){
            golive.setVisibility(View.INVISIBLE);
        } else {
            golive.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFavoriteChanged(Radio radio, boolean isAdded) {
        // Only a change to the radio on screen updates the heart; the ids are compared with equals
        // after a null check on the shown id.
        if(this.radio.getId() != null && this.radio.getId().equals(radio.getId())){
            if (isAdded) {
                left_button.setImageResource(R.drawable.favorite_fill);
            } else {
                left_button.setImageResource(R.drawable.favorite);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clears Glide's memory cache and the static instance, so that getInstance no longer
        // returns this destroyed activity.
        Glide.get(this).clearMemory();
        if(mInstance != null)
            mInstance = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SendAnalytics();
    }

    private void AnalyticsTrakerInstance(){
        // Uses the application-wide tracker and turns on advertising-id collection for its hits.
        mTracker= ((MainApplication) getApplication()).getDefaultTracker();
        mTracker.enableAdvertisingIdCollection(true);
    }

    private void SendAnalytics() {
        // Sends one screen-view hit under analytics_key each time the screen resumes.
        mTracker.setScreenName(analytics_key);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
