/*
 * Stand-in for Play services' com.google.android.gms.common.api.GoogleApiClient (play-services-base 17.1.0, whose
 * other classes stay real; Play services itself is not available here, so the real client never connects).
 * Called members only: the builder with its callbacks and addApi, connect, disconnect, isConnected. It connects at
 * once; what an API registered through it (the location updates of LocationServices' stand-in) is released when it
 * disconnects, as the real client releases them.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(@Nullable Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(@NonNull ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        /** The stand-in's connection does not fail: the listener is never called. */
        public Builder addOnConnectionFailedListener(@NonNull OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(@NonNull Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Map<Object, Runnable> registrations = new HashMap<>();
    private boolean connected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        if (connected) return;
        connected = true;
        for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) callback.onConnected(null);
    }

    public void disconnect() {
        connected = false;
        for (Runnable release : registrations.values()) release.run();
        registrations.clear();
    }

    public boolean isConnected() {
        return connected;
    }

    /** Stand-in's own: keeps how to release a listener's registration; a new one for the same listener replaces it. */
    public void register(Object listener, Runnable release) {
        unregister(listener);
        registrations.put(listener, release);
    }

    /** Stand-in's own: releases the listener's registration, if it has one. */
    public void unregister(Object listener) {
        Runnable release = registrations.remove(listener);
        if (release != null) release.run();
    }
}
