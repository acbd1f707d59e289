/*
 * List row with an optional leading icon, a text and a trailing indicator icon, filled by setters
 * after inflation. Icons are loaded through Glide, and the two setters taking a resource id also
 * make their view visible.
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

public class SimpleListItem extends LinearLayout {
    private static final String TAG = SimpleListItem.class.getSimpleName();
    private Context context;
    
    private ImageView icon;
    private ImageView indicator;
    private TextView text;
    
    public SimpleListItem(Context context) {
        super(context);
        this.context = context;
        init();
        initViews(null, 0);
    }
    
    public SimpleListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
        initViews(attrs, 0);
    }
    
    public SimpleListItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
        initViews(attrs, defStyleAttr);
    }
    
    private void init() {
        inflate(context, R.layout.object_simplelist_item, this);
        icon = findViewById(R.id.simplelist_icon);
        indicator = findViewById(R.id.simplelist_indicator);
        text = findViewById(R.id.simplelist_text);
    }
    
    /**
     * From XML the FrequencyItem styleable is obtained and recycled without reading a value, so
     * the layout's own defaults remain; when built in code without attributes the icon and text
     * are cleared and the icon is hidden.
     */
    private void initViews(AttributeSet attrs, int defStyleAttr) {
        if (attrs != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FrequencyItem, 0, 0);
            typedArray.recycle();
        }else{
            icon.setImageDrawable(null);
            text.setText(null);
            icon.setVisibility(View.GONE);
        }
        
    }
    
    public void setText(String text){
        this.text.setText(text);
    }
    /**
     * The resource id goes through Glide rather than setImageResource, so the image appears
     * asynchronously; the view is made visible at once.
     */
    public void setIcon(int icon){
        Glide.with(context).load(icon).into(this.icon);
        this.icon.setVisibility(View.VISIBLE);
    }
    public void setIndicatorIcon(int icon){
        Glide.with(context).load(icon).into(this.indicator);
        this.indicator.setVisibility(View.VISIBLE);
    }
    /**
     * Toggles only visibility; the loaded indicator image is kept, so passing true again re-shows
     * the last icon set.
     */
    public void setIndicatorEnabled(boolean enabled){
        this.indicator.setVisibility(enabled?View.VISIBLE:View.GONE);
    }
    
    /**
     * Unlike setIcon(int), leaves visibility unchanged, so the icon stays hidden if initViews hid
     * it.
     */
    public void setIcon(String url) {
        Glide.with(getContext())
                .load(url)
                .into(icon);
    }
}
