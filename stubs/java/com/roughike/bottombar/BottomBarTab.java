/*
 * Stand-in for com.roughike:bottom-bar's BottomBarTab (library not served): one tab of a BottomBar, wrapping the
 * bar's child view; its badge count is shown as a small number on the tab.
 */
package com.roughike.bottombar;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BottomBarTab {

    private final View mView;
    private TextView mBadge;

    BottomBarTab(View view) {
        mView = view;
    }

    public void setBadgeCount(int count) {
        if (count <= 0) {
            removeBadge();
            return;
        }
        if (mBadge == null && mView instanceof ViewGroup) {
            mBadge = new TextView(mView.getContext());
            mBadge.setTextColor(Color.WHITE);
            mBadge.setBackgroundColor(Color.RED);
            mBadge.setTextSize(10);
            ((ViewGroup) mView).addView(mBadge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        if (mBadge != null) {
            mBadge.setText(String.valueOf(count));
            mBadge.setVisibility(View.VISIBLE);
        }
    }

    public void removeBadge() {
        if (mBadge != null)
            mBadge.setVisibility(View.GONE);
    }
}
