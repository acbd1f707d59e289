/*
 * Shows a translucent, title-less dialog that sees each touch first, hands it to an optional
 * listener, and then forwards it to a window beneath so the app still reacts. The target is found
 * by reading the window manager's global list of root views through TouchesReflectionHelper and
 * walking it from the last entry back. Coordinates are shifted from this dialog's content view to
 * the target by a shared matrix, using a cached screen location that layout changes invalidate.
 * For some dialogs the target's vertical position is estimated from gravity and screen metrics
 * instead of read from the view.
 */
package com.jalvibex.library.events;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.R;
import com.jalvibex.library.util.LogWrapper;

import java.lang.ref.WeakReference;
import java.util.List;

public class ListenTouchesDialog extends Dialog {
    private static final String sLogTag = ListenTouchesDialog.class.getSimpleName();
    private static final int X_LOCATION_INDEX = 0;
    private static final int Y_LOCATION_INDEX = 1;

    private View.OnTouchListener mOnTouchListener;
    private ListenTouchesInfoProvider mInfoProvider;

    private final View mContentView;
    private final int[] mLocationOnScreen = new int[2];
    /**
     * Cleared by the layout listener, so the next getLocationOnScreen call re-reads the position
     * after the content view moves or resizes.
     */
    private boolean mIsLocationInitialized;

