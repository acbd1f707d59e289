/*
 * Settings row with a switch and a check indicator, bound to one boolean setting named by a string
 * resource id. setSetup stores the key, maps it to a SettingsType, labels the switch, loads the
 * initial checked state and then installs the click listener, in that order. Theme, notification,
 * autoplay and cast states are read from the SETTINGS_FILE_NAME preferences, while geolocation is
 * derived from the two location permissions and written back. A click either flips the stored
 * value locally, also reporting theme changes through the PageSettings callback, or asks
 * MainActivity to open system settings.
 */
package com.torlazo.fmworldapp.views;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.pages.PageSettings;
import com.torlazo.fmworldapp.ui.MainActivity;

public class SetupController extends ConstraintLayout {
    
    SharedPreferences mSharedPref;
    
    Context context;
    
    /**
     * String resource id whose text is the SharedPreferences key; 0 until a setSetup call stores
     * it.
     */
    int KEY;
    
    SettingsType settingsType;
    
    Switch switchButton;
    
    ImageView checkIndicator;
    
    /**
     * Set only by the three-argument setSetup; returnTheme skips it when null.
     */
    PageSettings.SetupCallback callback;
    
    private boolean mIgnoreCheckedChange = false;
    
    public int getKey() {
        return KEY;
    }
    
    public SetupController(Context context) {
        super(context);
        init();
    }
    
    public SetupController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public SetupController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    /**
     * Inflates the row and opens the settings preferences file. Colors are chosen once here from
     * DataManager's dark-theme flag, so a later theme change does not recolor an existing row.
     */
    private void init() {
        
        Log.d("switchFieldTest", "initField");
        this.context = getContext();
        inflate(context, R.layout.setup_element, this);
        switchButton = findViewById(R.id.switch_button);
        checkIndicator = findViewById(R.id.info_button);
        mSharedPref = context.getSharedPreferences(context.getString(R.string.SETTINGS_FILE_NAME), Context.MODE_PRIVATE);
        
        
        
        if (DataManager.getInstance().isDarkThemeActive()) {
            setBackgroundColor(getResources().getColor(R.color.colorTextSecondaryInverse));
            switchButton.setTextColor(getResources().getColor(R.color.colorWhite));
        } else {
            setBackgroundColor(getResources().getColor(R.color.colorWhite));
        }
        
    }
    
    /**
     * Besides returning the type, gives the switch a fixed id per key, switch_1 to switch_5,
     * replacing the id from the layout; an unrecognised key keeps the old id and yields unknown.
     */
    public SettingsType setSettingType(int key) {
        
        SettingsType type;
        
        switch (key) {
            case R.string.notifications_new_push_key:
                type = SettingsType.notification;
                switchButton.setId(R.id.switch_1);
                break;
            case R.string.auto_play_player_key:
                type = SettingsType.autoplay;
                switchButton.setId(R.id.switch_2);
                break;
            case R.string.localize_key:
                type = SettingsType.geolocation;
                switchButton.setId(R.id.switch_3);
                break;
            case R.string.theme_key:
                type = SettingsType.theme;
                switchButton.setId(R.id.switch_4);
                break;
            case R.string.cast_key:
                type = SettingsType.google_cast;
                switchButton.setId(R.id.switch_5);
                break;
            default:
                type = SettingsType.unknown;
                break;
        }
        return type;
    }
    
    /**
     * The type must be stored before setInitialSettings and initListener, as both switch on it.
     */
    public void setSetup(int key, int text) {
        Log.d("switchFieldTest", "setSetupKEY: " + getResources().getString(key));
        
        this.KEY = key;
        
        this.settingsType = setSettingType(key);
        
        switchButton.setText(getResources().getString(text));
        
        setInitialSettings();
        
        initListener();
    }
    
    public void setSetup(int key, String text) {
        
        this.KEY = key;
        
        this.settingsType = setSettingType(key);
        
        switchButton.setText(text);
        
        setInitialSettings();
        
        initListener();
    }
    
    public void setSetup(int key, int text, PageSettings.SetupCallback callback) {
        
        this.KEY = key;
        
        this.settingsType = setSettingType(key);
        
        switchButton.setText(getResources().getString(text));
        
        this.callback = callback;
        
        setInitialSettings();
        
        initListener();
    }
    
