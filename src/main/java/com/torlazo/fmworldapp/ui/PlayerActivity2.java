/*
 * Shows a swipeable player with one page per radio of the current category, opened on the radio
 * that the intent asks for. onCreate works out which radio to show: first the id from the intent,
 * then the DataManager's current radio, and if neither exists it closes. It then fills the page
 * list for that radio's category, puts the radio first if the list lacks it, and opens the pager
 * on it. Changing page plays the selected radio through MainActivity when the auto-play setting is
 * on. onStart and onStop pair the sleep-timer registration with a static open flag, and a network
 * change closes the screen.
 */
package com.torlazo.fmworldapp.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.activities.SwipeActivity2;
import com.torlazo.fmworldapp.http.API;
import com.torlazo.fmworldapp.interfaces.CoverManager;
import com.torlazo.fmworldapp.interfaces.MetadataListener;
import com.torlazo.fmworldapp.interfaces.SleepTimer;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.player_core.utils.NetworkStateReceiver;
import com.torlazo.fmworldapp.player_core.utils.RadioInAppState;
import com.torlazo.fmworldapp.ui.fragments.PlayerObjectFragment;
import com.torlazo.fmworldapp.utils.CoolFunctions;

import java.util.ArrayList;

public class PlayerActivity2 extends SwipeActivity2 implements CoverManager, SleepTimer {

    public static final String EXTRA_RADIO_ID = "radio_id";
    public static final String EXTRA_RADIO_TYPE = "radio_type";
    public static final String EXTRA_RADIO_META = "radio_meta";

    PlayerCollectionPagerAdapter mPlayerCollectionPagerAdapter;
    ViewPager mViewPager;
    ImageView closeButton;
    SharedPreferences mSharedPreference;
    private Radio radio;
    ArrayList<Radio> mRadioList=new ArrayList<>();
    /**
     * Set on every onCreate and never cleared here, so it holds the most recently created player.
     */
    private static PlayerActivity2 mInstance;
    /**
     * True between onStart and onStop; read through isOpen().
     */
    private static boolean isOpen = false;

    Tracker mTracker;
    String analytics_key="Player - Detail";

    String currentMeta="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swipe_player);
        AnalyticsTrakerInstance();

        mSharedPreference = getSharedPreferences("com.22hbg.fmworldapp.SETTINGS_FILE", Context.MODE_PRIVATE);

        mInstance = this;

        if(getIntent() != null) {
            // getIntExtra gives 0 when the id extra is missing. getStringExtra gives null when the
            // meta extra is missing, so currentMeta can become null here.
            this.radio = API.getRadio(getIntent().getIntExtra(EXTRA_RADIO_ID, 0));
            currentMeta = getIntent().getStringExtra(EXTRA_RADIO_META);
        } else {this.radio = DataManager.getInstance().getCurrentRadio();}
        // If no radio came from the intent, the current radio is used. If there is none either,
        // onCreate returns before the pager is built, which leaves mViewPager and the adapter
        // null.
        if(radio == null) {
            if (DataManager.getInstance().getCurrentRadio() == null) {
                closePlayer();
                return;
            } else this.radio = DataManager.getInstance().getCurrentRadio();
        }

        // FAVORITE and SPONSORED radios both load the SPECIAL list, and state is rewritten so the
        // adapter and its fragments receive SPECIAL. For any other state the list is not filled
        // here.
        RadioInAppState state = API.isSpecial(radio);

        if(state == RadioInAppState.NORMAL)API.getNewArrayOfCurrentCategory(mRadioList, RadioInAppState.NORMAL);
        else if(state == RadioInAppState.FAVORITE || state == RadioInAppState.SPONSORED){
            API.getNewArrayOfCurrentCategory(mRadioList, RadioInAppState.SPECIAL);
            state = RadioInAppState.SPECIAL;
        }

        // A radio missing from its category list is put at index 0, so it becomes the first page.
        // Only in this case is the enlarged list handed to DataManager.
        if(!CoolFunctions.containsValue(mRadioList,radio)){
            mRadioList.add(0,radio);
            DataManager.getInstance().updateCurrentArrayOfMedia(mRadioList);
            DataManager.getInstance().setCurrentArrayRadios(mRadioList);
        }

        mPlayerCollectionPagerAdapter = new PlayerCollectionPagerAdapter(getSupportFragmentManager(), mRadioList, state);
        mViewPager = findViewById(R.id.player_pager);
        mViewPager.setAdapter(mPlayerCollectionPagerAdapter);

