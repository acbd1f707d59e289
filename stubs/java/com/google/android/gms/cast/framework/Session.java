/*
 * Stand-in for the Google Cast framework's com.google.android.gms.cast.framework.Session
 * (play-services-cast-framework 18.1.0; the cast device and Play services are not available here): a connection to
 * the receiver on one cast device, from its start to its end by SessionManager.
 */
package com.google.android.gms.cast.framework;

public abstract class Session {

    private final String sessionId;
    private boolean connected;

    Session(String sessionId) {
        this.sessionId = sessionId;
    }

    final String getSessionId() {
        return sessionId;
    }

    public boolean isConnected() {
        return connected;
    }

    void start() {
        connected = true;
    }

    void end(boolean stopCasting) {
        connected = false;
    }
}