    /**
     * Guards against re-entry: if forwarding brings a touch back into this dialog, the nested call
     * returns false instead of dispatching again.
     */
    private boolean mIsDispatchingTouchEvent;
    private final Matrix mMatrix = new Matrix();
    private final int[] mRootViewLocation = new int[2];
    private final Rect mVisibleWindowRect = new Rect();
    /**
     * Maps a pointer id to the window view that received its single-finger down, held weakly so a
     * closed window's view is not kept alive.
     */
    private final SparseArray<WeakReference<View>> mTouchIdToViewMap = new SparseArray<>();
    private View.OnLayoutChangeListener mLayoutChangeListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    mIsLocationInitialized = false;
                }
            };

    public ListenTouchesDialog(Context context, ListenTouchesInfoProvider infoProvider) {
        super(context, android.R.style.Theme_Translucent);
        mInfoProvider = infoProvider;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.listen_touches_dialog);
        mContentView = findViewById(R.id.contentView);
        mContentView.addOnLayoutChangeListener(mLayoutChangeListener);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void setOnTouchListener(View.OnTouchListener listener){
        mOnTouchListener = listener;
    }

    public int[] getLocationOnScreen() {
        if (!mIsLocationInitialized) {
            mContentView.getLocationOnScreen(mLocationOnScreen);
            mIsLocationInitialized = true;
        }

        return mLocationOnScreen;
    }

    /**
     * Dispatch event to listener and to application view below current window.
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        if (mIsDispatchingTouchEvent) {
            return false;
        }

        mIsDispatchingTouchEvent = true;

        if (mOnTouchListener != null) {
            mOnTouchListener.onTouch(mContentView, event);
        }

        notifyTargetView(event);

        mIsDispatchingTouchEvent = false;

        // Reports the touch as handled even when no listener is set or no window took it.
        return true;
    }

    /**
     * Returns true once the first suitable window has received the event, and false if the global
     * list is unavailable, holds fewer than two views, has no suitable view, or an exception
     * occurs.
     */
    private boolean notifyTargetView(MotionEvent originalEvent) {
        WindowManager windowManager = getWindow().getWindowManager();

        try {
            Object windowGlobal = TouchesReflectionHelper.getGlobalField().get(windowManager);

            if (windowGlobal == null) return false;

            List<?> views = TouchesReflectionHelper.getViews(windowGlobal);

            // Two roots are needed at least: this dialog's decor view, which is skipped, and a
            // target.
            if (views == null || views.size() < 2) return false;

            // With more than one pointer the map is neither read nor updated, so such touches are
            // matched by position only.
            boolean hasMultiTouch = originalEvent.getPointerCount() != 1;
            View decorView = getWindow().getDecorView();

            for (int i=views.size() - 1; i>=0; i--) {
                View view = (View) views.get(i);

                if (view != null && view != decorView) {
                    View previousView = hasMultiTouch? null : getViewFromMap(originalEvent.getPointerId(0));

                    // A focused window takes the event without the type, dialog-view or hit checks
                    // below, and its map entry is left alone.
                    if (view.hasWindowFocus()) {
                        getViewLocationOnScreen(view, mRootViewLocation);
                        transformAndDispatch(view, mRootViewLocation, originalEvent);
                    } else {
                        if (!(view.getLayoutParams() instanceof WindowManager.LayoutParams) ||
                                ((WindowManager.LayoutParams)view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                            continue;
                        }

                        // Skips the view the provider reports as the listen-touches dialog of the
                        // view's activity, found through the ContextThemeWrapper's base context.
                        if (view.getContext() instanceof ContextThemeWrapper) {
                            Context context = ((ContextThemeWrapper) view.getContext()).getBaseContext();
                            if (context instanceof Activity) {
                                View listenTouchesDialogView = mInfoProvider.getListenTouchesDialogView((Activity) context);
                                if (view == listenTouchesDialogView) {
                                    continue;
                                }
                            }
                        }

                        getViewLocationOnScreen(view, mRootViewLocation);

                        // A view outside the touch is still chosen if it got this pointer's down,
                        // so a drag that leaves the window keeps going to it.
                        if (previousView != view && !isTouchInsideView(view, mRootViewLocation, originalEvent)) {
                            continue;
                        }

                        int actionMasked = originalEvent.getActionMasked();

                        // A single-pointer down restarts the map with only this pointer; the
                        // matching up removes it, so after it position decides again.
                        if ((actionMasked == MotionEvent.ACTION_DOWN ||
                                actionMasked == MotionEvent.ACTION_POINTER_DOWN) && !hasMultiTouch) {
                            mTouchIdToViewMap.clear();
                            mTouchIdToViewMap.put(originalEvent.getPointerId(0), new WeakReference<>(view));

                        } else if ((actionMasked == MotionEvent.ACTION_UP ||
                                    actionMasked == MotionEvent.ACTION_POINTER_UP) && !hasMultiTouch) {
                            mTouchIdToViewMap.remove(originalEvent.getPointerId(0));
                        }

                        transformAndDispatch(view, mRootViewLocation, originalEvent);
                    }

                    return true;
                }
            }
        }
        catch (Exception e) {
            LogWrapper.logException(sLogTag, "Failed to dispatch touch event", e);
        }

        return false;
    }

    private View getViewFromMap(int pointer) {
        WeakReference<View> viewRef = mTouchIdToViewMap.get(pointer);
        return viewRef == null ? null : viewRef.get();
    }

    /**
     * Event coordinates are relative to this dialog's content view, so its screen offset is added
     * before comparing with the target's screen bounds, edges included. E.g. dialog at (0, 50)
     * turns touch (100, 200) into (100, 250), inside a 300 by 100 view at (0, 200) since 250 is at
     * most 300.
     */
    private boolean isTouchInsideView(View view, int[] location, MotionEvent event) {
        int[] topViewLocation = getLocationOnScreen();
        PointF pointF = new PointF(event.getX() + topViewLocation[X_LOCATION_INDEX], event.getY() + topViewLocation[Y_LOCATION_INDEX]);

        return pointF.x >= location[X_LOCATION_INDEX] && pointF.y >= location[Y_LOCATION_INDEX] &&
               pointF.x <= location[X_LOCATION_INDEX] + view.getWidth() &&
               pointF.y <= location[Y_LOCATION_INDEX] + view.getHeight();
    }

    /**
     * Translates touch coordinates into the target view's window coordinates and dispatches the event.
     */
    private void transformAndDispatch(View view, int[] location, MotionEvent event) {
        final int[] listenTouchesDialogLocation = getLocationOnScreen();

        // The net shift is dialog location minus target location: dialog at (0, 50) and target at
        // (0, 400) move a touch at y 500 to y 150. The event is changed in place and stays in
        // target coordinates.
        mMatrix.postTranslate(listenTouchesDialogLocation[X_LOCATION_INDEX], listenTouchesDialogLocation[Y_LOCATION_INDEX]);
        mMatrix.postTranslate(-location[X_LOCATION_INDEX], -location[Y_LOCATION_INDEX]);
        event.transform(mMatrix);
        // These inverse translations cancel the first two, so the shared matrix adds no shift on
        // the next call.
        mMatrix.postTranslate(-listenTouchesDialogLocation[X_LOCATION_INDEX], -listenTouchesDialogLocation[Y_LOCATION_INDEX]);
        mMatrix.postTranslate(location[X_LOCATION_INDEX], location[Y_LOCATION_INDEX]);

        view.dispatchTouchEvent(event);
    }


    private void getViewLocationOnScreen(View view, int[] outLocation) {
        if (!getViewLocationOnScreenFromViewRootImpl(view, outLocation)) {
            view.getLocationOnScreen(outLocation);
        }
    }

    /**
     * Returns true and fills outLocation only when every check below passes; x always comes from
     * getLocationOnScreen and only y is replaced.
     */
    private boolean getViewLocationOnScreenFromViewRootImpl(View view, int[] outLocation) {
        if (!(view.getLayoutParams() instanceof WindowManager.LayoutParams)) {
            return false;
        }

        WindowManager.LayoutParams viewLayoutParams = (WindowManager.LayoutParams)view.getLayoutParams();

        // Only vertically centered or bottom-aligned application windows are handled here.
        if ((viewLayoutParams.gravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.CENTER_VERTICAL &&
             (viewLayoutParams.gravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.BOTTOM) {
            return false;
        }

        if (viewLayoutParams.type != WindowManager.LayoutParams.TYPE_APPLICATION) return false;

        DisplayMetrics displayMetrics = JalvibexEnvironment.getInstance().getDeviceInfoProvider().getDisplayMetrics(getContext());

        // Only views shorter than the screen, in portrait orientation, are positioned approximately.
        if (view.getHeight() >= displayMetrics.heightPixels || displayMetrics.widthPixels > displayMetrics.heightPixels) {
            return false;
        }

        getWindow().getDecorView().getWindowVisibleDisplayFrame(mVisibleWindowRect);

        if (isSoftKeyboardShown(displayMetrics, mVisibleWindowRect)) {
            return false;
        }

        // The top of the visible frame serves as the status bar height.
        int statusBarHeight = getStatusBarHeight(mVisibleWindowRect);

        if (view.getHeight() >= displayMetrics.heightPixels - statusBarHeight) {
            return false;
        }

        // Approximate the vertical position from the gravity and vertical margin.
        view.getLocationOnScreen(outLocation);

        if ((viewLayoutParams.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
            // E.g. screen height 1920, status bar 72 and view height 600 give (1920 + 72 - 600) /
            // 2 = 696, with integer division.
            outLocation[Y_LOCATION_INDEX] = (displayMetrics.heightPixels + statusBarHeight - view.getHeight()) / 2;
        } else {
            // verticalMargin is a fraction of the height below the status bar: 0.05 with 1920 and
            // 72 gives round(92.4) = 92, so y = max(72, 1920 - 600 - 92) = 1228; the max keeps y
            // from going above the status bar.
            int verticalMarginPx = Math.round(viewLayoutParams.verticalMargin * (displayMetrics.heightPixels - statusBarHeight));
            outLocation[Y_LOCATION_INDEX] = Math.max(statusBarHeight, displayMetrics.heightPixels - view.getHeight() - verticalMarginPx);
        }

        return true;
    }

    // The keyboard is treated as shown when more than a tenth of the screen height is not visible.
    private boolean isSoftKeyboardShown(DisplayMetrics displayMetrics, Rect visibleWindowRect) {
        // E.g. screen height 1920 and visible height 1200 leave 720 hidden pixels, above the 192
        // limit.
        return displayMetrics.heightPixels - visibleWindowRect.height() > displayMetrics.heightPixels * 0.1f;
    }

    private int getStatusBarHeight(Rect visibleWindowRect) {
        return visibleWindowRect.top;
    }
}
