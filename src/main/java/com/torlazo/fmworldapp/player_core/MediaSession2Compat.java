package com.torlazo.fmworldapp.player_core;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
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

    public void setMetadata(String metadata) {
    }
}
