/*
 * Three-button selector (geolocate, grid and list) that highlights the tapped button and tells a
 * FastMenuSelection listener which mode was chosen. The listener defaults to the hosting context
 * when that context implements FastMenuSelection, and setCallback can replace it. A tap flows from
 * the shared click listener to buttonManager, which recolours every button in buttonList, and then
 * to setActive, which fires the matching callback.
 */
package com.torlazo.fmworldapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.interfaces.FastMenuSelection;

import java.util.ArrayList;

public class FastMenu extends ConstraintLayout {

    Context context;

    FastMenuSelection callback;

    /**
     * Holds the three buttons in the order init adds them. buttonManager walks this list to
     * recolour all of them on each tap.
     */
    ArrayList<ImageView> buttonList = new ArrayList<>();

    ImageView geolocateButton;
    ImageView gridButton;
    ImageView listButton;

    public FastMenu(Context context) {
        super(context);
        init(context);
    }

    public FastMenu(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FastMenu(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // Activities that implement the interface receive selections without extra wiring. Other
        // contexts leave callback null until setCallback is called, and taps then only recolour
        // the buttons.
        if (context instanceof FastMenuSelection) {
            callback = ((FastMenuSelection) context);
        } else {
            callback = null;
        }

        inflate(context, R.layout.fast_menu_layout, this);
        geolocateButton = findViewById(R.id.geolocate_button);
        buttonList.add(geolocateButton);
        gridButton = findViewById(R.id.grid_button);
        buttonList.add(gridButton);
        listButton = findViewById(R.id.list_button);
        buttonList.add(listButton);

        initListener();
    }

    private void initListener() {
        geolocateButton.setOnClickListener(buttonListener);
        gridButton.setOnClickListener(buttonListener);
        listButton.setOnClickListener(buttonListener);
    }

    public void setCallback(FastMenuSelection callback) {
       this.callback = callback;
    }

    /**
     * Field initialisers run before the constructor body, so this listener already exists when
     * init calls initListener. Each case passes its own id to buttonManager, and ids of other
     * views have no effect.
     */
    OnClickListener buttonListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.geolocate_button: {
                    buttonManager(R.id.geolocate_button);
                    break;
                }
                case R.id.grid_button: {
                    buttonManager(R.id.grid_button);
                    break;
                }
                case R.id.list_button: {
                    buttonManager(R.id.list_button);
                    break;
                }
            }
        }
    };

    /**
     * Worked example: tapping the grid button tints it primary dark and fires onSelectGridMenu,
     * while geolocate and list turn dark gray. Tapping the button that is already active fires its
     * callback again.
     */
    private void buttonManager(int id) {
        for (ImageView button:buttonList) {
            if (button.getId() == id) {
                //button selected
                setActive(button);
            } else {
                //button deselected
                setInActive(button);
            }
        }
    }

    private void setInActive(ImageView button) {
        button.setColorFilter(getContext().getResources().getColor(R.color.Color_DarkGray));
    }

    /**
     * The colour is applied before the callback, so the highlight is set even when callback is
     * null.
     */
    private void setActive(ImageView button) {
        button.setColorFilter(getContext().getResources().getColor(R.color.colorPrimaryDark));
        if (callback != null) {
            switch (button.getId()) {
                case R.id.geolocate_button: {
                    callback.onSelectGeolocate();
                    break;
                }
                case R.id.grid_button: {
                    callback.onSelectGridMenu();
                    break;
                }
                case R.id.list_button: {
                    callback.onSelectListMenu();
                    break;
                }
            }
        }
    }
}
