/*
 * Turns AppBarLayout offset callbacks into three states for subclasses. Every offset goes to
 * onOffsetChangedListener first, and onStateChanged fires only when the state actually changes. An
 * offset of 0 is EXPANDED, a magnitude at least the total scroll range is COLLAPSED, and anything
 * between is IDLE.
 */
package com.torlazo.fmworldapp.listeners;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Turns the offsets of an AppBarLayout into states (expanded, collapsed, in between), reporting each change of
 * state once, and hands every offset on.
 */
public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {

    public enum State {
        EXPANDED,
        COLLAPSED,
        IDLE
    }

    /**
     * Starts as IDLE, so a first partial offset reports nothing while a first offset of 0 reports
     * EXPANDED.
     */
    private State mCurrentState = State.IDLE;

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        onOffsetChangedListener(appBarLayout, verticalOffset);
        if (verticalOffset == 0) {
            if (mCurrentState != State.EXPANDED)
                onStateChanged(appBarLayout, State.EXPANDED);
            mCurrentState = State.EXPANDED;
        } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
            if (mCurrentState != State.COLLAPSED)
                onStateChanged(appBarLayout, State.COLLAPSED);
            mCurrentState = State.COLLAPSED;
        } else {
            if (mCurrentState != State.IDLE)
                onStateChanged(appBarLayout, State.IDLE);
            mCurrentState = State.IDLE;
        }
    }

    public abstract void onStateChanged(AppBarLayout appBarLayout, State state);

    public abstract void onOffsetChangedListener(AppBarLayout appBarLayout, int offset);
}
