/*
 * Shows one radio station as a full player page: the arguments give a state ("NORMAL" or
 * "SPECIAL") and an id, which are resolved to a Radio through DataManager, with the currently
 * selected radio as the fallback. onCreateView binds the views first; onActivityCreated then
 * resolves the radio and fills the page. The page shows the name, a random gradient, the logo,
 * cover art or track title, favorite state, the local FM frequency and the codec/bitrate of the
 * first stream. The fragment registers with MainActivity for player and cover updates and
 * unregisters in onDestroy. Player callbacks redraw the play/pause button, and metadata only
 * reaches the subtitle while this radio is playing and has no cover data. Popup menus open the
 * wake-up or frequency controller, or a web search for the shown track.
 */
package com.torlazo.fmworldapp.ui.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.http.API;
import com.torlazo.fmworldapp.interfaces.CoverManager;
import com.torlazo.fmworldapp.interfaces.PlayerStateChangedListener;
import com.torlazo.fmworldapp.manager.ConnectionManager;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.player_core.utils.RadioInAppState;
import com.torlazo.fmworldapp.ui.FreqSingleRadioController;
import com.torlazo.fmworldapp.ui.MainActivity;
import com.torlazo.fmworldapp.ui.MainApplication;
import com.torlazo.fmworldapp.ui.PlayerActivity2;
import com.torlazo.fmworldapp.ui.WakeUpController;
import com.torlazo.fmworldapp.utils.Callbacks;
import com.torlazo.fmworldapp.utils.CoolFunctions;

import java.util.ArrayList;
import java.util.Random;

public class PlayerObjectFragment extends Fragment implements PlayerStateChangedListener, CoverManager {

    /**
     * Bundle key for the radio id, read with getInt and looked up in the list that the state key
     * selects.
     */
    public static final String ARG_OBJECT = "object";
    /**
     * Bundle key for the lookup mode; onActivityCreated accepts only "NORMAL" or "SPECIAL" and
     * leaves the page unfilled for anything else.
     */
    public static final    String ARG_OBJECT_STATE = "state";


    /**
     * Last metadata string seen for this radio; setRadioInfo replays it when it is non-empty, and
     * empty means nothing to show.
     */
    String metadata = "";
    String state = "";

    /**
     * Selects which activity startController opens from the player menu.
     */
    private enum CONTROLLER_TYPE{
        wake_up,
        freq_controller
    }

    /**
     * Set in onActivityCreated, so it is null before then; the favorite toggle and the loading
     * animation read it.
     */
    Context context;
    Bundle args;

    Radio radio;

    TextView title;
    TextView subTitle;
    TextView subTitleFreq;
    TextView subTitleInfo;
    ImageView background;
    ImageView backgroundCover;
    ImageView playPauseButton;
    ImageView playerMenu;
    ImageView trackMenu;
    ImageView favoriteButton;
    ImageView imageRadio;
    ConstraintLayout layout_track;
    LinearLayout layout_info;

    Typeface tf1;


