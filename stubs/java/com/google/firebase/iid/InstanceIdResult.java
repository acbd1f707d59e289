/*
 * Stand-in for com.google.firebase:firebase-iid's InstanceIdResult (the real library asks Google Play services
 * for the token, which can't answer here): the result of FirebaseInstanceId.getInstanceId(), called members only.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {

    /** The FCM registration token of this app instance. */
    String getToken();
}
