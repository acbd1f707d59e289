/*
 * Connects NewsActivity's fields to the views in its layout and sends clicks on the close and
 * share buttons to closeNews and share. The one-argument constructor binds against the window's
 * decor view; the two-argument one looks up each required view, failing with a message that names
 * the field when a view is missing or of the wrong type. The two clickable views are kept so
 * unbind can detach their listeners. unbind clears every field and listener and throws if the
 * bindings were already cleared.
 */
package com.torlazo.fmworldapp.ui;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.torlazo.fmworldapp.R;

public class NewsActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a second unbind call is detected.
   */
  private NewsActivity target;

  /**
   * Kept only so unbind can remove the listener from the close button.
   */
  private View view2131296420;

  private View view2131296818;

  public NewsActivity_ViewBinding(NewsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public NewsActivity_ViewBinding(final NewsActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.close_button, "field 'mClose' and method 'closeNews'");
    target.mClose = Utils.castView(view, R.id.close_button, "field 'mClose'", ImageView.class);
    view2131296420 = view;
    // The listener's doClick forwards to the activity's package-private closeNews.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.closeNews();
      }
    });
    target.container = Utils.findRequiredViewAsType(source, R.id.parent, "field 'container'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.share_button, "field 'shareButton' and method 'share'");
    target.shareButton = Utils.castView(view, R.id.share_button, "field 'shareButton'", ImageView.class);
    view2131296818 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.share();
      }
    });
    target.webViewNews = Utils.findRequiredViewAsType(source, R.id.news_detail_web, "field 'webViewNews'", WebView.class);
    target.topBarMenu = Utils.findRequiredViewAsType(source, R.id.top_bar_menu, "field 'topBarMenu'", LinearLayout.class);
    target.titleNews = Utils.findRequiredViewAsType(source, R.id.title_news, "field 'titleNews'", TextView.class);
  }

  @Override
  public void unbind() {
    NewsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mClose = null;
    target.container = null;
    target.shareButton = null;
    target.webViewNews = null;
    target.topBarMenu = null;
    target.titleNews = null;

    // Listeners are removed so the views no longer hold a reference to the activity.
    view2131296420.setOnClickListener(null);
    view2131296420 = null;
    view2131296818.setOnClickListener(null);
    view2131296818 = null;
  }
}
