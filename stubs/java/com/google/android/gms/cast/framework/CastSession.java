/*
 * Stand-in for the Google Cast framework's com.google.android.gms.cast.framework.CastSession
 * (play-services-cast-framework 18.1.0; the cast device and Play services are not available here): the session with
 * a cast device; while connected it has the RemoteMediaClient that plays media on the device.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {

    private RemoteMediaClient remoteMediaClient;

    CastSession(String sessionId) {
        super(sessionId);
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    @Override
    void start() {
        remoteMediaClient = new RemoteMediaClient();
        super.start();
    }

    @Override
    void end(boolean stopCasting) {
        // stopping the receiver application ends what it plays
        if (stopCasting) {
            remoteMediaClient.stop();
        }
        remoteMediaClient = null;
        super.end(stopCasting);
    }
}
