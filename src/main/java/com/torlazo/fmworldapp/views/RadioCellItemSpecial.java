/*
 * Shows one radio station as a circular cover image whose border width and color follow the
 * station's special state, and can flip that image between the station logo and the cover of the
 * track now playing. setRadioObject stores the Radio, loads its logo through Glide and picks the
 * border color from colorState by the state API.isSpecial returns. timerCover creates the Handler
 * on first use and schedules runnableCover after 5000 ms; each run spins the image, swaps the
 * picture and toggles coverVisible. The pending run is removed when the view leaves a window and
 * the timer restarts when it returns, but only once a Handler exists, and radio must be set before
 * timerCover runs because it reads the cover from it.
 */
package com.torlazo.fmworldapp.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.http.API;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.player_core.utils.RadioInAppState;

import java.util.EnumMap;
import java.util.Map;

public class RadioCellItemSpecial extends FrameLayout {
    private static final String TAG = RadioCellItemSpecial.class.getSimpleName();
    private Context context;
    
    CircularImageView image;
    ImageView indicator;
    Radio radio;
    ImageView overlay;
    /**
     * Holds the last value passed to setEnabled; that override is the only writer.
     */
    boolean enabled;
    /**
     * True while the image shows the now-playing track cover instead of the station logo;
     * runnableCover reads it to pick the direction of the next swap.
     */
    boolean coverVisible = false;
    /**
     * Created by the first timerCover call and then kept; null means no cover timer was ever
     * started, which both window callbacks test before touching it.
     */
    Handler handler;
    /**
     * Maps each special state to a color resource id, not to a resolved color; setRadioState turns
     * the id into a color value.
     */
    Map<RadioInAppState, Integer> colorState = new EnumMap<>(RadioInAppState.class);
    
    public RadioCellItemSpecial(Context context) {
        super(context);
        this.context = context;
        init();
        initViews(null, 0);
    }
    
    public RadioCellItemSpecial(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
        initViews(attrs, 0);
    }
    
    public RadioCellItemSpecial(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
        initViews(attrs, defStyleAttr);
    }
    
    /**
     * Runs first in every constructor, so the child view fields are assigned before initViews or
     * any setter uses them. The indicator starts hidden.
     */
    private void init() {
        inflate(context, R.layout.object_radio_cell_item_special, this);
        
        image = findViewById(R.id.image);
        indicator = findViewById(R.id.indicator);
        overlay  = findViewById(R.id.overlay);
        
        indicator.setVisibility(GONE);
        
        colorState.put(RadioInAppState.NORMAL,R.color.radio_normal_state);
        colorState.put(RadioInAppState.FAVORITE,R.color.color_end_gradientbg);
        colorState.put(RadioInAppState.SPONSORED,R.color.color_start_gradientbg);
        colorState.put(RadioInAppState.VOTING,R.color.radio_favorite_state);
    }
    
    /**
     * Returns this so calls can be chained after construction. The border is 0 wide for NORMAL, so
     * no ring shows, and 6 wide for SPONSORED, FAVORITE and VOTING, each with its own color from
     * colorState.
     */
    public RadioCellItemSpecial setRadioObject(Radio radio) {
        this.radio = radio;
        setImageUrl(radio.getImageUrl(), R.drawable.placeholder_cover);
        setContentDescription(radio.getName());
        switch(API.isSpecial(radio)) {
            case NORMAL:
                setRadioState(0, colorState.get(RadioInAppState.NORMAL));
                break;
            case SPONSORED:
                setRadioState(6, colorState.get(RadioInAppState.SPONSORED));
                break;
            case FAVORITE:
                setRadioState(6, colorState.get(RadioInAppState.FAVORITE));
                break;
            case VOTING:
                setRadioState(6, colorState.get(RadioInAppState.VOTING));
                break;
        }
        return this;
        
    }
    
    /**
     * color must be a color resource id like those in colorState, since it goes through
     * Resources.getColor before reaching the image.
     */
    public void setRadioState(int width, int color){
        image.setBorderWidth(width);
        image.setBorderColor(getResources().getColor(color));
    }
    
    private void initViews(AttributeSet attrs, int defStyleAttr) {
    
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    /**
     * Needs the view to already carry FrameLayout.LayoutParams, as it does once added to a
     * FrameLayout; before it has a parent getLayoutParams can return null. Both sizes are in
     * pixels.
     */
    public void setDimenOfView(int width, int height) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.getLayoutParams();
    
        params.width = width;
        params.height = height;
        this.setLayoutParams(params);
    }
    
