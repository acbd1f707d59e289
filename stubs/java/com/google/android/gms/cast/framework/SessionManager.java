/*
 * Stand-in for the Google Cast framework's com.google.android.gms.cast.framework.SessionManager
 * (play-services-cast-framework 18.1.0; the cast device and Play services are not available here): keeps the current
 * session and the listeners by session class; CastContext starts a session when a cast route is selected and ends it
 * when the route is unselected, telling the listeners as it goes.
 */
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SessionManager {

    private final Map<SessionManagerListener<?>, Class<?>> listeners = new LinkedHashMap<>();
    private Session currentSession;
    private String currentRouteId;

    SessionManager() {
    }

    public CastSession getCurrentCastSession() {
        return currentSession instanceof CastSession ? (CastSession) currentSession : null;
    }

    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.put(listener, sessionClass);
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener, sessionClass);
    }

    /** Starts a cast session with the device behind the selected route. */
    void startSession(String routeId) {
        CastSession session = new CastSession(UUID.randomUUID().toString());
        currentSession = session;
        currentRouteId = routeId;
        for (SessionManagerListener<Session> listener : listenersFor(session)) {
            listener.onSessionStarting(session);
        }
        session.start();
        for (SessionManagerListener<Session> listener : listenersFor(session)) {
            listener.onSessionStarted(session, session.getSessionId());
        }
    }

    /** Ends the session with the device behind the unselected route. */
    void endSession(String routeId, boolean stopCasting) {
        if (routeId.equals(currentRouteId)) {
            endCurrentSession(stopCasting);
        }
    }

    public void endCurrentSession(boolean stopCasting) {
        Session session = currentSession;
        if (session == null) {
            return;
        }
        for (SessionManagerListener<Session> listener : listenersFor(session)) {
            listener.onSessionEnding(session);
        }
        session.end(stopCasting);
        currentSession = null;
        currentRouteId = null;
        for (SessionManagerListener<Session> listener : listenersFor(session)) {
            listener.onSessionEnded(session, 0);
        }
    }

    /** The listeners registered for the session's class (a copy: a listener may remove itself). */
    @SuppressWarnings("unchecked")
    private List<SessionManagerListener<Session>> listenersFor(Session session) {
        List<SessionManagerListener<Session>> matching = new ArrayList<>();
        for (Map.Entry<SessionManagerListener<?>, Class<?>> entry : listeners.entrySet()) {
            if (entry.getValue().isInstance(session)) {
                matching.add((SessionManagerListener<Session>) entry.getKey());
            }
        }
        return matching;
    }
}
