/*
 * Callback that receives each trace as a key and value.
 */
package com.jalvibex.library.events;

public interface TracesListener {
    void onTrace(String key, Object value);
}
