/*
 * Settings row with a switch for a service flag kept by HelperManager and an info button. Each
 * constructor runs init, which inflates the row layout into this view, applies theme colors and
 * sets the switch from the stored flag. Tapping the switch saves its new state and then calls
 * WDWMonitoring on MainActivity. The info button forwards to a callback the settings page supplies
 * through setInfoCallback.
 */
package com.torlazo.fmworldapp.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.pages.PageSettings;
import com.torlazo.fmworldapp.ui.MainActivity;
import com.torlazo.fmworldapp.utils.HelperManager;

public class SetupControllerBosch extends ConstraintLayout {

    Context context;
    Switch switchButton;
    ImageView infoButton;
    PageSettings.InfoBoschPressedCallback callbackInfo;

    public SetupControllerBosch(Context context) {
        super(context);
        init();
    }
    public SetupControllerBosch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public SetupControllerBosch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        Log.d("switchFieldTest", "initField");
        // context is kept for the HelperManager calls made later from the listeners.
        context = getContext();
        // Inflating with this as root attaches the layout's children directly to this
        // ConstraintLayout, so the findViewById calls below find them.
        inflate(context, R.layout.setup_element_bosch, this);

        switchButton = findViewById(R.id.switch_button);
        infoButton = findViewById(R.id.info_button);

        // Both themes set the background in code; the dark one also recolors the switch text and
        // tints the info icon.
        if(DataManager.getInstance().isDarkThemeActive()) {
            setBackgroundColor(getResources().getColor(R.color.colorTextSecondaryInverse));
            switchButton.setTextColor(getResources().getColor(R.color.colorWhite));
            infoButton.setColorFilter(getResources().getColor(R.color.colorAccent));
        }
        else
            setBackgroundColor(getResources().getColor(R.color.colorWhite));

        setInitialSettings();
        initListener();

    }

    /**
     * Calling this again resyncs the switch with the stored flag.
     */
    public void setInitialSettings()
    {
        if(HelperManager.BoschServiceIsActive(context))
            switchButton.setChecked(true);
        else
            switchButton.setChecked(false);
    }

    public void initListener() {
        // A Switch toggles itself before its click listener runs, so isChecked here is already the
        // new value to save.
        switchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(switchButton.isChecked())
                    switchButton.setChecked(true);
                else
                    switchButton.setChecked(false);

                HelperManager.setBoschService(context, switchButton.isChecked());
                // The monitoring call runs only after the new flag is saved.
                MainActivity.getInstance("SetupControllerBosch").WDWMonitoring();
            }
        });
        // A drag event on the switch also saves its current state, but without the WDWMonitoring
        // call the click path makes.
        switchButton.setOnDragListener(new OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {
                if(switchButton.isChecked())
                    switchButton.setChecked(true);
                else
                    switchButton.setChecked(false);

                HelperManager.setBoschService(context, switchButton.isChecked());

                return true;
            }
        });
        infoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a callback set, the info button does nothing.
                if(callbackInfo != null)
                    callbackInfo.onStartBoschHelperActivity();
            }
        });
    }

    public void setInfoCallback(PageSettings.InfoBoschPressedCallback callback) {
        callbackInfo = callback;
    }

}
