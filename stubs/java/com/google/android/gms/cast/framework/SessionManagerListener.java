/*
 * Stand-in for the Google Cast framework's com.google.android.gms.cast.framework.SessionManagerListener
 * (play-services-cast-framework 18.1.0; the cast device and Play services are not available here): what
 * SessionManager tells its listeners about the sessions it starts and ends.
 */
package com.google.android.gms.cast.framework;

public interface SessionManagerListener<T extends Session> {

    void onSessionStarting(T session);

    void onSessionStarted(T session, String sessionId);

    void onSessionStartFailed(T session, int error);

    void onSessionEnding(T session);

    void onSessionEnded(T session, int error);

    void onSessionResuming(T session, String sessionId);

    void onSessionResumed(T session, boolean wasSuspended);

    void onSessionResumeFailed(T session, int error);

    void onSessionSuspended(T session, int reason);
}
