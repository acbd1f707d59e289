/*
 * Fills SmallPlayerItem's five view fields by looking up their ids under a source view and clears
 * them on unbind. The one-argument constructor uses the item itself as source, which is what
 * ButterKnife.bind(this) calls.
 */
package com.torlazo.fmworldapp.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.torlazo.fmworldapp.R;

public class SmallPlayerItem_ViewBinding implements Unbinder {
  private SmallPlayerItem target;

  public SmallPlayerItem_ViewBinding(SmallPlayerItem target) {
    this(target, target);
  }

  public SmallPlayerItem_ViewBinding(SmallPlayerItem target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another type, naming the quoted
    // field in the message.
    target.play = Utils.findRequiredViewAsType(source, R.id.splayer_play, "field 'play'", ImageView.class);
    target.background = Utils.findRequiredViewAsType(source, R.id.splayer_bg, "field 'background'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.splayer_title, "field 'title'", TextView.class);
    target.subtitle = Utils.findRequiredViewAsType(source, R.id.splayer_subtitle, "field 'subtitle'", TextView.class);
    target.logoRadio = Utils.findRequiredViewAsType(source, R.id.logo_radio, "field 'logoRadio'", CircularImageView.class);
  }

  @Override
  public void unbind() {
    SmallPlayerItem target = this.target;
    // The target is nulled before the fields, so a second unbind fails at once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this any SmallPlayerItem method that touches these views would throw a
    // NullPointerException.
    target.play = null;
    target.background = null;
    target.title = null;
    target.subtitle = null;
    target.logoRadio = null;
  }
}
