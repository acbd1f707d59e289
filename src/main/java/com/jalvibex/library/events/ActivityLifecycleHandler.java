/*
 * Watches the activity lifecycle to record per-activity system events, work out whether the app is
 * in the foreground or background, and keep the "capture" trace up to date. Each callback first
 * passes the call on to an optional delegate, then updates per-class started counts, and emits
 * lifecycle events only while not paused. When the last started activity stops, a timer task runs
 * one second later and records backgrounding unless an activity has started in the meantime.
 * onActivityStarted cancels or waits out that task, then records foregrounding if the last state
 * was background. The nested helper caches whether any registered secure class is started, and
 * every change re-emits the capture trace.
 */
package com.jalvibex.library.events;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.WindowManager;

import com.jalvibex.library.ActivityLifecycleInfoProvider;
import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.LogWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks, EventsCollector, ActivityLifecycleInfoProvider {

    private static final String sLogTag = ActivityLifecycleHandler.class.getSimpleName();

    private static final boolean sIsVerbose = false;

    /**
     * Delay before the app counts as backgrounded. The same value is subtracted from the
     * background event's timestamp.
     */
    private static final int APP_IN_BACKGROUND_TIMEOUT_MS = 1 * 1000;
    /**
     * Only the background timer task takes this lock, so two overlapping background tasks never
     * interleave their trace and event writes.
     */
    private final Object mInBackgroundSyncObject = new Object();

    /**
     * Most recently scheduled background task. It is replaced each time the started map empties
     * and is never reset to null.
     */
    private ScheduledFuture mAppInBackgroundFuture;

    /**
     * Latest trace per name ("app_state", "view"). It is updated even while paused and is handed
     * out by getEventsState.
     */
    private final ConcurrentHashMap<String, TraceEvent> mLastEventsMap = new ConcurrentHashMap<>();

    /**
     * Optional delegate. Each callback reads it once into a local, so a concurrent
     * setCallbacks(null) cannot land between the null check and the call.
     */
    private Application.ActivityLifecycleCallbacks mCallbacks;
    /**
     * Maps a fully qualified class name to its number of started instances. Two started instances
     * of one class give a single entry with value 2.
     */
    private final ConcurrentHashMap<String, Integer> mStartedActivitiesToInstanceCountMap = new ConcurrentHashMap<>();
    private final EventsManager mEventsManager;

    public void setCallbacks(Application.ActivityLifecycleCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public Application.ActivityLifecycleCallbacks getCallbacks() {
        return mCallbacks;
    }

    private final SecurityHelper mSecurityHelper;

    /**
     * Cleared by pause(). This gates only the lifecycle events and the "view" system trace;
     * app-state and capture traces are still emitted.
     */
    private boolean mIsActive = true;

    public ActivityLifecycleHandler() {
        mSecurityHelper = new SecurityHelper();
        mEventsManager = JalvibexEnvironment.getInstance().getEventsManager();
    }

    /**
     * The name is later compared against Class.getName() keys, so it must be the fully qualified
     * class name.
     */
    public void addSecureActivity(String activityClassName) {
        mSecurityHelper.addSecureActivity(activityClassName);
        mEventsManager.addSystemTrace("capture", getCaptureTraceEvent());
    }

    public void removeSecureActivity(String activityClassName) {
        mSecurityHelper.removeSecureActivity(activityClassName);
        mEventsManager.addSystemTrace("capture", getCaptureTraceEvent());
    }

    public boolean isSecureActivity(String activityClassName) {
        return mSecurityHelper.isSecureActivity(activityClassName);
    }

    @Override
    public int getStartedActivitiesCount() {
        // Counts distinct started classes, not instances.
        return mStartedActivitiesToInstanceCountMap.size();
    }

    @Override
    public boolean isSecureActivityResumed() {
        return mSecurityHelper.isSecureActivityShown();
    }

    public <T extends Activity> boolean isActivityStarted(Class<T> activityClass) {
        return mStartedActivitiesToInstanceCountMap.containsKey(activityClass.getName());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Application.ActivityLifecycleCallbacks callbacks = mCallbacks;
        if(callbacks != null) {
            callbacks.onActivityCreated(activity, savedInstanceState);
        }

        if (mIsActive) {
            mEventsManager.addSystemEvent(SystemEvents.ActivityCreated.createActivityLifecycleEvent(activity.getLocalClassName(), new Date().getTime()), false);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Application.ActivityLifecycleCallbacks callbacks = mCallbacks;
        if(callbacks != null) {
            callbacks.onActivityStarted(activity);
        }

        addActivityToStarted(activity);

        TraceEvent appStateEvent = new TraceEvent(new Date().getTime());
        appStateEvent.value = EventsManager.AppState.Foreground.toString();
        mLastEventsMap.put("app_state", appStateEvent);

        // No background task has been scheduled before the first stop, so the very first start
        // emits no foreground event from this handler.
        ScheduledFuture appInBackgroundFuture = mAppInBackgroundFuture;
        if (appInBackgroundFuture != null) {
            // cancel(false) does not interrupt a task that is already running. get() then blocks
            // until that task finishes, or throws CancellationException if the task never ran,
            // which is ignored. Either way, the state read below reflects a completed task.
            appInBackgroundFuture.cancel(false);

            try {
                mAppInBackgroundFuture.get();
            }catch (Exception e){

            }

            Object lastAppStateTraceValue = mEventsManager.getLastSystemTraceValue("app_state");

            // Foregrounding is reported only after a real background trace, or with no trace at
            // all. Example: the app leaves at t=0 and returns at t=500 ms; the task is cancelled
            // before it runs, the last value is still Foreground, and nothing is emitted.
            if (lastAppStateTraceValue == null || lastAppStateTraceValue.toString().equals(EventsManager.AppState.Background.toString())) {
                LogWrapper.debug(sLogTag, "onGoToForeground");

                mEventsManager.addSystemTrace("app_state", appStateEvent);

                GeneralEvent event = new GeneralEvent().withName(SystemEvents.UIApplicationDidBecomeActiveNotification.toString());

                mEventsManager.addSystemEvent(event, true);
            }
        }


        if (mIsActive) {
            mEventsManager.addSystemEvent(SystemEvents.ActivityStarted.createActivityLifecycleEvent(activity.getLocalClassName(), new Date().getTime()), false);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The secure flag of the resumed window is recorded before the delegate runs, so the
        // capture state is current when the delegate runs.
        updateSecurityActivityResumed(activity);

        Application.ActivityLifecycleCallbacks callbacks = mCallbacks;
        if(callbacks != null) {
            callbacks.onActivityResumed(activity);
        }

        TraceEvent viewTraceEvent = new TraceEvent(new Date().getTime());
        viewTraceEvent.value = activity.getLocalClassName();
        mLastEventsMap.put("view", viewTraceEvent);

        if (mIsActive) {
            mEventsManager.addSystemTrace("view", viewTraceEvent);
            mEventsManager.addSystemEvent(SystemEvents.ActivityResumed.createActivityLifecycleEvent(activity.getLocalClassName(), new Date().getTime()), false);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Application.ActivityLifecycleCallbacks callbacks = mCallbacks;
        if(callbacks != null) {
            callbacks.onActivityPaused(activity);
        }

        if (mIsActive) {
            mEventsManager.addSystemEvent(SystemEvents.ActivityPaused.createActivityLifecycleEvent(activity.getLocalClassName(), new Date().getTime()), false);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Application.ActivityLifecycleCallbacks callbacks = mCallbacks;
        if(callbacks != null) {
            callbacks.onActivityStopped(activity);
        }

        removeActivityFromStarted(activity);

        // The app only counts as left when no instance of any class remains started. Switching
        // between activities does not trigger this, because the next activity starts before the
        // previous one stops.
        if (mStartedActivitiesToInstanceCountMap.isEmpty()) {
            mAppInBackgroundFuture = JalvibexEnvironment.getInstance().getTimerWorker().schedule(new Runnable() {
                @Override
                public void run() {
                    synchronized (mInBackgroundSyncObject) {
                        LogWrapper.debug(sLogTag, "onGoToBackground");

                        // An activity may have started after scheduling, when cancelling came too
                        // late, so the check is repeated under the lock.
                        if (!mStartedActivitiesToInstanceCountMap.isEmpty())
                            return;

                        // Backdated to roughly when the last activity stopped. Example: a stop at
                        // 10,000 ms runs the task at about 11,000 ms, giving a timestamp of
                        // 10,000.
                        long timestamp = new Date().getTime() - APP_IN_BACKGROUND_TIMEOUT_MS;

                        TraceEvent appStateEvent = new TraceEvent(timestamp);
                        appStateEvent.value = EventsManager.AppState.Background.toString();
                        mLastEventsMap.put("app_state", appStateEvent);

                        mEventsManager.addSystemTrace("app_state", appStateEvent);

                        GeneralEvent event = new GeneralEvent(timestamp).withName(SystemEvents.UIApplicationDidEnterBackgroundNotification.toString());

                        mEventsManager.addSystemEvent(event, false);
                    }
                }
            }, APP_IN_BACKGROUND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        }

        if (mIsActive) {
            mEventsManager.addSystemEvent(SystemEvents.ActivityStopped.createActivityLifecycleEvent(activity.getLocalClassName(), new Date().getTime()), false);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Application.ActivityLifecycleCallbacks callbacks = mCallbacks;
        if(callbacks != null) {
            callbacks.onActivitySaveInstanceState(activity, outState);
        }

        if (mIsActive) {
            mEventsManager.addSystemEvent(SystemEvents.ActivitySaveInstanceState.createActivityLifecycleEvent(activity.getLocalClassName(), new Date().getTime()), false);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Application.ActivityLifecycleCallbacks callbacks = mCallbacks;
        if(callbacks != null) {
            callbacks.onActivityDestroyed(activity);
        }

        if (mIsActive) {
            mEventsManager.addSystemEvent(SystemEvents.ActivityDestroyed.createActivityLifecycleEvent(activity.getLocalClassName(), new Date().getTime()), false);
        }
    }

    @Override
    public void pause() {
        mIsActive = false;
    }

    @Override
    public void resume() {
        mIsActive = true;
    }

    @Override
    public HashMap<String, TraceEvent> getEventsState() {
        // Returns a fresh map, so callers cannot change the handler's own state through it.
        HashMap<String, TraceEvent> state = new HashMap<>(mLastEventsMap.size());

        for(Map.Entry<String, TraceEvent> entry : mLastEventsMap.entrySet()) {
            state.put(entry.getKey(), entry.getValue());
        }

        // The capture value is computed at call time rather than taken from a stored trace.
        state.put("capture", getCaptureTraceEvent());

        return state;
    }

    private void addActivityToStarted(Activity activity) {
        Integer instanceCount;
        String key = activity.getClass().getName();

        // The first start of a class stores 1, and later starts add one.
        if (!mStartedActivitiesToInstanceCountMap.containsKey(key)) {
            mStartedActivitiesToInstanceCountMap.put(key, 1);
        } else {
            instanceCount = mStartedActivitiesToInstanceCountMap.get(key);
            mStartedActivitiesToInstanceCountMap.put(key, instanceCount + 1);
        }

        // Started classes changed, so the helper's cached secure-activity result must be
        // recomputed.
        mSecurityHelper.invalidate();

        mEventsManager.addSystemTrace("capture", getCaptureTraceEvent());
    }

    private void removeActivityFromStarted(Activity activity) {
        String key = activity.getClass().getName();

        // A stop with no recorded start, for example for an activity started before this handler
        // was registered, is ignored.
        if (!mStartedActivitiesToInstanceCountMap.containsKey(key)) {
            return;
        }

        Integer instanceCount = mStartedActivitiesToInstanceCountMap.get(key);

        if (instanceCount == 1) {
            mStartedActivitiesToInstanceCountMap.remove(key);
        } else {
            mStartedActivitiesToInstanceCountMap.put(key, instanceCount - 1);
        }

        mSecurityHelper.invalidate();

        synchronized (JalvibexEnvironment.getInstance().getVideoEncodingSyncObject()) {
            // Stamped one millisecond before now and emitted while holding the environment's
            // video-encoding lock.
            mEventsManager.addSystemTrace("capture", getCaptureTraceEvent(new Date().getTime() - 1));
        }
    }

    private void updateSecurityActivityResumed(Activity activity) {
        int windowFlags = activity.getWindow().getAttributes().flags;
        // The window counts as secure when its FLAG_SECURE bit is set.
        boolean isSecure = (windowFlags & WindowManager.LayoutParams.FLAG_SECURE) != 0;

        mSecurityHelper.setSecureByFlagActivityResumed(isSecure);

        mEventsManager.addSystemTrace("capture", getCaptureTraceEvent());
    }

    private TraceEvent getCaptureTraceEvent() {
        return getCaptureTraceEvent(new Date().getTime());
    }

    /**
     * The value is Paused when the environment is in secure mode and Active otherwise.
     */
    private TraceEvent getCaptureTraceEvent(long timestamp) {
        return new TraceEvent(timestamp)
                .withValue(
                        (JalvibexEnvironment.getInstance().isSecureMode() ?
                                EventsManager.Capture.Paused : EventsManager.Capture.Active
                        ).toString());
    }

    /**
     * Tracks registered secure class names and the resumed window's secure flag. All public entry
     * points are synchronized on the helper.
     */
    private class SecurityHelper {
        private final List<String> mSecureActivityClassNameList;

        private boolean mIsSecureActivityStarted;
        /**
         * False after any change to started classes or secure names. While true,
         * isSecureActivityStarted reuses the cached answer.
         */
        private boolean mIsResultValid;
        private boolean mIsSecureByFlagActivityResumed;

        public SecurityHelper() {
            mSecureActivityClassNameList = new ArrayList<>();
        }

        synchronized void invalidate() {
            mIsResultValid = false;
        }

        synchronized void setSecureByFlagActivityResumed(boolean isSecure) {
            mIsSecureByFlagActivityResumed = isSecure;
        }

        /**
         * True when the resumed window has FLAG_SECURE set, or when any registered secure class
         * currently has a started instance.
         */
        synchronized boolean isSecureActivityShown() {
            return mIsSecureByFlagActivityResumed || isSecureActivityStarted();
        }

        synchronized void addSecureActivity(String activityClassName) {
            mSecureActivityClassNameList.add(activityClassName);
            invalidate();
        }

        synchronized void removeSecureActivity(String activityClassName) {
            mSecureActivityClassNameList.remove(activityClassName);
            invalidate();
        }

        synchronized boolean isSecureActivity(String activityClassName) {
            return mSecureActivityClassNameList.contains(activityClassName);
        }

        /**
         * Called only from synchronized methods. The keys are copied into a list before
         * Collections.disjoint iterates them.
         */
        private boolean isSecureActivityStarted() {
            if (!mIsResultValid) {
                mIsSecureActivityStarted = !Collections.disjoint(
                        mSecureActivityClassNameList,
                        // no need to sync since caller func is synced
                        new ArrayList<>(ActivityLifecycleHandler.this.mStartedActivitiesToInstanceCountMap.keySet())
                );

                mIsResultValid = true;
            }

            return mIsSecureActivityStarted;
        }
    }
}
