/*
 * Dialog content that lists every language or every bundle held by the DataManager singleton, one
 * CustomDialogCell per item, stacked in an inflated container. The layout registers itself as each
 * cell's SelectionCallbacks and forwards every selection to the callback given at construction, so
 * the outer caller only receives ids. The list is built once, in init, from whatever DataManager
 * holds at that moment; later changes to that data add or remove no rows.
 */
package com.torlazo.fmworldapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.interfaces.SelectionCallbacks;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.objects.api.BundleObject;
import com.torlazo.fmworldapp.objects.api.LanguageObject;

import java.util.ArrayList;

public class CustomDialogLayout extends FrameLayout implements SelectionCallbacks {

    LinearLayout container;

    Context context;
    SelectionCallbacks callback;
    /**
     * Chooses which list is built. It must be non-null, because init switches on it.
     */
    SetupLanguageController.SettingsType type;

    public CustomDialogLayout(@NonNull Context context, SetupLanguageController.SettingsType type, SelectionCallbacks callback) {
        super(context);
        init(context, type, callback);
    }

    public CustomDialogLayout(@NonNull Context context, @Nullable AttributeSet attrs, SetupLanguageController.SettingsType type, SelectionCallbacks callback) {
        super(context, attrs);
        init(context, type, callback);
    }

    public CustomDialogLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, SetupLanguageController.SettingsType type, SelectionCallbacks callback) {
        super(context, attrs, defStyleAttr);
        init(context, type, callback);
    }

    private void init(Context context, SetupLanguageController.SettingsType type, SelectionCallbacks callback) {
        this.context = context;
        this.type = type;
        this.callback = callback;
        inflate(context, R.layout.custom_dialog_layout, this);
        container = findViewById(R.id.container);

        switch(type) {
            case LANGUAGE: {
                initLanguageType();
                break;
            }
            case BUNDLE: {
                initBundleType();
                break;
            }
        }
    }

    /**
     * Adds one cell per bundle in list order, so duplicate entries give duplicate rows and an
     * empty list leaves the container empty.
     */
    private void initBundleType() {
        DataManager dataManager = DataManager.getInstance();
        ArrayList<BundleObject> bundles = dataManager.getBundles();
        for(BundleObject object:bundles) {
            container.addView(new CustomDialogCell(context, object, this, SetupLanguageController.SettingsType.BUNDLE));
        }
    }

    /**
     * Same as the bundle case, but for languages; each cell is told LANGUAGE so its click fires
     * onLanguageSelected.
     */
    private void initLanguageType() {
        DataManager dataManager = DataManager.getInstance();
        ArrayList<LanguageObject> languages = dataManager.getLanguages();
        for(LanguageObject object:languages) {
            container.addView(new CustomDialogCell(context, object, this, SetupLanguageController.SettingsType.LANGUAGE));
        }
    }

    /**
     * Relays a cell's click outward unchanged; callback must be non-null or this throws
     * NullPointerException.
     */
    @Override
    public void onBundleSelected(int id) {
        callback.onBundleSelected(id);
    }

    @Override
    public void onLanguageSelected(int id) {
        callback.onLanguageSelected(id);
    }
}
