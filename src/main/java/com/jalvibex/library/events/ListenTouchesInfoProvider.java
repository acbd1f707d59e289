package com.jalvibex.library.events;

import android.app.Activity;
import android.view.View;

public interface ListenTouchesInfoProvider {
    /**
     * Finds the listen touches dialog view for the specified activity.
     *
     * @param activity Activity for which the view should be returned.
     * @return View of the listen touches dialog for the given activity.
     */
    View getListenTouchesDialogView(Activity activity);
}
