/*
 * Settings row that shows the current language or bundle with an icon and, for language, a
 * description, and opens a selection dialog on click. setSetup maps the key to a SettingsType,
 * fills the title and reads the current value from DataManager; only the callback variant also
 * installs the click listener. The dialog's CustomDialogLayout reports the choice to this view as
 * SelectionCallbacks, and this view forwards it to the callbacks from setSetup and dismisses the
 * dialog.
 */
package com.torlazo.fmworldapp.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.interfaces.SelectionCallbacks;
import com.torlazo.fmworldapp.manager.DataManager;

public class SetupLanguageController extends ConstraintLayout implements SelectionCallbacks {
    
    SharedPreferences mSharedPref;
    
    Context context;
    
    int KEY;
    
    TextView text;
    TextView description;
    ImageView icon;
    SettingsType settingsType;
    
    /**
     * The most recently opened dialog, kept so the selection callbacks can dismiss it.
     */
    AlertDialog dialog;
    
    /**
     * Receiver of forwarded selections; set only by the three-argument setSetup, which is also the
     * only overload that calls initListener.
     */
    SelectionCallbacks callbacks;
    
    public int getKey() {
        return KEY;
    }
    
    public SetupLanguageController(Context context) {
        super(context);
        init();
    }
    
    public SetupLanguageController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public SetupLanguageController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    private void init() {
        
        Log.d("switchFieldTest", "initField");
        this.context = getContext();
        inflate(context, R.layout.setup_element_language, this);
        mSharedPref = context.getSharedPreferences(context.getString(R.string.SETTINGS_FILE_NAME), Context.MODE_PRIVATE);
        text = findViewById(R.id.text_setup);
        description = findViewById(R.id.description);
        icon = findViewById(R.id.flag_icon);
    }
    
    /**
     * Also shows the description view for the language row and hides it for the bundle row; an
     * unknown key leaves it as it is.
     */
    public SetupLanguageController.SettingsType setSettingType(int key) {
        
        SettingsType type;
        
        switch (key) {
            case R.string.language_key:
                type = SettingsType.LANGUAGE;
                description.setVisibility(VISIBLE);
                break;
            case R.string.bundle_key:
                type = SettingsType.BUNDLE;
                description.setVisibility(GONE);
                break;
            default:
                type = SettingsType.UNKNOW;
                break;
        }
        return type;
    }
    
    public void setSetup(int key, int text, SelectionCallbacks callback) {
        Log.d("switchFieldTest", "setSetupKEY: " + getResources().getString(key));
        
        this.KEY = key;
        
        this.callbacks = callback;
        
        this.settingsType = setSettingType(key);
        
        this.text.setText(getResources().getString(text));
        
        
        setInitialSettings();
        
        initListener();
    }

    /**
     * Sets no callbacks and installs no listener, so the row only displays the current value
     * unless initListener is called separately.
     */
    public void setSetup(int key, String title) {
        
        this.KEY = key;
        
        this.settingsType = setSettingType(key);

        this.text.setText(title);

        setInitialSettings();
    }
    
    
    /**
     * Values come from DataManager's current bundle or language; when that is null the icon and
     * description keep what they already showed, and UNKNOW updates nothing.
     */
    public void setInitialSettings() {
        
        if (settingsType == null) {
            settingsType = setSettingType(KEY);
        }
        
        switch (settingsType) {
            case BUNDLE:
                
                if (DataManager.getInstance().getCurrentBundle() != null) {
                    setImageIcon(DataManager.getInstance().getCurrentBundle().getImage_url());
                    Log.d("switchFieldTest", "esiste: true");
                }
                
                break;
            case LANGUAGE:
                if (DataManager.getInstance().getCurrentLanguage() != null) {
                    setImageIcon(DataManager.getInstance().getCurrentLanguage().getImage_url());
                    setDescription(DataManager.getInstance().getCurrentLanguage().getDescription());

                }
                
                break;
        }
    }
    
    public void setImageIcon(String url) {
        Glide.with(context)
                .load(url)
                .into(icon);
    }
    
    public void setDescription(String description) {
        this.description.setText(description);
    }
    
    /**
     * Registers on the whole row, so a tap anywhere on it opens the dialog for the current type;
     * UNKNOW opens none.
     */
    public void initListener() {
        
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                
                if (settingsType != null) {
                    
                    switch (settingsType) {
                        case BUNDLE:
                            dialog = startBundleSelector();
                            break;
                        case LANGUAGE:
                            dialog = startLanguageSelector();
                            break;

                    }
                }
            }
        });
    }
    
    /**
     * Passes the current type and this view as the callback receiver to CustomDialogLayout; show
     * builds and displays the dialog and returns it so it can be dismissed later.
     */
    private AlertDialog startBundleSelector() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.bundle_selection_dialog_title)
                .setView(new CustomDialogLayout(context, settingsType, this))
                .create();
        return builder.show();
    }

    private AlertDialog startLanguageSelector() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.language_selection_dialog_title)
                .setView(new CustomDialogLayout(context, settingsType, this))
                .create();
        return builder.show();
    }

    /**
     * Forwards the choice first and then closes the dialog; callbacks must be non-null here, which
     * the three-argument setSetup guarantees.
     */
    @Override
    public void onBundleSelected(int bundleId) {
        callbacks.onBundleSelected(bundleId);

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onLanguageSelected(int languageId) {
        callbacks.onLanguageSelected(languageId);

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public enum SettingsType {
        BUNDLE,
        LANGUAGE,
        UNKNOW
    }
    
}