    /**
     * Stores the flag and toggles the overlay: true makes it visible, false removes it from layout
     * with GONE.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if(enabled) {
            overlay.setVisibility(VISIBLE);
        }else{
            overlay.setVisibility(GONE);
        }
    }
    
    /**
     * Default fade-in of 500 ms starting at once.
     */
    public boolean animateCell(){
        return animateCell(500);
    }
    
    public boolean animateCell(int duration){
        return animateCell(duration,0);
    }
    
    /**
     * Loads the fade_in_slide animation and replaces its timing; for example animateCell(300, 100)
     * waits 100 ms and then plays over 300 ms. Returns false only when context is null, and every
     * constructor sets it.
     */
    public boolean animateCell(int duration, int startOffset){
        if(context != null){
            Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_slide);
            fadeIn.setDuration(duration);
            fadeIn.setStartOffset(startOffset);
            startAnimation(fadeIn);
            return true;
        }
        return false;
    }
    
    /**
     * type names the property of the inner image that the ObjectAnimator changes, such as
     * "rotation" in runnableCover; the cell itself does not move. Returns false only when context
     * is null.
     */
    public boolean animateCellCover(String type, float from, float to, int duration){
        if(context != null){
            ObjectAnimator animation = ObjectAnimator.ofFloat(image, type, from, to);
            animation.setDuration(duration);
            animation.start();
            return true;
        }
        return false;
    }
    
    public Radio getRadioObject() {
        return this.radio;
    }
    /**
     * Glide loads asynchronously, so the bitmap can arrive after this returns. Both listener
     * callbacks return false, which leaves Glide to finish its own handling, including putting the
     * result into image.
     */
    public void setImageUrl(String url, int placeholder){
        if(context != null) {
            try {
                Glide.with(context)
                        .asBitmap()
                        .load(url)
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                return false;
                            }
                
                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                if (image != null && context != null) {
                                    image.setImageBitmap(resource);
                                }
                                return false;
                            }
                        })
                        .into(image);
            } catch (Exception e) {
                Log.d("tyty", e.getMessage());
            }
        }
    }
    
    public void enableIndicator(boolean status) {
        if (status == true) {
            indicator.setVisibility(GONE);
        } else {
            indicator.setVisibility(GONE);
        }
    }
    
    /**
     * Shorter load with no listener and no context check.
     */
    public void setImageUrl(String url){
        Glide.with(context)
                .asBitmap()
                .load(url)
                .into(image);
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // a cell whose cover timer was started starts it again when it is back in a window
        if (handler != null) {
            timerCover();
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        // Removing the pending run stops the cover cycle while the view is off screen; handler
        // stays non-null so onAttachedToWindow can restart it.
        if (handler != null) {
            handler.removeCallbacks(runnableCover);
        }
        super.onDetachedFromWindow();
    }
    
    /**
     * Removes earlier posts before scheduling, so each call leaves at most one pending run. A new
     * run is posted 5000 ms ahead only while the radio has cover data and
     * API.isRadioFragmentActive() returns true.
     */
    public void timerCover() {
        if (handler != null){
            handler.removeCallbacks(runnableCover);
        }else{
            handler = new Handler();
        }
        if (radio.getCover() !=  null && API.isRadioFragmentActive() && radio.getId().equals(radio.getId())) {
            handler.postDelayed(runnableCover, 5000);
        }
    }
    
    /**
     * One run flips the picture: from the track cover back to the logo with a reverse spin, or
     * from the logo to the now-playing track cover with a forward spin. The post at its end is
     * removed at once by timerCover, which reposts under its own conditions, so the cycle stops
     * when those fail.
     */
    private final Runnable runnableCover = new Runnable() {
        @Override
        public void run() {
            if(radio.getCover() != null) {
                if(coverVisible){
                    animateCellCover("rotation", 360f, 0f, 500);
                    setImageUrl(radio.getImageUrl(), R.drawable.placeholder_cover);
                    coverVisible = false;
                }else{
                    if(radio.getCover() != null){
                        animateCellCover("rotation", 0f, 360f, 500);
                        // Each link of the chain is checked for null; when one is missing the logo
                        // stays and coverVisible stays false, so the next run tries the track
                        // cover again.
                        if(radio.getCover().getNow() != null && radio.getCover().getNow().getTrack() != null && radio.getCover().getNow().getTrack().getCover()!=null){
                            setImageUrl(radio.getCover().getNow().getTrack().getCover(), R.drawable.placeholder_cover);
                            coverVisible = true;
                        }else{
                            coverVisible = false;
                        }
                    }else{
                        Log.d("testIFIFS","no Cover");
                    }
                }
                
                handler.postDelayed(runnableCover, 5000);
            }
            timerCover();
        }
    };

}
