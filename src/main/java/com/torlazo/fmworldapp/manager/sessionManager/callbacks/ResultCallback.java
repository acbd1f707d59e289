/*
 * Completion signal for a session request: one of these two methods is called when the request
 * finishes.
 */
package com.torlazo.fmworldapp.manager.sessionManager.callbacks;

import com.torlazo.fmworldapp.Error.CustomError;

public interface ResultCallback {

    void onSuccess();

    void onError(CustomError error);

}
