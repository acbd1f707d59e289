/*
 * One selectable row in the language or bundle picker: it inflates a layout with a name text and
 * an icon, copies the id, name and image URL out of the given object, and shows them. The settings
 * type decides which object class is accepted and which callback a click fires, so the object
 * passed has to match the type. A click marks the cell selected and reports its id to the
 * SelectionCallbacks supplied by the creator, such as CustomDialogLayout, which passes itself.
 */
package com.torlazo.fmworldapp.views;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.interfaces.SelectionCallbacks;
import com.torlazo.fmworldapp.objects.api.BundleObject;
import com.torlazo.fmworldapp.objects.api.LanguageObject;

public class CustomDialogCell extends ConstraintLayout {

    Context context;
    SelectionCallbacks callbacks;

    /**
     * Set to true on click and never cleared by the cell; only setSelected can reset it.
     */
    boolean selected = false;

    ImageView icon;
    TextView languageNameText;

    /**
     * Copied from the object by initElement. If the object's class does not match the type, they
     * keep their defaults of 0 and null.
     */
    int id;
    String languageName;
    String urlImage;

    public CustomDialogCell(Context context, Object object, AttributeSet attrs, int defStyleAttr, SelectionCallbacks callbacks, SetupLanguageController.SettingsType type) {
        super(context, attrs, defStyleAttr);
        init(context, object, callbacks, type);
    }

    public CustomDialogCell(Context context, Object object, AttributeSet attrs, SelectionCallbacks callbacks, SetupLanguageController.SettingsType type) {
        super(context, attrs);
        init(context, object, callbacks, type);
    }

    public CustomDialogCell(Context context, Object object, SelectionCallbacks callbacks, SetupLanguageController.SettingsType type) {
        super(context);
        init(context, object, callbacks, type);
    }

    private void init(Context context, Object object, SelectionCallbacks callbacks, SetupLanguageController.SettingsType type) {
        this.context  = context;
        this.callbacks = callbacks;
        inflate(context, R.layout.custom_dialog_cell, this);
        languageNameText = findViewById(R.id.language_name);
        icon = findViewById(R.id.imageView);
        // type must be non-null, since switching on a null enum throws NullPointerException. The
        // same type value is captured by the click listener below.
        switch(type) {
            case LANGUAGE: {
                if (object instanceof LanguageObject) {
                    LanguageObject language = (LanguageObject) object;
                    initElement(language.getId(), language.getName(), language.getImage_url());
                }
                break;
            }
            case BUNDLE: {
                if (object instanceof BundleObject) {
                    BundleObject language = (BundleObject) object;
                    initElement(language.getId(), language.getName(), language.getImage_url());
                }
                break;
            }
        }
        setElements(languageName, urlImage);
        // The listener reads id only when clicked, so it reports the id set by initElement above.
        // callbacks must be non-null by the time a click happens.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                selected = true;
                switch (type) {
                    case BUNDLE: {
                        callbacks.onBundleSelected(id);
                        break;
                    }
                    case LANGUAGE: {
                        callbacks.onLanguageSelected(id);
                        break;
                    }
                }
            }
        });
    }

    private void initElement(int id, String name, String image) {
        this.id = id;
        this.languageName = name;
        this.urlImage = image;
    }

    /**
     * The name is parsed as HTML, so markup in it is rendered rather than shown literally. The
     * icon is loaded asynchronously by Glide.
     */
    private void setElements(String languageName, String languageImage) {
        languageNameText.setText(Html.fromHtml(languageName));
        Glide.with(context).load(languageImage).into(icon);
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    /**
     * Stores the flag in the field without calling the View implementation, so isSelected returns
     * this field rather than the View's own selected state.
     */
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
