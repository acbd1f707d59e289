/*
 * Fans each trace out to registered listeners in registration order; register skips listeners
 * already present.
 */
package com.jalvibex.library.events;

import java.util.ArrayList;
import java.util.List;

public class CompositeTracesListener implements TracesListener {

    private final List<TracesListener> mRegisteredListeners = new ArrayList<>();

    public CompositeTracesListener() {
    }

    public CompositeTracesListener(List<TracesListener> listeners) {
        // Unlike registerListener, this adds every entry, including duplicates.
        mRegisteredListeners.addAll(listeners);
    }

    public void registerListener(TracesListener listener) {
        if (!mRegisteredListeners.contains(listener)) {
            mRegisteredListeners.add(listener);
        }
    }

    public void unregisterListener(TracesListener listener) {
        mRegisteredListeners.remove(listener);
    }

    @Override
    public void onTrace(String traceName, Object value) {
        for (TracesListener listener : mRegisteredListeners) {
            listener.onTrace(traceName, value);
        }
    }
}
