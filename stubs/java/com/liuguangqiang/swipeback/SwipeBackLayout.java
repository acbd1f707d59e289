/*
 * Stand-in for com.liuguangqiang.swipeback:library (not served by the registry): a layout that the user drags
 * down to close the activity holding it; released before a third of its height, it springs back.
 */
package com.liuguangqiang.swipeback;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Intercepts a downward drag once it passes the touch slop and moves the content down with the
 * finger. On release it finishes the enclosing Activity if the drag went past a third of the
 * view's height; otherwise it animates back to rest.
 */
public class SwipeBackLayout extends FrameLayout {

    private final int mTouchSlop;
    private float mDownY;
    private boolean mDragging;

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getRawY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getRawY() - mDownY > mTouchSlop)
                    mDragging = true;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dy = Math.max(0, ev.getRawY() - mDownY);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                setTranslationY(dy);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                Activity activity = activity();
                if (dy > getHeight() / 3f && activity != null) {
                    activity.finish();
                } else {
                    animate().translationY(0).start();
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private Activity activity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity)
                return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
