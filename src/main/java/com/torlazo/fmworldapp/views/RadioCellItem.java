/*
 * Cell view that shows a radio's image in a masked image view, with the radio name over a random
 * colour until the image loads. setRadioObject stores the radio, shows the loading state and
 * starts a Glide load whose success callback switches to the loaded state. Once timerCover is
 * called, a Handler runs runnableCover every 5 seconds while the radio has cover data and API
 * reports the radio fragment active. Each run turns the image between the logo and the now-playing
 * cover with a rotation. The pending run is removed on detach and scheduled again on reattach, and
 * setRadioObject must come before timerCover because both read the radio field.
 */
package com.torlazo.fmworldapp.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.http.API;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.player_core.utils.RadioInAppState;
import com.torlazo.fmworldapp.utils.CoolFunctions;

import java.util.EnumMap;
import java.util.Map;

public class RadioCellItem extends FrameLayout {
    private final static String TAG = RadioCellItem.class.getSimpleName();
    PorterShapeImageView image;
    TextView radioName;
    ImageView overlay;
    ImageView indicator;
    private Context context;
    Radio radio;
    boolean enabled;
    /**
     * Created lazily by timerCover; a non-null value marks that the cover timer was started, which
     * onAttachedToWindow relies on.
     */
    Handler handler;
    /**
     * True while the image shows a track or program cover instead of the radio logo; runnableCover
     * flips it on each switch.
     */
    boolean coverVisible = false;
    int positionInRecyclerView = 0;

    /**
     * Maps each in-app state to the colour resource that setRadioObject passes on; filled in init.
     */
    Map<RadioInAppState, Integer> colorState = new EnumMap<>(RadioInAppState.class);

    // Alternates the cell image between the radio logo and the current track/program cover
    private Runnable runnableCover = new Runnable() {
        @Override
        public void run() {

            // With no cover data nothing changes and timerCover is not called, so the cycle stops
            // until timerCover is called again.
            if (radio.getCover() != null) {
                if (coverVisible) {
                    // Going back to the logo rotates from 360 to 0, the reverse of the turn used
                    // when a cover appears.
                    animateCellCover("rotation", 360, 0, 500);
                    setImageUrl(radio.getImageUrl(), R.drawable.placeholder_cover);
                    Log.d("testIFIFS", "normale " + runnableCover.toString());
                    coverVisible = false;
                } else {
                    if (radio.getCover() != null) {
                        // A track cover wins over a program cover. With neither, the logo stays
                        // and the flag stays false; e.g. a track without a cover but a program
                        // with one shows the program cover.
                        if (radio.getCover().getNow() != null && radio.getCover().getNow().getTrack() != null && radio.getCover().getNow().getTrack().getCover() != null) {
                            setImageUrl(radio.getCover().getNow().getTrack().getCover(), R.drawable.placeholder_cover);
                            coverVisible = true;
                        } else if (radio.getCover().getNow() != null && radio.getCover().getNow().getProgram() != null && radio.getCover().getNow().getProgram().getCover() != null) {
                            Log.d("testIFIFS", "Cover program " + runnableCover.toString());
                            setImageUrl(radio.getCover().getNow().getProgram().getCover(), R.drawable.placeholder_cover);
                            coverVisible = true;
                        } else {
                            Log.d("testIFIFS", "no Cover " + runnableCover.toString());
                            coverVisible = false;
                        }
                        if (coverVisible) animateCellCover("rotation", 0, 360, 500);
                    } else {
                        Log.d("testIFIFS", "no Cover last " + runnableCover.toString());
                    }
                }
                // Rescheduling from inside the run keeps the swap going every 5000 ms.
                timerCover();

            }

        }
    };


    public RadioCellItem(Context context) {
        super(context);
        this.context = context;
        init();
        initViews(null, 0);

    }

