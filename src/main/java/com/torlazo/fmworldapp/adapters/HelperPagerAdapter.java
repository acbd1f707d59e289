/*
 * Supplies a fixed list of HelperPage fragments to a pager: the page count is the list size, and
 * each position returns the page at that index.
 */
package com.torlazo.fmworldapp.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.torlazo.fmworldapp.ui.views.HelperPage;

import java.util.ArrayList;

/** Pages of the onboarding helper, one HelperPage each. */
public class HelperPagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<HelperPage> pages;

    public HelperPagerAdapter(FragmentManager fm, ArrayList<HelperPage> pages) {
        // With this behavior only the visible page is resumed and the others stay started, so
        // onResume runs only for the shown page.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.pages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
