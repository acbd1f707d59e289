/*
 * Custom banner row that inflates a layout holding an image, a text and a spacer view, then fills
 * them from XML attributes. Each constructor stores the context, inflates and looks up the child
 * views, then reads attributes. The public setters replace content later and also make the image
 * or text visible.
 */
package com.torlazo.fmworldapp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torlazo.fmworldapp.R;

public class BannerItem extends LinearLayout {

    private static final String TAG = BannerItem.class.getSimpleName();

    private Context context;
    private View padder;
    private ImageView image;
    private TextView text;

    public BannerItem(Context context) {
        super(context);
        this.context = context;

        init();
        initViews(null, 0);
    }

    public BannerItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        init();
        initViews(attrs, 0);
    }

    public BannerItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        init();
        initViews(attrs, defStyle);
    }

    private void init() {
        inflate(context, R.layout.object_banner_item, this);
        image = findViewById(R.id.image);
        text = findViewById(R.id.text);
        padder = findViewById(R.id.padder);
    }

    /**
     * Attribute index 0 is read as the image resource, index 2 as the text and index 1 as the
     * spacer height in pixels, each defaulting to 0 or null when absent. An exception leaves
     * whatever was already applied in place, and the typed array is recycled in finally either
     * way.
     */
    private void initViews(AttributeSet attrs, int defStyle) {

        // Load attributes from XML
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.BannerItem, 0, 0);

        try{
            image.setImageResource(a.getResourceId(0, 0));
            text.setText(a.getString(2));
            setPaddingTop(a.getDimensionPixelSize(1, 0));

        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            a.recycle();
        }
    }

    /**
     * Sets the height of the spacer view, not this view's padding. The spacer's layout params must
     * be LinearLayout.LayoutParams or the cast throws; a height of 0 collapses the spacer.
     */
    public void setPaddingTop(int height) {
        LinearLayout.LayoutParams params = (LayoutParams)padder.getLayoutParams();
        params.height = height;
        padder.setLayoutParams(params);
    }

    public void setText(String text) {
        this.text.setText(text);
        this.text.setVisibility(VISIBLE);
    }

    /**
     * Glide loads the URL asynchronously into the image, but the view is made visible at once,
     * before the image arrives.
     */
    public void setImage(String url) {
        Glide.with(context).load(url).into(image);
        image.setVisibility(VISIBLE);
    }

    public void setImage(int res) {
        image.setImageResource(res);
        image.setVisibility(VISIBLE);
    }

}
