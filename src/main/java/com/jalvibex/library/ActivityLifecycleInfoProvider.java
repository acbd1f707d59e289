/*
 * Reports how many activities are started and whether a secure activity is resumed.
 */
package com.jalvibex.library;

public interface ActivityLifecycleInfoProvider {
    int getStartedActivitiesCount();
    boolean isSecureActivityResumed();
}
