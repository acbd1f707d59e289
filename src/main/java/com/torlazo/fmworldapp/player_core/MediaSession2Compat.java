/*
 * Extends the support media session so that it remembers the last full metadata it was given,
 * allowing a plain text update to be merged into it. The String overload copies the remembered
 * metadata, replaces only the artist field, and passes the result to the overriding setMetadata,
 * which stores it and forwards it to the session.
 */
package com.torlazo.fmworldapp.player_core;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.versionedparcelable.VersionedParcelable;

public class MediaSession2Compat extends MediaSessionCompat {
    public MediaSession2Compat(Context context, String tag) {
        super(context, tag);
    }

    public MediaSession2Compat(Context context, String tag, ComponentName mbrComponent, PendingIntent mbrIntent) {
        super(context, tag, mbrComponent, mbrIntent);
    }

    public MediaSession2Compat(Context context, String tag, ComponentName mbrComponent, PendingIntent mbrIntent, Bundle sessionInfo) {
        super(context, tag, mbrComponent, mbrIntent, sessionInfo);
    }

    public MediaSession2Compat(Context context, String tag, ComponentName mbrComponent, PendingIntent mbrIntent, Bundle sessionInfo, VersionedParcelable sessionToken) {
        super(context, tag, mbrComponent, mbrIntent, sessionInfo, sessionToken);
    }

    /**
     * Last metadata given to setMetadata. It is null until the first call.
     */
    private MediaMetadataCompat mMetadata;

    @Override
    public void setMetadata(MediaMetadataCompat metadata) {
        mMetadata = metadata;
        super.setMetadata(metadata);
    }

    // il titolo in onda (metadati dello streaming) entra nel metadato corrente della sessione
    public void setMetadata(String metadata) {
        // With no earlier metadata there is nothing to copy, so the text is dropped. In the copy,
        // every key except the artist keeps its previous value.
        if (mMetadata != null) {
            setMetadata(new MediaMetadataCompat.Builder(mMetadata)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, metadata).build());
        }
    }
}
