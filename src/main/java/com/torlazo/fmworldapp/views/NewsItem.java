/*
 * Compound view for a news entry, with a top image, a title, a date, a like button and a share
 * button inflated from a layout. The like button toggles a local favorite flag and swaps its icon
 * and tint on each tap. Callers set the title, date and image. setShareUrl stores a URL and
 * reveals the share button, whose click handling the caller supplies through
 * setShareOnClickListener.
 */
package com.torlazo.fmworldapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torlazo.fmworldapp.R;

public class NewsItem extends LinearLayout {
    private final static String TAG = NewsItem.class.getSimpleName();

    private Context context;
    private ImageView image;
    private TextView title;
    private TextView date;
    private ImageView likeButton;
    private ImageView shareButton;

    private String shareUrl;

    /**
     * Holds the like state only inside this view; it starts false and is flipped by the like
     * button.
     */
    boolean favorite =false;

    public NewsItem(Context context) {
        super(context);
        this.context = context;
        init();
        initViews(null, 0);
    }

    public NewsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
        initViews(attrs, 0);
    }

    public NewsItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
        initViews(attrs, defStyleAttr);
    }

    private void init() {
        inflate(context, R.layout.news_detail2, this);
        image = (ImageView) findViewById(R.id.image_top);
        title = (TextView) findViewById(R.id.title_label);
        date = (TextView) findViewById(R.id.data_label);

        likeButton = (ImageView) findViewById(R.id.like_button);
        shareButton = (ImageView) findViewById(R.id.share_button);

        likeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips the state. From not liked it loads the filled icon with the
                // favourite tint; from liked it loads the outline icon with the inverse text tint.
                if (favorite){
                    Glide.with(context).load(R.drawable.favorite).into(likeButton);
                    likeButton.setColorFilter(getContext().getResources().getColor(R.color.colorTextPrimaryInverse));
                    favorite  =false;
                }else {
                    Glide.with(context).load(R.drawable.favorite_fill).into(likeButton);
                    likeButton.setColorFilter(getContext().getResources().getColor(R.color.radio_favorite_state));
                    favorite  =true;
                }
            }
        });

    }

    private void initViews(AttributeSet attrs, int defStyleAttr) {
        if (attrs != null) {
            context.getTheme().obtainStyledAttributes(attrs, R.styleable.MeteoItem, 0, 0).recycle();
        } else {
            // Without XML attributes the image and both texts are cleared.
            image.setImageDrawable(null);
            title.setText(null);
            date.setText(null);
        }

    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public String getTitle() {
        // Reads back the text on screen, so it reflects the last setTitle or the layout's text; a
        // null title reads back as an empty string.
        return this.title.getText().toString();
    }

    public void setLayoutPadding(int l, int t, int r, int b) {
        setPadding(l, t, r, b);
    }


    public void setDate(String date) {
        this.date.setText(date);
    }


    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
        shareButton.setVisibility(VISIBLE);
    }

    public void setShareOnClickListener(OnClickListener listener) {
        shareButton.setOnClickListener(listener);
    }


    /**
     * The scale type is set before loading so the picture is fitted as asked: CENTER_CROP fills
     * the view and cuts the edges, while FIT_CENTER shows the whole picture.
     */
    public void setImageUrl(String src, int placeholder, boolean centerCrop) {
        if (centerCrop) {
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        Glide.with(context).load(src).into(image);
    }

    public void setImageUrl(String src, boolean centerCrop) {
        if (centerCrop) {
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        Glide.with(context).load(src).into(image);
    }
}
