/*
 * Names the fixed system events and builds GeneralEvent records for two kinds of them. The two
 * static checks tell whether a constant is an activity lifecycle event or the orientation event.
 * The matching create method then builds an event named after the constant, with its own
 * parameters.
 */
package com.jalvibex.library.events;

import com.jalvibex.library.serverapi.data.event.GeneralEvent;

import java.util.HashMap;

/**
 *
 * Enum with the types of pre-defined system events
 *
 */

public enum SystemEvents {

    ActivityCreated,
    ActivityStarted,
    ActivityResumed,
    ActivityPaused,
    ActivityStopped,
    ActivityDestroyed,
    ActivitySaveInstanceState,
    UIApplicationDidEnterBackgroundNotification,
    UIApplicationDidBecomeActiveNotification,
    UIApplicationStatusBarOrientationUserInfoKey,
    UIApplicationDidReceiveMemoryWarningNotification,
    UIApplicationSignificantTimeChangeNotification;

    public static boolean isActivityLifecycleEvent(final SystemEvents event) {

        // Only the seven constants that start with Activity pass this check. The UIApplication
        // notifications do not.
        return event == ActivityCreated || event == ActivityStarted || event == ActivityResumed || event == ActivityPaused || event == ActivityStopped || event == ActivityDestroyed || event == ActivitySaveInstanceState;
    }

    public static boolean isOrientationEvent(final SystemEvents event) {

        // UIApplicationStatusBarOrientationUserInfoKey is the only orientation constant.
        return event == UIApplicationStatusBarOrientationUserInfoKey;
    }

    public GeneralEvent createActivityLifecycleEvent(final String activityName, final long timestamp) {

        // The event name is the constant's name, because this enum does not override toString.
        final GeneralEvent generalEvent = new GeneralEvent(timestamp).withName(this.toString());
        generalEvent.params = new HashMap<>();
        // Sets one parameter, "name", to the activity name passed in.
        generalEvent.params.put("name", activityName);

        return generalEvent;
    }

    public GeneralEvent createOrientationEvent(final Orientations prevOrientation, final Orientations currentOrientation, final long timestamp) {

        final GeneralEvent generalEvent = new GeneralEvent(timestamp).withName(this.toString());
        generalEvent.params = new HashMap<>(2);
        // Orientations are stored by their integer codes. For example, a change from Portrait to
        // LandscapeLeft stores prev 1 and current 3.
        generalEvent.params.put("prev", prevOrientation.getIntValue());
        generalEvent.params.put("current", currentOrientation.getIntValue());

        return generalEvent;
    }

}
