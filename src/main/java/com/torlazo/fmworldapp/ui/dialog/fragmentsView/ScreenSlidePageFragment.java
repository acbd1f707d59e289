/*
 * One page of the alert slider, showing a single image chosen by its type and page position. The
 * factories store both values in the arguments, and onCreate reads them back. onCreateView
 * inflates one shared layout and keeps its image view. onActivityCreated, which runs after the
 * view exists, loads the drawable with Glide. Types 1 and 2 each have two pictures: one for
 * position 0 and one for any other position.
 */
package com.torlazo.fmworldapp.ui.dialog.fragmentsView;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.torlazo.fmworldapp.R;

public class ScreenSlidePageFragment extends Fragment {
    /**
     * Argument keys; WrongWayDriverAlert also stores its own type under typeTAG.
     */
    public static final String positionTAG = "position";
    View rootView;
    public static final String typeTAG = "type";
    ImageView image;
    int position;
    int type;

    /**
     * Both factories build identical arguments, so the pictures depend only on the role value
     * passed, not on which factory is called.
     */
    public static ScreenSlidePageFragment newInstanceRole1(int position, int role) {
        Log.d("TESTSLIDER", "newInstance " + position);
        ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt(positionTAG, position);
        args.putInt(typeTAG, role);
        fragment.setArguments(args);
        return fragment;
    }
    public static ScreenSlidePageFragment newInstanceRole2(int position, int role) {
        Log.d("TESTSLIDER", "newInstance " + position);
        ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt(positionTAG, position);
        args.putInt(typeTAG, role);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("TESTSLIDER", "onCreate");
        // -1 marks a missing value and is only logged; a type of -1 later matches no case, so no
        // image is loaded.
        position = getArguments().getInt(positionTAG, -1);
        type = getArguments().getInt(typeTAG, -1);
        if (position == -1 || type == -1)
            Log.d("TESTSLIDER", "onCreate -1");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base call's return value is discarded; rootView and image are kept in fields for
        // onActivityCreated.
        super.onCreateView(inflater, container, savedInstanceState);
        Log.d("TESTSLIDER", "onCreateView");
        rootView = inflater.inflate(
                R.layout.wwd_alertscreen1, container, false);
        image = rootView.findViewById(R.id.imageView3);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses rootView and image saved by onCreateView; a type other than 1 or 2 leaves the image
        // view empty.
        switch (type) {
            case 1:
                onCreateViewRole1(rootView, image);
                break;
            case 2:
                onCreateViewRole2(rootView, image);
                break;
        }
    }

    private void onCreateViewRole1(View view, ImageView image){
        // Position 0 shows the first screen; every other position, including page 1, shows the
        // second.
        if (position == 0) {
            // The drawable is taken from resources first, then handed to Glide, which loads it
            // into the image view using the view's context.
            Glide.with(view.getContext())
                    .asDrawable()
                    .load(getResources().getDrawable(R.drawable.ic_wdw_sdk_iamwwd_screen01))
                    .into(image);
        } else {
            Glide.with(view.getContext())
                    .asDrawable()
                    .load(getResources().getDrawable(R.drawable.ic_wdw_sdk_iamwwd_screen02))
                    .into(image);
        }
    }

    /**
     * Same position split as role 1, but using the in-front pictures.
     */
    private void onCreateViewRole2(View view, ImageView image){
        if (position == 0) {
            Glide.with(view.getContext())
                    .asDrawable()
                    .load(getResources().getDrawable(R.drawable.ic_wdw_sdk_wwdinfront_screen01))
                    .into(image);
        } else {
            Glide.with(view.getContext())
                    .asDrawable()
                    .load(getResources().getDrawable(R.drawable.ic_wdw_sdk_wwdinfront_screen02))
                    .into(image);
        }
    }
}
