/*
 * Stand-in for firebase-crashlytics (not served; Firebase's servers are not rebuilt). The app only takes the
 * instance; crashes stay in the log.
 */
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }
}
