/*
 * Serves one PlayerObjectFragment per radio to a ViewPager, built from the list and state given at
 * construction. Each fragment gets only the radio's id and the state's text form as arguments. The
 * adapter keeps the caller's own list, not a copy, so changes the activity makes to that list
 * change the pages.
 */
package com.torlazo.fmworldapp.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.player_core.utils.RadioInAppState;
import com.torlazo.fmworldapp.ui.fragments.PlayerObjectFragment;

import java.util.ArrayList;

/**
 * A pager adapter to present a collection of radios, one player fragment per page.
 */
public class PlayerCollectionPagerAdapter extends FragmentStatePagerAdapter {

    ArrayList<Radio> mRadioList=new ArrayList<>();
    RadioInAppState state;



    public PlayerCollectionPagerAdapter(FragmentManager fm, ArrayList<Radio> radios, RadioInAppState state) {
        super(fm);
        // Keeps the caller's list itself, so later changes to it show up in getCount and getItem.
        this.mRadioList = radios;
        this.state = state;
    }

    @Override
    public Fragment getItem(int position) {
        PlayerObjectFragment fragment = new PlayerObjectFragment();
        Bundle args = new Bundle();
        // The fragment receives the id of the radio to show
        args.putInt("object", mRadioList.get(position).getId());
        // String.valueOf gives the enum's text form, or "null" when state is null.
        args.putString("state", String.valueOf(state));
        fragment.setArguments(args);
        return fragment;
    }



    @Override
    public int getCount() {
        return mRadioList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles count from 1, so position 0 gets "OBJECT 1".
        return "OBJECT " + (position + 1);
    }

    public Radio getItemAtPosition(int position){
        // List.get throws IndexOutOfBoundsException when position is outside the list.
        if(mRadioList.get(position)!=null)return mRadioList.get(position);
        else return null;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged instead of
        // keeping old fragments.
        return POSITION_NONE;
    }
}
