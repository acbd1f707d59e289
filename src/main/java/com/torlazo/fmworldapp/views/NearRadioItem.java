/*
 * Compound row view for a radio in a list, with a radio cell image, a frequency label, a title,
 * and play and favourite buttons inflated from a layout. The owner fills it through setters and
 * wires click listeners for the two buttons. It swaps their icons and accessibility texts with
 * setButtonPlay and setFavoriteButton. isPlayableRadio checks the radio's first stream and shows
 * or hides both buttons together.
 */
package com.torlazo.fmworldapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.interfaces.RadioAdapterListener;
import com.torlazo.fmworldapp.objects.api.Radio;

public class NearRadioItem extends ConstraintLayout {
    private final static String TAG = NearRadioItem.class.getSimpleName();

    private Context context;
    private RadioCellItemSpecial imageRadio;
    private TextView frequency;
    private TextView text;
    private ImageView buttonPlay;
    private ImageView favoriteButton;
    private RadioAdapterListener callback;


    public NearRadioItem(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public NearRadioItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public NearRadioItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    /**
     * Looks up the child views that every setter writes to; the constructors call nothing else, so
     * texts start as the layout defines them.
     */
    private void init() {
        inflate(context, R.layout.cell_list_normal_radio, this);
        imageRadio = (RadioCellItemSpecial) findViewById(R.id.radio_cell);
        frequency = (TextView) findViewById(R.id.freq_item_frequency);
        text = (TextView) findViewById(R.id.title);
        buttonPlay = (ImageView) findViewById(R.id.play_button);
        favoriteButton = (ImageView) findViewById(R.id.favorite_button);

    }

    private void initViews(AttributeSet attrs, int defStyleAttr) {

        if (attrs != null) {
            context.getTheme().obtainStyledAttributes(attrs, R.styleable.FrequencyItem, 0, 0).recycle();
        } else {
            text.setText(null);
            frequency.setText(null);
        }

    }

    public void setPlayButtonListener(OnClickListener listener) {
        buttonPlay.setOnClickListener(listener);
    }

    public void setFavoriteButtonListener(OnClickListener listener) {
        favoriteButton.setOnClickListener(listener);
    }

    public void setImageRadio(Radio radio) {
        imageRadio.setRadioObject(radio);
    }

    public void setText(String text) {
        this.text.setText(text);
    }

    public void setLayoutPadding(int l, int t, int r, int b) {
        setPadding(l, t, r, b);

    }


    /**
     * A null frequency hides the label with GONE, so the row closes up the space it took. Any
     * other value, including an empty string, shows it.
     */
    public void setFrequency(String frequency) {
        if (frequency != null) {
            this.frequency.setVisibility(VISIBLE);
            this.frequency.setText(frequency);
        } else {
            this.frequency.setVisibility(GONE);
        }
    }

    /**
     * Replaces the play button's icon and listener in one call, and makes the button visible even
     * after isPlayableRadio hid it.
     */
    public void setButton(int res, OnClickListener onClickListener) {
        buttonPlay.setImageResource(res);
        buttonPlay.setOnClickListener(onClickListener);
        buttonPlay.setVisibility(VISIBLE);
    }

    /**
     * A radio counts as playable only when its first stream exists and has a URL. No streams, a
     * null first entry or a null URL each hide the buttons, and later streams are not looked at.
     */
    public void isPlayableRadio(Radio radio) {
        if (radio.getStreams().isEmpty() || radio.getStreams().get(0) == null) {
            isPlayable(false);
        } else if (radio.getStreams().get(0).getUrl() == null) {
            isPlayable(false);
        } else {
            isPlayable(true);
        }
    }

    private void isPlayable(boolean isPlayable) {
        if (isPlayable) {
            buttonPlay.setVisibility(View.VISIBLE);
            favoriteButton.setVisibility(View.VISIBLE);
        } else {

            // INVISIBLE rather than GONE keeps the buttons' space, so the row's layout does not
            // shift between playable and unplayable radios.
            buttonPlay.setVisibility(View.INVISIBLE);
            favoriteButton.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * The icon is loaded through Glide and the content description is set to match, so screen
     * readers announce the action the button shows.
     */
    public void setButtonPlay(boolean playing) {
        int res;
        String description;
        if (playing) {
            res = R.drawable.pause_white;
            description = "Pausa";
        } else {
            res = R.drawable.play_button;
            description = "Play";
        }
        buttonPlay.setContentDescription(description);
        Glide.with(context).load(res).into(buttonPlay);
    }

    /**
     * The filled icon marks a favourite, and the description names what a tap would do, removing
     * or adding.
     */
    public void setFavoriteButton(boolean isFavorite) {
        int res;
        String description;
        if (isFavorite) {
            res = R.drawable.favorite_fill;
            description = "rimuovi dai preferiti";
        } else {
            res = R.drawable.favorite;
            description = "aggiungi ai preferiti";
        }
        favoriteButton.setContentDescription(description);
        Glide.with(context).load(res).into(favoriteButton);
    }




}
