/*
 * Stand-in for com.roughike:bottom-bar (not served by the registry): a horizontal bar whose child views are its
 * tabs (a child's id is the tab id). Tapping a tab selects it and calls the select listener, tapping the
 * selected tab again calls the reselect listener; setting a select listener reports the selected (default) tab,
 * as the library does.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BottomBar extends LinearLayout {

    private OnTabSelectListener mSelectListener;
    private OnTabReselectListener mReselectListener;
    private int mSelectedTabId = View.NO_ID;

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setClickable(true);
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTabWithId(v.getId());
            }
        });
    }

    public void setDefaultTab(int tabId) {
        if (mSelectedTabId == View.NO_ID)
            selectTabWithId(tabId);
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        mSelectListener = listener;
        if (listener != null && mSelectedTabId != View.NO_ID)
            listener.onTabSelected(mSelectedTabId);
    }

    public void setOnTabReselectListener(OnTabReselectListener listener) {
        mReselectListener = listener;
    }

    public void removeOnTabSelectListener() {
        mSelectListener = null;
    }

    public BottomBarTab getTabWithId(int tabId) {
        View child = findViewById(tabId);
        return child == null ? null : new BottomBarTab(child);
    }

    public void selectTabWithId(int tabId) {
        if (findViewById(tabId) == null)
            return;
        if (tabId == mSelectedTabId) {
            if (mReselectListener != null)
                mReselectListener.onTabReSelected(tabId);
            return;
        }
        mSelectedTabId = tabId;
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setSelected(getChildAt(i).getId() == tabId);
        if (mSelectListener != null)
            mSelectListener.onTabSelected(tabId);
    }
}
