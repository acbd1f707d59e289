/*
 * Thin static wrappers over android.util.Log. The scoped logException also builds an
 * InternalLogEvent, hands it to the current environment's events manager when one exists, and
 * returns it to the caller.
 */
package com.jalvibex.library.util;

import android.util.Log;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.serverapi.data.event.InternalLogEvent;
import com.jalvibex.library.serverapi.data.event.Scope;

/**
 * Logcat output of the library; failures with a scope also go to the internal logs of the bundle.
 */
public final class LogWrapper {

    private LogWrapper() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void logException(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static InternalLogEvent logException(String tag, String message, Throwable throwable, Scope scope) {
        logException(tag, message, throwable);

        InternalLogEvent event = new InternalLogEvent();
        event.tag = tag;
        // The stack trace follows the message after a colon and space; with no throwable, the
        // message is kept unchanged.
        event.message = throwable == null ? message : message + ": " + Log.getStackTraceString(throwable);
        event.scope = scope;

        JalvibexEnvironment environment = JalvibexEnvironment.getInstance();
        // Before an environment exists, the event only goes to logcat and is returned without
        // being stored.
        if (environment != null) {
            environment.getEventsManager().addInternalLog(event);
        }
        return event;
    }
}
