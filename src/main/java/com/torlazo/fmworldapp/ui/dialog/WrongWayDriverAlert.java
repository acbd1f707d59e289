/*
 * A dialog fragment pinned to the top of the screen at full width and not cancelable, showing a
 * two-page ViewPager of slides. The factory methods store a type, 1 or 2, in the arguments.
 * onCreateView reads that type and picks the matching layout. The inner adapter then passes the
 * type and each page position to ScreenSlidePageFragment, which chooses the picture. Only the
 * close icon dismisses the dialog.
 */
package com.torlazo.fmworldapp.ui.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.ui.dialog.fragmentsView.ScreenSlidePageFragment;

public class WrongWayDriverAlert extends DialogFragment {
    /**
     * Returned by getCount, so the pager has positions 0 and 1.
     */
    private static final int NUM_PAGES = 2;
    /**
     * Set in onCreateView and read by the adapter's getItem, so it must be assigned before any
     * page is created.
     */
    private int type;

    public static WrongWayDriverAlert newInstanceRole1(){
        WrongWayDriverAlert alert = new WrongWayDriverAlert();
        Bundle args = new Bundle();
        args.putInt(ScreenSlidePageFragment.typeTAG, 1);
        alert.setArguments(args);
        return alert;
    }

    public static WrongWayDriverAlert newInstanceRole2(){
        WrongWayDriverAlert alert = new WrongWayDriverAlert();
        Bundle args = new Bundle();
        args.putInt(ScreenSlidePageFragment.typeTAG, 2);
        alert.setArguments(args);
        return alert;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments come from one of the factories; getInt gives 0 if the key is absent.
        type = getArguments().getInt(ScreenSlidePageFragment.typeTAG);
        // Back presses and touches outside the dialog do not close it.
        setCancelable(false);
        getDialog().getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // The window attributes are read, their width is changed to MATCH_PARENT, and they are
        // written back so the dialog spans the screen width.
        final WindowManager.LayoutParams wmlp = getDialog().getWindow().getAttributes();
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(wmlp);

        View root = null;
        ScreenSlidePagerAdapter adapter = null;

        switch (type){
            case 1:
                root = inflater.inflate(R.layout.wwd_alert1, container, false);
                // Both cases build the same adapter; only the layout differs, and the type field
                // decides which slides appear.
                adapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
                break;
            case 2:
                root = inflater.inflate(R.layout.wwd_alert2, container, false);
                adapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
                break;
        }

        // Both layouts must provide viewpager_alert and close_button.
        ViewPager viewPager = root.findViewById(R.id.viewpager_alert);
        viewPager.setAdapter(adapter);

        ImageView imageView = root.findViewById(R.id.close_button);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        return root;
    }

    /**
     * Built on the child fragment manager, so the pages belong to this dialog; a page fragment is
     * created through getItem whenever the pager needs a position.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment item = null;
            switch (type){
                case 1:
                    // Type 1 goes to the role-1 factory, type 2 to the role-2 factory, and any
                    // other value falls back to role 1; in every case the type itself is passed
                    // along.
                    item = ScreenSlidePageFragment.newInstanceRole1(position, type);
                    break;
                case 2:
                    item = ScreenSlidePageFragment.newInstanceRole2(position, type);
                    break;
                default:
                    item = ScreenSlidePageFragment.newInstanceRole1(position, type);
                    break;

            }
            return item;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