    /**
     * Computes the type from KEY when it was not set by setSetup. After the switch state is set,
     * the indicator is synced to it; for an unknown type the switch keeps whatever state it had.
     */
    public void setInitialSettings() {
        
        if (settingsType == null) {
            settingsType = setSettingType(KEY);
        }
        
        switch (settingsType) {
            case theme:
                
                // getPreference returns false and shows a toast when the key was never stored, so
                // a first launch starts unchecked.
                if (getPreference(KEY)) {
                    switchButton.setChecked(true);
                    Log.d("switchFieldTest", "esiste: true");
                } else {
                    switchButton.setChecked(false);
                    Log.d("switchFieldTest", "esiste: false");
                }
                
                break;
            case geolocation:
                
                // Checked only when both coarse and fine location permissions are granted; the
                // outcome is saved so the stored value follows the permission state each time this
                // runs.
                if (MainActivity.getInstance("SetUpController").checkPermissionIsActive(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                        MainActivity.getInstance("SetUpController").checkPermissionIsActive(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    switchButton.setChecked(true);
                    setPreference(KEY, true);
                    
                } else {
                    switchButton.setChecked(false);
                    setPreference(KEY, false);
                }
                break;
            
            case notification:
            case autoplay:
            case google_cast:
                
                if (getPreference(KEY)) {
                    switchButton.setChecked(true);
                    Log.d("switchFieldTest", "esiste: true");
                } else {
                    switchButton.setChecked(false);
                    Log.d("switchFieldTest", "esiste: false");
                }
                break;
        }
        setCheckIndicator();
    }
    
    /**
     * Listens for clicks, not checked changes, so the setChecked calls in setInitialSettings do
     * not trigger it. A Switch toggles itself before its click listener runs, so isChecked already
     * holds the new value inside onClick.
     */
    public void initListener() {
        
        SetupController controller = this;
        
        switchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                
                if (settingsType != null) {
                    
                    switch (settingsType) {
                        case theme:
                            setLocalSettings(controller);
                            returnTheme(switchButton.isChecked());
                            
                            break;
                        case geolocation:
                            setSistemSettings(SettingsType.geolocation);
                            break;
                        
                        case notification:
                            setSistemSettings(SettingsType.notification);
                            break;
                        
                        case autoplay:
                        case google_cast:
                            // Autoplay and cast both save the flipped value and then call
                            // googleCastManager.
                            setLocalSettings(controller);
                            MainActivity.getInstance("SetUpController").googleCastManager();
                            break;
                        
                        
                    }
                }
            }
        });
    }
    
    public void setPreference(int key, Boolean bln) {
        Log.d("switchFieldTest", "setPreference: " + bln);
        SharedPreferences.Editor sharedEditor = mSharedPref.edit();
        sharedEditor.putBoolean(getResources().getString(key), bln);
        sharedEditor.apply();
        
        
    }
    
    /**
     * Returns the stored boolean, or false when the preferences are missing or the key was never
     * written; only the unwritten-key case also shows an error toast ending with the key text.
     */
    public Boolean getPreference(int key) {
        
        if ((mSharedPref != null) && (mSharedPref.contains(getResources().getString(key)))) {
            return mSharedPref.getBoolean(getResources().getString(key), false);
        } else {
            Toast.makeText(context, getContext().getString(R.string.error_message_setup_controller) + getResources().getString(key), Toast.LENGTH_SHORT).show();
            return false;
        }
    }
    
    public void setCheckIndicator() {
        if (switchButton.isChecked()) {
            checkIndicator.setVisibility(View.VISIBLE);
        } else {
            checkIndicator.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Syncs the indicator to the switch, then stores the inverse of the stored value rather than
     * copying isChecked; this keeps the two in step only while the stored value matched the switch
     * before the click, e.g. stored false and switch now checked gives true.
     */
    private void setLocalSettings(SetupController controller) {
        controller.setCheckIndicator();
        controller.setPreference(controller.getKey(), !controller.getPreference(controller.getKey()));
    }
    
    // Manager del cambio tema
    private void returnTheme(boolean theme) {
        if (callback != null) {
            callback.onThemeChanged(theme);
        }
    }
    
    
    /**
     * Handles only notification and geolocation, opening the matching system screen through
     * MainActivity; no preference is written here, though the switch has already toggled on
     * screen.
     */
    private void setSistemSettings(SettingsType settingsType) {
        switch (settingsType) {
            case notification:
                MainActivity.getInstance("SetUpController").startNotificationSetting();
                break;
            case geolocation:
                MainActivity.getInstance("SetUpController").startGeolocationSettings();
                break;
        }
    }
    
    
    /**
     * unknown marks keys setSettingType does not recognise; neither setInitialSettings nor the
     * click listener has a branch for it.
     */
    public enum SettingsType {
        notification,
        autoplay,
        geolocation,
        theme,
        google_cast,
        unknown
    }
    
    
}
