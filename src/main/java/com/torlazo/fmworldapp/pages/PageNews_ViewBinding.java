/*
 * Connects PageNews fields to the views in a given root by id, and clears them again. The
 * constructor runs once per bind. unbind may be called only once, after which the binding holds no
 * target.
 */
package com.torlazo.fmworldapp.pages;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;
import com.torlazo.fmworldapp.R;

public class PageNews_ViewBinding implements Unbinder {
    private PageNews target;

    @UiThread
    public PageNews_ViewBinding(PageNews target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing from the layout or the view is not of the
        // requested class, so a layout change fails here at bind time.
        target.pager = Utils.findRequiredViewAsType(source, R.id.news_pager, "field 'pager'", ViewPager.class);
        target.list = Utils.findRequiredViewAsType(source, R.id.news_list, "field 'list'", RecyclerView.class);
        target.page_title = Utils.findRequiredViewAsType(source, R.id.news_page_title, "field 'page_title'", TextView.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.news_toolbar, "field 'toolbar'", Toolbar.class);
        target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.news_appbar_layout, "field 'appBarLayout'", AppBarLayout.class);
        target.appBarFrame = Utils.findRequiredViewAsType(source, R.id.news_appbar_frame, "field 'appBarFrame'", FrameLayout.class);
        // fade_view is declared as a plain View, so no type check is needed.
        target.fade_view = Utils.findRequiredView(source, R.id.news_fade_view, "field 'fade_view'");
    }

    @Override
    public void unbind() {
        PageNews target = this.target;
        // A second unbind throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.pager = null;
        target.list = null;
        target.page_title = null;
        target.toolbar = null;
        target.appBarLayout = null;
        target.appBarFrame = null;
        target.fade_view = null;
    }
}
