/*
 * Backs a pager with one page per news item, each page a NewsPagerFragment initialised with that
 * item, and uses the item's title as the page title. Being a FragmentStatePagerAdapter, it may
 * destroy pages that move out of range and later call getItem again to rebuild them.
 */
package com.torlazo.fmworldapp.adapters;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.torlazo.fmworldapp.objects.api.News;
import com.torlazo.fmworldapp.ui.fragments.NewsPagerFragment;

import java.util.ArrayList;

public class NewsPagerAdapter extends FragmentStatePagerAdapter  {
    private static final String TAG = NewsPagerAdapter.class.getSimpleName();

    private Context context;

    /**
     * Held by reference; getCount reads its size on every call, so the caller's list decides the
     * page count.
     */
    private final ArrayList<News> news;

    //-------------------------------------------------------------------------
    // CONSTRUCTOR
    //-------------------------------------------------------------------------

    public NewsPagerAdapter(FragmentManager fm, Context ctx, ArrayList<News> news) {
        super(fm);
        this.context = ctx;
        this.news = news;

        Log.v(TAG, String.format("new()"));
    }

    @Override
    public int getCount() {
        return this.news.size();
    }

    //-------------------------------------------------------------------------
    // GETTERS
    //-------------------------------------------------------------------------

    @Override
    public Fragment getItem(int position) {
        // A fresh fragment is built on each call; the adapter itself keeps no fragment instances.
        return (new NewsPagerFragment()).init(this.news.get(position));
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Log.v(TAG, String.format("getPageTitle: position=%d", position));
        return this.news.get(position).getTitle();
    }
}
