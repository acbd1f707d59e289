package com.jalvibex.library.util.gui;

import android.app.Activity;

public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * An activity whose windows can still be touched: present, not finishing, not destroyed.
     */
    public static boolean canBeUsed(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
