/*
 * Plain LinearLayout used as a separator line whose height and background colour can be set in
 * code.
 */
package com.torlazo.fmworldapp.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

public class Divider extends LinearLayout {

    private static final String TAG = Divider.class.getSimpleName();

    private Context context;

    public Divider(Context context) {
        super(context);
        this.context = context;
    }

    public Divider(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public Divider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Requires layout params already assigned by a LinearLayout parent. Before any params are set,
     * getLayoutParams returns null, and a different params class makes the cast fail.
     */
    public void setDividerHeight(int height) {
        LinearLayout.LayoutParams params = (LayoutParams)this.getLayoutParams();
        params.height = height;
        this.setLayoutParams(params);
    }

    public void setDividerColor(@ColorRes int res) {
        this.setBackgroundColor(ContextCompat.getColor(context, res));
    }

    /**
     * Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
     * IllegalArgumentException for strings it does not recognise.
     */
    public void setDividerColor(String color) {
        this.setBackgroundColor(Color.parseColor(color));
    }
}
