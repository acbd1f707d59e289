/*
 * Completion callback with either onSuccess without data or onError with a message.
 */
package com.torlazo.fmworldapp.interfaces;

public interface RequestCallback {

    void onSuccess();
    void onError(String msg);
}
