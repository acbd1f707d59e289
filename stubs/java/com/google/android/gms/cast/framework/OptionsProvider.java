/*
 * Stand-in for the Google Cast framework's com.google.android.gms.cast.framework.OptionsProvider
 * (play-services-cast-framework 18.1.0; the cast device and Play services are not available here): the app's class,
 * named in the manifest meta-data CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY, that gives CastContext its options.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

public interface OptionsProvider {

    CastOptions getCastOptions(Context context);
}
