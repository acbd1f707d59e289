/*
 * Custom header view that inflates a layout with an image, a text, a spacer view and a SearchView,
 * and fills the first three from XML attributes. Each constructor inflates the children before
 * reading the attributes, so the setters below can be used right after construction.
 */
package com.torlazo.fmworldapp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.bumptech.glide.Glide;
import com.torlazo.fmworldapp.R;

public class SearchViewCustom extends LinearLayout {
    private static final String TAG = SearchViewCustom.class.getSimpleName();
    private Context context;
    
    private View padder;
    private ImageView image;
    private SearchView search;
    private TextView text;
    
    public SearchViewCustom(Context context) {
        super(context);
        this.context = context;
        init();
        initViews(null, 0);
    }
    
    public SearchViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
        initViews(attrs, 0);
    }
    
    public SearchViewCustom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
        initViews(attrs, defStyleAttr);
    }
    
    private void init() {
        inflate(context, R.layout.object_banner_item, this);
        image = findViewById(R.id.image);
        text = findViewById(R.id.text);
        padder = findViewById(R.id.padder);
        search = findViewById(R.id.search);
    }
    
    /**
     * Reads the SearchViewCustom styleable by index: 0 for the image resource, 2 for the text, 1
     * for the spacer height in pixels, each falling back to 0 or null when absent. A thrown
     * exception is printed, and the TypedArray is recycled in finally on both paths.
     */
    private void initViews(AttributeSet attrs, int defStyleAttr) {
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SearchViewCustom, 0, 0);
        try{
            image.setImageResource(array.getResourceId(0, 0));
            text.setText(array.getString(2));
    
            /* User defined padding */
            setPaddingTop(array.getDimensionPixelSize(1, 0));
        }
        catch (Exception e){
            e.printStackTrace();
        }finally {
            array.recycle();
        }
    }
    
    /**
     * Sets the height of the spacer view, not this view's padding: a value of 24 gives a 24 px gap
     * above the content. The cast requires the spacer's parent in the layout to be a LinearLayout.
     */
    public void setPaddingTop(int value){
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) padder.getLayoutParams();
        
        params.height = value;
        padder.setLayoutParams(params);
    }
    
    /**
     * Setting the text also makes the text view visible.
     */
    public void setText(String text){
        this.text.setText(text);
        this.text.setVisibility(View.VISIBLE);
    }
    /**
     * Glide loads the url asynchronously while the image view is shown at once, before the picture
     * arrives.
     */
    public void setImage(String url){
        Glide.with(context)
                .load(url)
                .into(image);
        image.setVisibility(View.VISIBLE);
    }
    
    public void setImage(int res){
        image.setImageResource(res);
        image.setVisibility(View.VISIBLE);
    }
}
