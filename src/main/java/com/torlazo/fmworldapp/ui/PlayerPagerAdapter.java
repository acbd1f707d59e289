/*
 * Shows one ImageView page per radio in a ViewPager, loading each radio's image with Glide.
 * instantiateItem inflates the page, tags it with its position, adds it to the container and also
 * stores it by position. destroyItem only removes it from the container. removePosition changes
 * the list it was given and refreshes the pager.
 */
package com.torlazo.fmworldapp.ui;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.objects.api.Radio;

import java.util.ArrayList;
import java.util.List;

public class PlayerPagerAdapter extends PagerAdapter {
    private List<Radio> radios = new ArrayList<>();
    Context mContext;
    /**
     * Pages stored by position when they are created; destroyItem does not remove them from here.
     */
    private SparseArray<ImageView> mImageViews = new SparseArray<>();
    private LayoutInflater inflater;

    public PlayerPagerAdapter(Context mContext, List<Radio> radios) {
        // Keeps the caller's list, not a copy, so removePosition changes the caller's list as
        // well.
        this.radios = radios;
        this.mContext = mContext;
        this.inflater = LayoutInflater.from(mContext);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView mImageView=(ImageView) inflater.inflate(R.layout.fragment_player_pager, container, false);
        Radio radio = radios.get(position);
        Glide.with(mContext).load(radio.getImageUrl()).into(mImageView);
        // The tag joins a fixed prefix and the position, for example
        // "ENCHANTED_VIEWPAGER_POSITION2" for page 2.
        mImageView.setTag("ENCHANTED_VIEWPAGER_POSITION" + position);
        container.addView(mImageView);
        mImageViews.put(position, mImageView);
        return mImageView;
    }

    @Override
    public int getCount() {
        return radios.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void removePosition(int pos){
        // remove(Object) takes out the first element equal to the radio at pos. When the same
        // radio appears more than once, that can be an earlier entry.
        radios.remove(radios.get(pos));
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild all pages after notifyDataSetChanged, so the pages
        // after a removal shift into place.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object returned by instantiateItem is the view itself, so a comparison by
        // identity is enough.
        return view == object;
    }


}
