/*
 * Links the views of PlayerActivity's layout to that activity's fields and connects each clickable
 * view to its handler method. The second constructor does every lookup and attaches the listeners.
 * It keeps the clickable views in its own fields so that unbind can detach them later. unbind
 * clears the activity's fields and listeners, and it can be called only once.
 */
package com.torlazo.fmworldapp.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.torlazo.fmworldapp.R;
import com.liuguangqiang.swipeback.SwipeBackLayout;
import com.tiagosantos.enchantedviewpager.EnchantedViewPager;

public class PlayerActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind; this is how a second unbind is detected.
   */
  private PlayerActivity target;

  /**
   * Kept only so unbind can remove this view's click listener; the same applies to each of the
   * other ViewRef fields.
   */
  private View closeViewRef;
  private View leftButtonViewRef;
  private View rightButtonViewRef;
  private View leftButtonUpViewRef;
  private View rightButtonUpViewRef;
  private View previousViewRef;
  private View nextViewRef;
  private View playViewRef;
  private View goliveViewRef;

  /**
   * Searches the activity's whole window, starting from its decor view.
   */
  public PlayerActivity_ViewBinding(PlayerActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public PlayerActivity_ViewBinding(final PlayerActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is missing from source. The text is the description used
    // in that error, naming the field and method that need the view.
    view = Utils.findRequiredView(source, R.id.player_close, "field 'close' and method 'closePlayer'");
    // close is typed as a plain View, so unlike the other buttons it needs no castView.
    target.close = view;
    closeViewRef = view;
    // The debouncing listener drops repeated clicks that arrive before the first one is handled,
    // so one quick double tap calls closePlayer only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closePlayer();
      }
    });
    // findRequiredViewAsType looks the view up and checks its class in one step, and throws if
    // either part fails.
    target.image = Utils.findRequiredViewAsType(source, R.id.player_image, "field 'image'", ImageView.class);
    target.bg_image = Utils.findRequiredViewAsType(source, R.id.background_player_image, "field 'bg_image'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.player_title, "field 'title'", TextView.class);
    target.subtitle = Utils.findRequiredViewAsType(source, R.id.player_subtitle, "field 'subtitle'", TextView.class);
    target.subsubtitle = Utils.findRequiredViewAsType(source, R.id.player_subsubtitle, "field 'subsubtitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.player_left_button, "field 'left_button' and method 'leftButtonClick'");
    // castView checks that the view already found is an ImageView before it is stored; the same
    // lookup, cast and listener pattern repeats for every button below.
    target.left_button = Utils.castView(view, R.id.player_left_button, "field 'left_button'", ImageView.class);
    leftButtonViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.leftButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.player_right_button, "field 'right_button' and method 'rightButtonClick'");
    target.right_button = Utils.castView(view, R.id.player_right_button, "field 'right_button'", ImageView.class);
    rightButtonViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.rightButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.player_left_button_up, "field 'left_button_up' and method 'leftButtonUpClick'");
    target.left_button_up = Utils.castView(view, R.id.player_left_button_up, "field 'left_button_up'", ImageView.class);
    leftButtonUpViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.leftButtonUpClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.player_right_button_up, "field 'right_button_up' and method 'rightButtonUpClick'");
    target.right_button_up = Utils.castView(view, R.id.player_right_button_up, "field 'right_button_up'", ImageView.class);
    rightButtonUpViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.rightButtonUpClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.player_previous, "field 'previous' and method 'previousClick'");
    target.previous = Utils.castView(view, R.id.player_previous, "field 'previous'", ImageView.class);
    previousViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.previousClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.player_next, "field 'next' and method 'nextClick'");
    target.next = Utils.castView(view, R.id.player_next, "field 'next'", ImageView.class);
    nextViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.nextClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.player_play, "field 'play_button' and method 'playClick'");
    target.play_button = Utils.castView(view, R.id.player_play, "field 'play_button'", ImageView.class);
    playViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.playClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.player_golive, "field 'golive' and method 'goliveClick'");
    // golive is a TextView, so its cast checks that type instead of ImageView.
    target.golive = Utils.castView(view, R.id.player_golive, "field 'golive'", TextView.class);
    goliveViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goliveClick();
      }
    });
    // The last three views take no clicks, so no reference to them is kept for unbind.
    target.swipeBackLayout = Utils.findRequiredViewAsType(source, R.id.swipeBackLayout, "field 'swipeBackLayout'", SwipeBackLayout.class);
    target.mRadioPager = Utils.findRequiredViewAsType(source, R.id.playerPager, "field 'mRadioPager'", EnchantedViewPager.class);
    target.player_image_radio = Utils.findRequiredViewAsType(source, R.id.player_image_radio, "field 'player_image_radio'", CircularImageView.class);
  }

  @Override
  public void unbind() {
    PlayerActivity target = this.target;
    // A second call fails here, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields are reset, so the binding no longer points to the
    // activity.
    this.target = null;

    target.close = null;
    target.image = null;
    target.bg_image = null;
    target.title = null;
    target.subtitle = null;
    target.subsubtitle = null;
    target.left_button = null;
    target.right_button = null;
    target.left_button_up = null;
    target.right_button_up = null;
    target.previous = null;
    target.next = null;
    target.play_button = null;
    target.golive = null;
    target.swipeBackLayout = null;
    target.mRadioPager = null;
    target.player_image_radio = null;

    // Removes each listener before dropping its reference, so the views stop calling back into the
    // activity.
    closeViewRef.setOnClickListener(null);
    closeViewRef = null;
    leftButtonViewRef.setOnClickListener(null);
    leftButtonViewRef = null;
    rightButtonViewRef.setOnClickListener(null);
    rightButtonViewRef = null;
    leftButtonUpViewRef.setOnClickListener(null);
    leftButtonUpViewRef = null;
    rightButtonUpViewRef.setOnClickListener(null);
    rightButtonUpViewRef = null;
    previousViewRef.setOnClickListener(null);
    previousViewRef = null;
    nextViewRef.setOnClickListener(null);
    nextViewRef = null;
    playViewRef.setOnClickListener(null);
    playViewRef = null;
    goliveViewRef.setOnClickListener(null);
    goliveViewRef = null;
  }
}