        // The list may hold a different instance of the same radio: fall back to matching by id
        if(mRadioList.indexOf(radio)==-1){
            // count follows the loop index. If no id matches, setCurrentItem is never called and
            // the pager stays on page 0.
            int count=0;
            for(Radio tmpradio:mRadioList){
                if(this.radio.getId().equals((tmpradio).getId())) {
                    mViewPager.setCurrentItem(count, true);
                    break;
                }
                else count++;
            }
        }else{
            // The second argument, true, makes the jump a smooth scroll.
            mViewPager.setCurrentItem(mRadioList.indexOf(radio), true);
        }


        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int i) {
                Log.d("PROVate","page: "+i);

                if(mSharedPreference!=null) {
                    // The key comes from a string resource, and false is the default when the
                    // setting was never saved.
                    boolean auto_play = mSharedPreference.getBoolean(getResources().getString(R.string.auto_play_player_key), false);
                    if (auto_play) {
                        // The local adapter and radio hide the fields of the same name; the radio
                        // is the one at the newly selected page.
                        PlayerCollectionPagerAdapter mPlayerCollectionPagerAdapter = ((PlayerCollectionPagerAdapter) mViewPager.getAdapter());
                        Radio radio = mPlayerCollectionPagerAdapter.getItemAtPosition(i);
                        MainActivity.getInstance("PlayerActivity2").playRadio(radio);
                    }
                }else{
                    Log.d("sharedPref", "sharedPref = null");
                }
            }


            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });


        closeButton = findViewById(R.id.close_player);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePlayer();
            }
        });

    }

    /**
     * finish comes first, and overridePendingTransition then sets the exit: no enter animation
     * (0), and the player slides out at the bottom.
     */
    void closePlayer(){
        finish();
        overridePendingTransition(0, R.anim.slide_out_bottom);
    }

    /**
     * Returns the last created player; when none has been created, System.exit(0) ends the whole
     * process instead.
     */
    public static PlayerActivity2 getInstance() {
        if(mInstance == null) {
            System.exit(0);
        }
        return mInstance;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This is undone in onStop, so the screen gets sleep-timer callbacks only while it is
        // visible.
        MainActivity.getInstance("PlayerActivity2").registerForSleepTimerUpdates(this);
        isOpen = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        MainActivity.getInstance("PlayerActivity2").unregisterForSleepTimerUpdates(this);
        isOpen = false;
    }

    public static boolean isOpen() {return isOpen;}


    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onBackPressed() {
        closePlayer();
    }

    @Override
    public void onNetworkChange(NetworkStateReceiver.State state) {
        // Any network state change closes the player, whatever the new state is.
        closePlayer();
    }

    @Override
    public void onPlayerLoading() {
        Log.d("metadatiTest","loading ");
    }

    @Override
    public void onPlayerPlay() {
        Log.d("metadatiTest","play ");
    }

    @Override
    public void onPlayerStop() {
        Log.d("metadatiTest","stop ");
    }

    @Override
    public void onPlayerPause() {
        Log.d("metadatiTest","playpausa ");
    }

    @Override
    public void onPlayerError(String s) {

    }

    @Override
    public void onPlayerMetadata(String metadata, String trackName, String album) {
        Log.d("metadatiTest","metadati ");
    }

    @Override
    public void onPlayerMetadataImage(String imageUrl, Bitmap bitmap) {

    }


    private void updateView(){
        int currentPagerViewPosition = mViewPager.getCurrentItem();
        Radio radio = mPlayerCollectionPagerAdapter.getItemAtPosition(currentPagerViewPosition);
    }

    private MetadataListener metadataListener = new MetadataListener() {
        @Override
        public void onMetadataUpdated(String meta) {
        }
    };

    /**
     * The null check covers the case where onCreate returned early. The fragment comes from the
     * adapter's getItem for the current page, and the covers are passed to that instance.
     */
    @Override
    public void onCover(ArrayList<Radio> radioes){
        if(mPlayerCollectionPagerAdapter!=null && mViewPager!= null) {
            PlayerObjectFragment playerObjectFragment = (PlayerObjectFragment) mPlayerCollectionPagerAdapter.getItem(mViewPager.getCurrentItem());
            Radio radio = playerObjectFragment.getRadio();

            playerObjectFragment = (PlayerObjectFragment) mPlayerCollectionPagerAdapter.getItem(mViewPager.getCurrentItem());
            playerObjectFragment.onCover(radioes);
        }
    }

    @Override
    public void onTimeExpired() {
        // When the sleep timer runs out, MainActivity shows its bottom dialog over this screen.
        MainActivity.getInstance("PlayerActivity2").startBottomDialog(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen view is sent on every resume, so coming back to the player counts again.
        SendAnalytics();
    }

    /**
     * Called at the start of onCreate, before the early return, so mTracker is set before the
     * first onResume uses it.
     */
    private  void AnalyticsTrakerInstance(){
        MainApplication application = (MainApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.enableAdvertisingIdCollection(true);
    }

    private  void SendAnalytics(){
        mTracker.setScreenName(analytics_key);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Gives "" when the intent branch was skipped, and null when the intent had no meta extra.
     */
    public String getCurrentMeta(){return currentMeta;}
}
