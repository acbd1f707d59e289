package com.torlazo.fmworldapp.ui;

import android.content.Context;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;

/**
 * Opzioni di Google Cast, lette da CastContext attraverso il meta-data
 * com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME del manifest:
 * lo stream viene inviato al ricevitore multimediale predefinito.
 */
public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        return new CastOptions.Builder()
                .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
                .build();
    }
}