    /**
     * Only inflates and binds views here; all radio data is applied later in onActivityCreated,
     * after the arguments are resolved.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View rootView = inflater.inflate(
                R.layout.activity_player3, container, false);

        init(rootView);

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        context = getContext();


        args = getArguments();

        // The caller must supply both argument keys; an empty state ends setup before any listener
        // is registered, leaving the page as inflated.
        state = args.getString(ARG_OBJECT_STATE);

        if(state.isEmpty()) return;

        switch (state){
            case "NORMAL":

                // NORMAL looks the id up in the current radio array, SPECIAL in the special
                // radios; both may return null, which the fallback below handles.
                radio = DataManager.getInstance().getCurrentArrayRadiosById(args.getInt(ARG_OBJECT));

                break;

            case "SPECIAL":

                radio = DataManager.getInstance().getSpecialRadioById(args.getInt(ARG_OBJECT));

                break;

            default:
                return;
        }


        // A failed lookup falls back to the currently selected radio; with none selected, setup
        // stops and the fragment never registers for updates.
        if(radio == null) {
            if(DataManager.getInstance().getCurrentRadio() == null)
                return;
            else
            radio = DataManager.getInstance().getCurrentRadio();
        }

        // Seeds metadata from the host activity only when this page shows the selected radio, so
        // other pages start without a track line; the cast requires the host to be
        // PlayerActivity2.
        if(DataManager.getInstance().getCurrentRadio() != null && radio.getId().equals(DataManager.getInstance().getCurrentRadio().getId())) {
            metadata = ((PlayerActivity2)getContext()).getCurrentMeta();
        }
        else {
            metadata = "";
        }

        // Registration happens only past the early returns above; onDestroy unregisters in every
        // case.
        MainActivity.getInstance("PlayerObjectFragment").registerForPlayerUpdates(this);
        MainActivity.getInstance("PlayerObjectFragment").registerForCoverUpdates(this);

        // populateView must run before checkPlayButton so the views hold this radio's data;
        // populateView also replays the seeded metadata through setRadioInfo.
        populateView();
        initOnClickListener();
        checkPlayButton();

    }


    /**
     * Loads the bold font from assets and caches every view reference; nothing else may touch
     * these fields before this runs.
     */
    private void init(View rootView){

        tf1 = Typeface.createFromAsset(getResources().getAssets(), "roboto_black.ttf");

        title = rootView.findViewById(R.id.title_radio);
        title.setTypeface(tf1);

        subTitle = rootView.findViewById(R.id.sub_title_track);
        subTitleFreq = rootView.findViewById(R.id.sub_title_freq);
        subTitleInfo = rootView.findViewById(R.id.sub_title_info);
        background = rootView.findViewById(R.id.background_image);
        backgroundCover = rootView.findViewById(R.id.background_cover);

        playPauseButton = rootView.findViewById(R.id.player_play);
        playerMenu = rootView.findViewById(R.id.player_menu);
        trackMenu = rootView.findViewById(R.id.track_menu);
        imageRadio = rootView.findViewById(R.id.image_radio);
        favoriteButton = rootView.findViewById(R.id.favorite_button);
        layout_track = rootView.findViewById(R.id.sub_title_track_layout);
        layout_info = rootView.findViewById(R.id.sub_title_info_layout);
    }


    /**
     * Resets the frequency, info and track sections to hidden, then setCoverInfo, setRadioInfo and
     * the asynchronous frequency request re-show the ones that have data.
     */
    private void populateView(){

        title.setText(radio.getName());

        subTitle.setText("");
        subTitleFreq.setVisibility(View.GONE);
        layout_info.setVisibility(View.GONE);
        layout_track.setVisibility(View.GONE);

        background.setAlpha(1f);
        // A new random gradient is drawn each time the page is populated, so re-created pages can
        // change color.
        background.setBackground(randomColorBackround());

        Glide.with(getContext()).load(radio.getImageUrl()).into(imageRadio);

        setCoverInfo();

        boolean isFavorite = API.isFavorite(radio);

        setFavoriteButton(isFavorite);

        getFreqRadioPerLocation();

        setRadioInfo();
    }


    /**
     * Skipped entirely when the application has no location; otherwise latitude and longitude are
     * sent as decimal strings with the radio id.
     */
    private void getFreqRadioPerLocation(){

        if(MainApplication.getInstance().getLocation() != null) {
            ConnectionManager.getInstance().getRadioFreqPerLocation(radio.getId(), String.valueOf(MainApplication.getInstance().getLocation().getLatitude()), String.valueOf(MainApplication.getInstance().getLocation().getLongitude()), new Callbacks() {
                @Override
                public void onRadioFreqPerLocation(String name, String freq) {
                    super.onRadioFreqPerLocation(name, freq);

                    // An empty name or frequency leaves the frequency line hidden, as populateView
                    // set it GONE.
                    if(name.isEmpty() || freq.isEmpty()) ;
                    else {

                        subTitleFreq.setVisibility(View.VISIBLE);

                        // For name "Roma" and freq "101.5" the placeholders yield "A Roma in FM
                        // sui 101.5 MhZ".
                        String subTitle = "A <location_name> in FM sui <freq> MhZ";
                        subTitle = subTitle.replace("<location_name>", name);
                        subTitle = subTitle.replace("<freq>", freq);
                        subTitleFreq.setText(subTitle);
                    }
                }

                @Override
                public void onError(String err) {
                    super.onError(err);
                    Log.e("PlayerObjectFrag", err);
                }
            });
        }
    }

