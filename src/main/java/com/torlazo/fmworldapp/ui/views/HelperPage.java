/*
 * Fragment that shows one of six helper layouts, chosen by the index passed to init. onCreateView
 * inflates that layout once and keeps it, so later calls hand back the same view.
 */
package com.torlazo.fmworldapp.ui.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torlazo.fmworldapp.R;

public class HelperPage extends Fragment {

    ViewGroup view;

    int index;

    /**
     * Returns this so a page can be built as new HelperPage().init(3); call it before the view is
     * created, since the index is read only in onCreateView.
     */
    public HelperPage init(int index) {
        this.index = index;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept in a field, so a second onCreateView reuses it and ignores any
        // index change made in between.
        if (view == null) {
            // Indexes 0 to 5 map to page_helper_1, page_helper_2_1, page_helper_2, page_helper_3,
            // page_helper_4 and page_helper_5 in that order; any other index leaves view null, and
            // null is returned.
            switch (index) {
                case 0:
                    view = (ViewGroup) inflater.inflate(R.layout.page_helper_1, container, false);
                    break;
                case 1:
                    view = (ViewGroup) inflater.inflate(R.layout.page_helper_2_1, container, false);
                    break;
                case 2:
                    view = (ViewGroup) inflater.inflate(R.layout.page_helper_2, container, false);
                    break;
                case 3:
                    view = (ViewGroup) inflater.inflate(R.layout.page_helper_3, container, false);
                    break;
                case 4:
                    view = (ViewGroup) inflater.inflate(R.layout.page_helper_4, container, false);
                    break;
                case 5:
                    view = (ViewGroup) inflater.inflate(R.layout.page_helper_5, container, false);
                    break;
            }

            getData();

            super.onCreateView(inflater, view, savedInstanceState);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void getData() {

    }
}