    public RadioCellItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
        initViews(attrs, 0);
    }


    public RadioCellItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
        initViews(attrs, defStyleAttr);
    }

    private void init() {
        inflate(context, R.layout.object_radio_cell_item, this);

        image = (PorterShapeImageView) findViewById(R.id.image);
        indicator = (ImageView) findViewById(R.id.indicator);
        overlay = (ImageView) findViewById(R.id.overlay);
        indicator.setVisibility(GONE);
        radioName = (TextView) findViewById(R.id.radio_name);
        radioName.setVisibility(GONE);
        // The image starts dimmed at 0.6; viewOnLoading and viewLoaded raise it to 0.8 and 1.
        image.setAlpha(0.6f);
        colorState.put(RadioInAppState.NORMAL, R.color.radio_normal_state);
        colorState.put(RadioInAppState.FAVORITE, R.color.color_end_gradientbg);
        colorState.put(RadioInAppState.SPONSORED, R.color.color_start_gradientbg);

    }

    /**
     * Loading state: a random colour background with the name on top, kept until the image
     * arrives.
     */
    private void viewOnLoading() {
        image.setAlpha(0.8f);
        image.setImageDrawable(randomColorBackround());
        radioName.setVisibility(VISIBLE);
    }

    private void viewLoaded() {
        image.setAlpha(1f);

        radioName.setVisibility(GONE);
    }

    private void initViews(AttributeSet attrs, int defStyleAttr) {
    }

    /**
     * Returns this so calls can be chained. The Glide load is asynchronous, and viewLoaded runs
     * only from its success callback, so a failed load leaves the name over the coloured
     * background.
     */
    public RadioCellItem setRadioObject(Radio radio) {
        this.radio = radio;
        radioName.setText(radio.getName());
        viewOnLoading();
        setImageUrl(radio.getImageUrl(), R.drawable.placeholder_cover);
        setContentDescription(radio.getName());
        radio.getCover();
        // API.isSpecial picks the state. Normal cells get size 0; sponsored and favourite cells
        // get size 6 with their mapped colour.
        switch (API.isSpecial(radio)) {
            case NORMAL:
                setRadioState(0, colorState.get(RadioInAppState.NORMAL));
                break;
            case SPONSORED:
                setRadioState(6, colorState.get(RadioInAppState.SPONSORED));
                break;
            case FAVORITE:
                setRadioState(6, colorState.get(RadioInAppState.FAVORITE));
                break;
        }
        return this;
    }

    public void setRadioState(int size, int color) {
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setDimenOfView(int width, int height) {
        // Casts the current layout params, so the view must already hold FrameLayout.LayoutParams
        // from a FrameLayout parent, or this throws.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.width = width;
        params.height = height;
        setLayoutParams(params);

    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabled shows the overlay and disabled removes it with GONE; the flag is kept in this
        // class's own field.
        this.enabled = enabled;
        if (enabled) overlay.setVisibility(VISIBLE);
        else overlay.setVisibility(GONE);

    }

    /**
     * Defaults are a 500 ms duration and no start delay.
     */
    public boolean animateCell() {
        return animateCell(500);
    }

    public boolean animateCell(int duration) {
        return animateCell(duration, 0);
    }

    public boolean animateCell(int duration, int startDelay) {
        if (context != null) {
            Animation animationSlideInLeft;
            // Plays the fade_in_slide animation. It returns false without animating when no
            // context is held.
            animationSlideInLeft = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_slide);
            animationSlideInLeft.setDuration(duration);
            animationSlideInLeft.setStartOffset(startDelay);
            this.startAnimation(animationSlideInLeft);
            return true;
        } else return false;
    }

    public boolean animateCellCover(String animation, float from, float to, int duration) {
        if (context != null) {
            // Animates any float property of the image by name, e.g. "rotation" from 0 to 360 over
            // 500 ms gives one full turn.
            ObjectAnimator cover = ObjectAnimator.ofFloat(image, animation, from, to);
            cover.setDuration(duration);
            cover.start();
            return true;
        } else return false;
    }

    public Radio getRadioObject() {
        return this.radio;
    }

    public void setImageUrl(String src, int placeholder) {
        if (context != null) {
            try {
                Glide.with(context)
                        .asBitmap()
                        .load(src)
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                // Returning false lets Glide go on with its normal failure
                                // handling on the target.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                // Sets the bitmap and leaves the loading state. Returning false
                                // also lets Glide deliver the same bitmap to the image target.
                                if (image != null && context != null) {
                                    image.setImageBitmap(resource);
                                    viewLoaded();
                                }
                                return false;
                            }
                        }).into(image);
            } catch (Exception e) {
                // Errors thrown while building the request are only logged.
                Log.d("tyty", e.getMessage());
            }
        }
    }

    public void enableIndicator(boolean enable) {
        if (enable) {
            indicator.setVisibility(GONE);
        } else {
            indicator.setVisibility(GONE);
        }
    }

    public void setImageUrl(String src) {

        // Loads straight into the image without a listener, so the loading state is not cleared
        // here.
        Glide.with(context).asBitmap().load(src).into(image);
    }

    public void clearImage() {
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
        if (handler != null) {
            // Removing the pending run stops a detached cell from swapping images; handler stays
            // set, so reattaching restarts the timer.
            handler.removeCallbacks(runnableCover);
        }
        super.onDetachedFromWindow();
    }

    public void timerCover() {

        // Removing before posting keeps at most one pending run per cell, so repeated calls do not
        // stack timers.
        if (handler != null) {
            handler.removeCallbacks(runnableCover);
        } else handler = new Handler();
        // Posts only when the radio has cover data and API reports the radio fragment active;
        // otherwise no run is left pending.
        if (radio.getCover() != null) {
            if (API.isRadioFragmentActive() && radio.getId().equals(radio.getId())) {
                handler.postDelayed(runnableCover, 5000);
            }
        }

    }

    public boolean isCoverVisible() {
        return coverVisible;
    }

    public void setCoverVisible(boolean coverVisible) {
        this.coverVisible = coverVisible;
    }

    private GradientDrawable randomColorBackround() {
        return CoolFunctions.randomColorBackround(getContext());

    }

}
