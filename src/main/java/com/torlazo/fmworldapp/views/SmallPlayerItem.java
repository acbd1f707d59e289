/*
 * A compact player bar that inflates a dark or light layout according to the saved theme, binds
 * its child views and sends taps on the play button to MainActivity's play/pause toggle. Title and
 * subtitle come first from XML styled attributes and later from setters, which also show the bar.
 * The radio logo loads through Glide as a bitmap and falls back to a placeholder on failure. The
 * background is either an image URL or a solid color. The visible flag changes only in show and
 * hide, so it starts false.
 */
package com.torlazo.fmworldapp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.ui.MainActivity;
import com.torlazo.fmworldapp.utils.HelperManager;

public class SmallPlayerItem extends LinearLayout {

    private static final String TAG = MeteoItem.class.getSimpleName();

    @BindView(R.id.splayer_play)
    ImageView play;

    @BindView(R.id.splayer_bg)
    ImageView background;

    @BindView(R.id.splayer_title)
    TextView title;

    @BindView(R.id.splayer_subtitle)
    TextView subtitle;

    @BindView(R.id.logo_radio)
    CircularImageView logoRadio;

    private boolean visible;
    /**
     * Kept from the constructor and used for inflation, the theme lookup, styled attributes and
     * every Glide request.
     */
    private Context context;

    public SmallPlayerItem(Context context) {
        super(context);
        this.context=context;
        // init must run before initViews, because the title and subtitle fields stay null until
        // the layout is inflated and bound.
        init();
        initViews(null, 0);
    }

    public SmallPlayerItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        init();
        initViews(attrs, 0);
    }

    public SmallPlayerItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context=context;
        init();
        initViews(attrs, defStyleAttr);
    }

    private void init() {

        // The theme is read once, at construction, so a later theme change does not re-inflate an
        // existing bar.
        if (HelperManager.savedThemeDark(context)) {
            inflate(context, R.layout.object_small_player_item_dark, this);
        } else {
            inflate(context, R.layout.object_small_player_item, this);
        }
        // Binding looks the ids up among the children just inflated, so it has to follow inflate.
        ButterKnife.bind(this);

        play.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is not switched here; it changes only when setPlaying or setStopped is
                // called.
                MainActivity.getInstance("SmallPLayerItem").tooglePlayPause();
            }
        });

    }

    /**
     * defStyle is not passed on, so only attrs and theme values apply; with null attrs both
     * getString calls give null and the texts end up empty.
     */
    private void initViews(AttributeSet attrs, int defStyle) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.SmallPlayerItem, 0, 0);
        try {
            // styleable index 1 holds the title, index 0 the subtitle
            title.setText(a.getString(1));
            subtitle.setText(a.getString(0));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Recycling in finally returns the TypedArray even when setText throws.
            a.recycle();
        }
    }

    public void setTitle(String title) {
        this.title.setText(title);
        // Setting either text also reveals a hidden bar.
        show();
    }

    public void setSubtitle(String subtitle) {
        this.subtitle.setText(subtitle);
        show();
    }

    public void setLogoRadio(String imageUrl) {
        if (context != null) {
            try {
                Glide.with(context)
                        .asBitmap()
                        .load(imageUrl)
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                if (logoRadio != null && context != null) {
                                    // Returning false after the placeholder leaves Glide's own
                                    // failure handling for the target in place.
                                    logoRadio.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_cover));
                                }
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                if (logoRadio != null && context != null) {
                                    logoRadio.setImageBitmap(resource);
                                }
                                // Returning true tells Glide the bitmap is handled, so the into
                                // target does not set it a second time.
                                return true;
                            }
                        })
                        .into(logoRadio);
            }catch(Exception e){
                Log.d("tyty",e.getMessage());
            }

        }
    }

    public void setPlayerBackground(String logo) {

        if (logo == null) {
            // Only the image is cleared; any color set earlier stays as the view background.
            background.setImageDrawable(null);
        } else {
            Glide.with(context).load(logo).into(background);
        }
    }

    public void setPlayerBackground(int color) {

        // The drawable is cleared first because an image would cover the background color.
        background.setImageDrawable(null);

        background.setBackgroundColor(color);
    }


    public String getSubtitle() {
        // Returns the displayed text, an empty string after setText(null).
        return this.subtitle.getText().toString();
    }

    public String getTitle() {
        return this.title.getText().toString();
    }

    public void setPlaying() {
        // The content description changes with the icon so accessibility services announce the
        // current action.
        play.setContentDescription("Pulsante Pausa");
        play.setImageResource(R.drawable.pause_white);
    }

    public void setStopped() {
        play.setContentDescription("Pulsante Play");
        play.setImageResource(R.drawable.play_white);
    }

    public void setFavorite(boolean visible) {

    }

    public boolean isVisible() {
        return visible;
    }

    public void hide() {
        // GONE also removes the bar from layout, not just from sight.
        this.setVisibility(View.GONE);
        visible = false;
    }

    public void show() {
        this.setVisibility(View.VISIBLE);
        visible = true;
    }

}
