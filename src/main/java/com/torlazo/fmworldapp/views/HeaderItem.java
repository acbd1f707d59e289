/*
 * Screen header with an icon, a back button, a title, a subtitle and an inner container that
 * callers can fill with their own views. init first clears whatever the inflated layout shows. XML
 * attributes, when given, then set the icon, subtitle and title, and setters and click hooks
 * adjust everything afterward.
 */
package com.torlazo.fmworldapp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torlazo.fmworldapp.R;

public class HeaderItem extends LinearLayout {

    private static final String TAG = HeaderItem.class.getSimpleName();

    private Context context;
    private ImageView icon;
    private ImageView back;
    private TextView title;
    private TextView subtitle;
    private ViewGroup container;

    public HeaderItem(Context context) {
        super(context);
        this.context = context;

        init();
        initViews(null, 0);
    }

    public HeaderItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        init();
        initViews(attrs, 0);
    }

    public HeaderItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        init();
        initViews(attrs, defStyle);
    }

    private void init() {
        inflate(context, R.layout.object_header_item, this);
        icon = findViewById(R.id.icon);
        title = findViewById(R.id.title);
        subtitle = findViewById(R.id.subtitle);
        container = findViewById(R.id.container);
        back = findViewById(R.id.back);

        // Clears placeholder content from the layout, so an empty header shows nothing until
        // attributes or setters supply it.
        icon.setImageDrawable(null);
        back.setImageDrawable(null);
        title.setText(null);
        subtitle.setText(null);
    }

    /**
     * Index 0 is read as the icon resource, index 2 as the title and index 1 as the subtitle. An
     * exception leaves the values already set, and the array is recycled in finally.
     */
    private void initViews(AttributeSet attrs, int defStyle) {

        if(attrs != null){
            // Load attributes from XML
            final TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.HeaderItem, 0, 0);
            try {
                icon.setImageResource(a.getResourceId(0, 0));

                title.setText(a.getString(2));
                subtitle.setText(a.getString(1));
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                a.recycle();
            }
        }
    }

    /**
     * Exposes the inner group so callers can add their own child views inside the header.
     */
    public ViewGroup getContainer() {
        return container;
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public void setBackClick(OnClickListener listener) {
        back.setOnClickListener(listener);
    }

    public void setSubtitle(String subtitle) {
        this.subtitle.setText(subtitle);
    }

    /**
     * Glide loads the URL asynchronously, while visibility is set at once.
     */
    public void setIconUrl(String url) {
        Glide.with(context).load(url).into(icon);
        icon.setVisibility(VISIBLE);
    }

    public void setIconClick(OnClickListener listener){
        icon.setOnClickListener(listener);
    }

    public void setIcon(int res) {
        Glide.with(context).load(res).into(icon);
        icon.setVisibility(VISIBLE);
    }

    public void setBackIcon(int res) {
        Glide.with(context).load(res).into(back);
    }

    /**
     * Only sets the arrow image and leaves visibility untouched, so it does not undo disableBack;
     * a click listener still has to come from setBackClick.
     */
    public void enableBack() {
        back.setImageResource(R.drawable.arrow_left);
    }

    public void disableBack() {
        back.setVisibility(View.GONE);
    }
}
