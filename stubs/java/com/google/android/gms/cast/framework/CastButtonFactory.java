/*
 * Stand-in for the Google Cast framework's com.google.android.gms.cast.framework.CastButtonFactory
 * (play-services-cast-framework 18.1.0; the cast device and Play services are not available here): gives a
 * MediaRouteButton the route selector of the cast devices, so its chooser lists them and picking one starts a
 * cast session (see CastContext).
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteButton;

public final class CastButtonFactory {

    private CastButtonFactory() {
    }

    public static void setUpMediaRouteButton(Context context, MediaRouteButton mediaRouteButton) {
        mediaRouteButton.setRouteSelector(CastContext.getSharedInstance(context).getMergedSelector());
    }
}
