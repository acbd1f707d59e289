/*
 * Binds MainActivity's small player view and its click handler, and releases both in unbind.
 */
package com.torlazo.fmworldapp.ui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.views.SmallPlayerItem;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View splayerView;

  /**
   * Uses the window's decor view as the root for the lookup.
   */
  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when R.id.splayer is missing from the layout, and castView throws
    // when that view is not a SmallPlayerItem.
    view = Utils.findRequiredView(source, R.id.splayer, "field 'splayer' and method 'onSmallPlayerClick'");
    target.splayer = Utils.castView(view, R.id.splayer, "field 'splayer'", SmallPlayerItem.class);
    splayerView = view;
    // A debounced listener, so a burst of taps is not delivered as several calls to
    // onSmallPlayerClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSmallPlayerClick();
      }
    });
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.splayer = null;

    splayerView.setOnClickListener(null);
    splayerView = null;
  }
}
