/*
 * Wraps an inflated indicator view, switching its image between an enabled and a default drawable
 * and forwarding taps anywhere on the view to a listener that receives the indicator itself.
 */
package com.torlazo.fmworldapp.ui.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torlazo.fmworldapp.R;

public class CustomIndicator {

    ViewGroup layout;
    ImageView image;

    OnClickListener onClickListener;

    public CustomIndicator(View view) {
        this.layout = (ViewGroup) view;
        this.image = view.findViewById(R.id.image);
        // Each indicator starts with the default, disabled image.
        setEnabled(false);
    }

    public void setEnabled(boolean flag) {
        if(flag)
            image.setImageResource(R.drawable.indicator_enabled);
        else
            image.setImageResource(R.drawable.indicator);
    }

    public void setOnClickListener(OnClickListener listener) {
        this.onClickListener = listener;
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at click time, so a later setOnClickListener call replaces the
                // listener in use.
                onClickListener.OnClick(CustomIndicator.this);
            }
        });
    }

    public interface OnClickListener {
        public void OnClick(CustomIndicator sender);
    }
}