    /**
     * Reads only the first stream; the codec and bitrate are joined into one label, and the info
     * row is hidden when neither is usable.
     */
    private void setRadioInfo(){



        if(radio != null && radio.getStreams().size() != 0) {

            String codec = "";
            boolean hasCodec = false;

            if (radio.getStreams().get(0).getCodec() != null && !radio.getStreams().get(0).getCodec().isEmpty()) {
                codec = radio.getStreams().get(0).getCodec();
                hasCodec = true;
            }

            if (radio.getStreams().get(0).getBitrate() != null && radio.getStreams().get(0).getBitrate() != 0) {
                // With codec "MP3" and bitrate 128 the label is "MP3 | 128 kbps"; with no codec
                // and bitrate 64 it is " | 64 kbps".
                codec += " | " + radio.getStreams().get(0).getBitrate() + " kbps";
                hasCodec = true;
            }

            if (hasCodec) {
                subTitleInfo.setText(codec);
                layout_info.setVisibility(View.VISIBLE);
            } else layout_info.setVisibility(View.GONE);

        }
        else layout_info.setVisibility(View.GONE);


        // Replays stored metadata through the same path as live updates; trackName and album are
        // passed empty because onMetaChanged ignores them.
        if(!metadata.isEmpty())
            onMetaChanged(metadata, "", "");

    }

    /**
     * Cover data takes precedence: the track cover beats the program cover for the image, and the
     * track title beats the program name for the subtitle. The early return covers a detached
     * fragment, since Glide needs a context. The track row is shown whenever a cover object
     * exists, even if neither text is present.
     */
    private void setCoverInfo(){

        if(radio != null && radio.getCover() != null) {

            if(getContext() == null) return;


            String cover = "";

            if (radio.getCover().getNow() != null && radio.getCover().getNow().getTrack() != null && radio.getCover().getNow().getTrack().getCover() != null)
                cover = radio.getCover().getNow().getTrack().getCover();
            else if (radio.getCover().getNow() != null && radio.getCover().getNow().getProgram() != null && radio.getCover().getNow().getProgram().getCover() != null)
                cover = radio.getCover().getNow().getProgram().getCover();

            if(!cover.equals("")){

                background.setAlpha(1f);
                backgroundCover.setVisibility(View.VISIBLE);

                Glide.with(getContext()).load(cover).into(backgroundCover);

            }
            else{

                backgroundCover.setVisibility(View.GONE);

            }

            layout_track.setVisibility(View.VISIBLE);

            if (radio.getCover().getNow() != null && radio.getCover().getNow().getTrack() != null && radio.getCover().getNow().getTrack().getTitle() != null) {
                subTitle.setText(radio.getCover().getNow().getTrack().getTitle());
            } else if (radio.getCover().getNow() != null && radio.getCover().getNow().getProgram() != null && radio.getCover().getNow().getProgram().getName() != null){
                subTitle.setText(radio.getCover().getNow().getProgram().getName());
            }


        }

    }

    /**
     * Null until onActivityCreated resolves the radio, and it stays null if that setup returned
     * early.
     */
    public Radio getRadio(){

        return radio;

    }

