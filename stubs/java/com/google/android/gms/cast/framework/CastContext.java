/*
 * Stand-in for the Google Cast framework's com.google.android.gms.cast.framework.CastContext
 * (play-services-cast-framework 18.1.0; the cast device and Play services are not available here): the per-process
 * cast entry point. As the real one, getSharedInstance reads the manifest meta-data OPTIONS_PROVIDER_CLASS_NAME_KEY,
 * instantiates that OptionsProvider and keeps its CastOptions; the media route selector for the receiver application
 * goes to the cast buttons, and selecting / unselecting one of its routes (androidx.mediarouter) starts / ends the
 * cast session in the SessionManager.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;

public class CastContext {

    public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY =
            "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext sharedInstance;

    private final Context applicationContext;
    private final SessionManager sessionManager = new SessionManager();
    private final MediaRouteSelector mergedSelector;
    private final MediaRouter mediaRouter;

    private final MediaRouter.Callback routeCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            sessionManager.startSession(route.getId());
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
            sessionManager.endSession(route.getId(), reason == MediaRouter.UNSELECT_REASON_STOPPED);
        }
    };

    private CastContext(Context applicationContext, CastOptions castOptions) {
        this.applicationContext = applicationContext;
        mergedSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(castOptions.getReceiverApplicationId()))
                .build();
        // only routes matching the selector are reported to the callback
        mediaRouter = MediaRouter.getInstance(applicationContext);
        mediaRouter.addCallback(mergedSelector, routeCallback);
    }

    /**
     * The process's CastContext. It belongs to the application object: a new application (as each Robolectric test
     * has) gets a new CastContext.
     */
    public static CastContext getSharedInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (sharedInstance == null || sharedInstance.applicationContext != applicationContext) {
            if (sharedInstance != null) {
                sharedInstance.mediaRouter.removeCallback(sharedInstance.routeCallback);
            }
            sharedInstance = new CastContext(applicationContext, readOptions(applicationContext));
        }
        return sharedInstance;
    }

    private static CastOptions readOptions(Context context) {
        String providerClassName = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                providerClassName = info.metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Failed to initialize CastContext.", e);
        }
        if (providerClassName == null) {
            throw new IllegalStateException("The fully qualified name of the implementation of OptionsProvider must be"
                    + " provided as a metadata in the AndroidManifest.xml with key " + OPTIONS_PROVIDER_CLASS_NAME_KEY + ".");
        }
        try {
            OptionsProvider provider = (OptionsProvider) Class.forName(providerClassName, true, context.getClassLoader())
                    .getDeclaredConstructor().newInstance();
            return provider.getCastOptions(context);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Failed to initialize CastContext.", e);
        }
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    MediaRouteSelector getMergedSelector() {
        return mergedSelector;
    }
}
