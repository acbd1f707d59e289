/*
 * Row for one radio frequency showing the frequency and station name, with play and favourite
 * buttons whose listeners the caller supplies and an info icon that opens a feedback form. When
 * the info icon is tapped, it reads the current name and frequency text, logs a Firebase feedback
 * event and starts FormActivity with both values as extras. The caller pushes in playability,
 * play/pause and favourite state through the setters. These swap the icons via Glide and update
 * content descriptions for accessibility.
 */
package com.torlazo.fmworldapp.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.ui.FormActivity;
import com.torlazo.fmworldapp.utils.FirebaseManager;

public class FrequencyItem extends LinearLayout {

    private static final String TAG = FrequencyItem.class.getSimpleName();

    private Context context;
    private TextView frequency;
    private ImageView infoImage;
    private TextView text;
    private ImageView buttonPlay;
    private ImageView favoriteButton;

    public FrequencyItem(Context context) {
        super(context);
        this.context = context;

        init();
        initViews(null, 0);
    }

    public FrequencyItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        init();
        initViews(attrs, 0);
    }

    public FrequencyItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        init();
        initViews(attrs, defStyle);
    }

    private void init() {
        inflate(context, R.layout.object_frequency_item, this);
        infoImage = findViewById(R.id.freq_item_icon);
        infoImage.setContentDescription("form di segnalazione");
        frequency = findViewById(R.id.freq_item_frequency);
        text = findViewById(R.id.freq_item_text);
        buttonPlay = findViewById(R.id.play_button);
        favoriteButton = findViewById(R.id.favorite_button);
        // The info listener is wired during inflation, so every row opens the form without the
        // caller doing anything.
        setInfoButton();
    }

    /**
     * XML attributes are obtained and recycled without being read, so inflated rows start with
     * whatever the layout shows. Rows built in code clear the name and frequency text instead.
     */
    private void initViews(AttributeSet attrs, int defStyle) {
        if(attrs != null){
            // Load attributes from XML
            final TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.FrequencyItem, 0, 0);
            a.recycle();
        } else {
            text.setText(null);
            frequency.setText(null);
        }
    }

    public void setInfoButton() {
        infoImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // Falls back to an empty string when the text is null, so the logged event and the
                // name extra are never null.
                String radioName = text != null && text.getText() != null ? (String) text.getText() : "";

                // Log event di feedback sulla frequenza
                FirebaseManager.getInstance(context).LogEvents(FirebaseManager.FIREBASE_KEY.Frequency_feedback, radioName);

                // FormActivity receives the name and frequency under the keys "radioName" and
                // "radioFreq", using the text shown at tap time.
                Intent in = new Intent(context, FormActivity.class);
                in.putExtra("radioName", radioName);
                in.putExtra("radioFreq", frequency.getText().toString());
                context.startActivity(in);
            }
        });
    }

    public void setCityName() {

    }

    public void setPlayButtonListener(OnClickListener listener) {
        buttonPlay.setOnClickListener(listener);
    }

    public void setFavoriteButtonListener(OnClickListener listener) {
        favoriteButton.setOnClickListener(listener);
    }

    public void setText(String text) {
        this.text.setText(text);
    }

    public void setLayoutPadding(int left, int top, int right, int bottom) {
        this.setPadding(left, top, right, bottom);
    }

    public void setFrequency(String f) {
        frequency.setText(f);
    }

    /**
     * Unlike setButtonPlay, this sets the drawable directly, replaces the play listener and forces
     * the button visible.
     */
    public void setButton(int res, OnClickListener clickListener) {
        buttonPlay.setImageResource(res);
        buttonPlay.setOnClickListener(clickListener);
        buttonPlay.setVisibility(VISIBLE);
    }

    /**
     * Playable only when a first stream exists and has a non-null URL. For example, an empty
     * stream list, a null first entry or a first entry with a null URL all hide both buttons. Only
     * the first stream is checked.
     */
    public void isPlayableRadio(Radio radio) {
        if(radio.getStreams().isEmpty() || radio.getStreams().get(0) == null)
            this.isPlayable(false);
        else
        if(radio.getStreams().get(0).getUrl() == null)
            this.isPlayable(false);
        else
            this.isPlayable(true);
    }

    /**
     * INVISIBLE keeps the buttons' space in the row, whereas disableForSingleRadioButton uses GONE
     * and removes it.
     */
    private void isPlayable(boolean value) {
        if (value) {
            buttonPlay.setVisibility(VISIBLE);
            favoriteButton.setVisibility(VISIBLE);
        } else {
            buttonPlay.setVisibility(INVISIBLE);
            favoriteButton.setVisibility(INVISIBLE);
        }
    }

    /**
     * true shows the pause icon and false the play icon. The description is updated as well, so
     * screen readers announce the current action.
     */
    public void setButtonPlay(boolean isPlaying) {
        int res;
        String desc;
        if(isPlaying) {
            res = R.drawable.pause_white;
            desc = "Pausa";
        }
        else {
            res = R.drawable.play_button;
            desc = "Play";
        }

        buttonPlay.setContentDescription(desc);
        Glide.with(context).load(res).into(buttonPlay);
    }

    /**
     * true shows the filled icon with a description offering removal; false shows the outline icon
     * offering to add.
     */
    public void setFavoriteButton(boolean isPreferred) {
        int res;
        String desc;
        if(isPreferred) {
            // set favorite button
            res = R.drawable.favorite_fill;
            desc = "Rimuovi dai preferiti";
        }
        else
        {
            // set unfavorite button
            res = R.drawable.favorite;
            desc = "Aggiungi ai preferiti";
        }

        favoriteButton.setContentDescription(desc);
        Glide.with(context).load(res).into(favoriteButton);
    }

    /**
     * Acts on the same two buttons as isPlayableRadio, so whichever method is called last decides
     * their visibility.
     */
    public void disableForSingleRadioButton(boolean isSingle) {
        if(isSingle) {
            buttonPlay.setVisibility(GONE);
            favoriteButton.setVisibility(GONE);
        }
        else {
            buttonPlay.setVisibility(VISIBLE);
            favoriteButton.setVisibility(VISIBLE);
        }
    }
}