    private void initOnClickListener(){



        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Playback is delegated to MainActivity; the button icon changes later through the
                // player callbacks, not here.
                MainActivity.getInstance("PlayerObjectFragment").toggleRadio(radio);
                MainActivity.getInstance("PlayerObjectFragment").isPlayingSpecificRadio(radio);
            }
        });


        playerMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                openPlayerMenu();

            }
        });

        trackMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                openTrackMenu();

            }
        });

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Toggles the stored favorite, then re-reads it so the icon shows the stored
                // result rather than the intended one.
                API.setFavorite(radio, !API.isFavorite(radio), context);

                setFavoriteButton(API.isFavorite(radio));

            }
        });




    }

    /**
     * Picks the pause icon and "Pausa" description when MainActivity reports this exact radio
     * playing, otherwise play; invalidate forces a redraw.
     */
    void checkPlayButton(){

        String desc;

        if (MainActivity.getInstance("PlayerObjectFragment").isPlayingSpecificRadio(radio)) {
            playPauseButton.setImageResource(R.drawable.pause_white);
            desc = "Pausa";
        } else {
            playPauseButton.setImageResource(R.drawable.play_button);
            desc = "Play";
        }

        playPauseButton.setContentDescription(desc);
        playPauseButton.invalidate();
    }

    void setLoadingButton(){
        // Pages compare by radio name, not id, so only the page matching the selected radio shows
        // the animated loader; context is null before onActivityCreated.
        if(radio.getName().equals(DataManager.getInstance().getCurrentRadio().getName())) {
            if(context != null) Glide.with(context).load(R.raw.loader_play).into(playPauseButton);
        }
    }

    private GradientDrawable randomColorBackround(){

        int min = 0;
        int max = 5;
        Random r = new Random();
        // nextInt(5) plus 0 yields 0 to 4, so each of the five cases below has equal chance.
        int i = r.nextInt(max-min)+min;

        Log.d("tramm", String.valueOf(i));

        switch (i){

            case 0: return getColorFromResource(R.color.transparent, R.color.color_background_special4);
            case 1: return getColorFromResource(R.color.transparent, R.color.color_background_special5);
            case 2: return getColorFromResource(R.color.transparent, R.color.color_background_special2);
            case 3: return getColorFromResource(R.color.transparent, R.color.color_background_special);
            case 4: return getColorFromResource(R.color.transparent, R.color.color_background_special3);
            default: return getColorFromResource(R.color.black, R.color.colorBackground);
        }

    }

    /**
     * Builds a two-stop linear rectangle gradient from two color resources, with an intrinsic size
     * of 450 by 150 pixels.
     */
    private GradientDrawable getColorFromResource(int idFirstColor, int idSecondColor){


        GradientDrawable gd = new GradientDrawable();

        gd.setColors(new int[] {getResources().getColor(idFirstColor),getResources().getColor(idSecondColor)});
        gd.setGradientType(android.graphics.drawable.GradientDrawable.LINEAR_GRADIENT);
        gd.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        gd.setSize(450, 150);

        return gd;

    }

    /**
     * Every player state change re-evaluates the button against MainActivity, so each registered
     * page updates, not just the one playing.
     */
    @Override
    public void onPlayerPlay() {
        Log.d("TEST_PLAY", "is playing " + radio.getName());
        checkPlayButton();
    }

    @Override
    public void onPlayerError(String err) {
        checkPlayButton();
    }

    @Override
    public void onPlayerStop() {
        checkPlayButton();
    }

    @Override
    public void onPlayerPause() {
        checkPlayButton();
    }

    @Override
    public void onPlayerLoading() {
        setLoadingButton();
    }

    @Override
    public void onPlayerMetadata(String meta, String trackName, String album) {
        Log.d("metadatiTest", "titolo " + meta);
        onMetaChanged(meta, trackName, album);
    }

    @Override
    public void onPlayerMetadataImage(String url, Bitmap bmp) {
    }

    @Override
    public void onPlayerRealtime(boolean isRealtime) {

    }

    /**
     * Unregistering here pairs with the registration in onActivityCreated, so MainActivity stops
     * calling into a destroyed page.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        MainActivity.getInstance("PlayerObjectFragment").unregisterForPlayerUpdates(this);
        MainActivity.getInstance("PlayerObjectFragment").unregisterForCoverUpdates(this);
    }

    /**
     * The subtitle is overwritten only while this radio plays and has no cover data, because cover
     * text takes precedence. The value is stored regardless, so a later setRadioInfo can replay
     * it.
     */
    public void onMetaChanged(String meta, String trackName, String album)
    {
        if(radio != null && MainActivity.getInstance("PlayerObjectFragment").isPlayingSpecificRadio(radio) && radio.getCover() == null) {

            layout_track.setVisibility(View.VISIBLE);

            subTitle.setText(meta);

        }

        metadata = meta;
    }

    /**
     * Popup anchored to the menu icon; each known item opens its controller, and returning true
     * consumes every click.
     */
    void openPlayerMenu(){
        PopupMenu popup = new PopupMenu(getContext(), playerMenu);

        MenuInflater inflater = popup.getMenuInflater();

        inflater.inflate(R.menu.player_menu, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {


                switch (item.getItemId()){
                    case R.id.wake_up_item_button:{

                        startController(CONTROLLER_TYPE.wake_up);
                        break;
                    }
                    case R.id.freq_item_button:{

                        startController(CONTROLLER_TYPE.freq_controller);
                        break;
                    }
                }
                return true;
            }
        });

        popup.show();

    }

    void openTrackMenu(){
        // The search query is whatever the track subtitle currently shows, whether cover text,
        // metadata or empty.
        PopupMenu popup = new PopupMenu(getContext(), trackMenu);

        MenuInflater inflater = popup.getMenuInflater();

        inflater.inflate(R.menu.track_menu, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {


                switch (item.getItemId()){
                    case R.id.google_item_button:{

                        searchTrackOnGoogle(String.valueOf(subTitle.getText()));
                        break;
                    }
                }
                return true;
            }
        });

        popup.show();

    }


    /**
     * Sends the text as a system web-search intent; any exception, such as no app handling the
     * action, is only logged.
     */
    private void searchTrackOnGoogle(String search){

        try {

            Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
            intent.putExtra(SearchManager.QUERY, search);
            startActivity(intent);

        } catch (Exception exception) {

            String err = exception.getMessage();
            Log.e("Error", err);
        }



    }


    /**
     * Sponsored radios hide the button entirely; other radios get the filled or outline icon with
     * a matching Italian accessibility label.
     */
    public void setFavoriteButton(boolean favorite){

        if(API.isSpecial(radio) != RadioInAppState.SPONSORED){

            favoriteButton.setVisibility(View.VISIBLE);

            int icon = 0;
            String desc = "";

            if(favorite){

                icon = R.drawable.favorite_fill;
                desc = "rimuovi dai preferiti";

            }
            else {

                icon = R.drawable.favorite;
                desc = "aggiungi ai preferiti";

            }

            favoriteButton.setContentDescription(desc);
            Glide.with(getContext()).load(icon).into(favoriteButton);

        }
        else favoriteButton.setVisibility(View.GONE);


    }

    /**
     * The wake-up controller opens with no extras; the frequency controller receives this radio's
     * id under "id_radio".
     */
    private void startController(CONTROLLER_TYPE type){

        switch (type){

            case wake_up:{

                Intent intent = new Intent(getContext(), WakeUpController.class);
                startActivity(intent);
                break;
            }

            case freq_controller:{

                Intent intent = new Intent(getContext(), FreqSingleRadioController.class);
                intent.putExtra("id_radio", radio.getId());
                startActivity(intent);
                break;
            }

        }

    }

    /**
     * Refreshes cover data only when the updated list contains this page's radio according to
     * CoolFunctions.containsValue; other pages ignore the update.
     */
    @Override
    public void onCover(ArrayList<Radio> radios) {

        if(radio != null) {
            if (CoolFunctions.containsValue(radios, radio)) {
                setCoverInfo();
            }
        }

    }
}
