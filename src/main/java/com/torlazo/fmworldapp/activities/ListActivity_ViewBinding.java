/*
 * Fills ListActivity's @BindView fields by looking up each view id in a root view, and clears them
 * again on unbind. It throws if a required view is missing or has the wrong type, so a layout
 * without one of these ids fails at bind time.
 */
package com.torlazo.fmworldapp.activities;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.views.HeaderItem;

public class ListActivity_ViewBinding implements Unbinder {
    private ListActivity target;

    @UiThread
    public ListActivity_ViewBinding(ListActivity target) {
        // Uses the window's decor view as the root, so every id in the content layout can be
        // found.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public ListActivity_ViewBinding(ListActivity target, View source) {
        this.target = target;

        target.header = Utils.findRequiredViewAsType(source, R.id.listpage_header, "field 'header'", HeaderItem.class);
        target.list = Utils.findRequiredViewAsType(source, R.id.listpage_list, "field 'list'", RecyclerView.class);
        target.search = Utils.findRequiredViewAsType(source, R.id.listpage_search, "field 'search'", SearchView.class);
        // subHeader is typed as a plain View, so no type check is needed for it.
        target.subHeader = Utils.findRequiredView(source, R.id.listpage_subheader, "field 'subHeader'");
    }

    @Override
    public void unbind() {
        ListActivity target = this.target;
        // A second unbind() throws instead of clearing the fields silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.header = null;
        target.list = null;
        target.search = null;
        target.subHeader = null;
    }
}
