/*
 * Holds one process-wide environment that initialize builds and publishes in a static volatile
 * field, and that the rest of the library reaches through getInstance. The constructor fills what
 * needs only the application and launch options. initialize then adds the preferences, and after
 * them the resource store, the events manager and the current video info, two of which take the
 * preferences. Two single-thread scheduled executors run storage and timer work one task at a time
 * on their own daemon threads.
 */
package com.jalvibex.library;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.google.gson.Gson;
import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.library.events.EventsManager;
import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.resourcestore.SynchronizedJalvibexPreferences;
import com.jalvibex.library.util.DeviceInfoProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * The library's shared state, set up once by {@link Jalvibex#start}: the host application, launch
 * options, settings, storage, preferences, the events manager and the worker threads.
 */
public class JalvibexEnvironment {

    /**
     * Starts as Unknown and changes only through setNoVideoReason, from any thread without
     * locking.
     */
    public enum NoVideoReason {
        Unknown,
        UserDisabled
    }

    /**
     * getBundleSendMaxErrors always returns 5 and isUseSdCard always returns false; neither reads
     * any state.
     */
    public static class GeneralSettings {
        private static final int BUNDLE_SEND_MAX_ERRORS = 5;

        public int getBundleSendMaxErrors() {
            return BUNDLE_SEND_MAX_ERRORS;
        }

        /**
         * Recordings stay in the app's internal storage.
         */
        public boolean isUseSdCard() {
            return false;
        }
    }

    /**
     * Null until initialize runs; volatile so a thread that didn't call initialize still sees the
     * published object.
     */
    private static volatile JalvibexEnvironment sInstance;

    private final Application mApplication;
    /**
     * A private copy, so later changes to the caller's map don't reach it, and a null map becomes
     * empty so lookups never hit a null map.
     */
    private final Map<String, String> mLaunchOptions;
    private final Gson mGson = new Gson();
    /**
     * Created with the object and not shut down here; as a daemon thread it won't keep the process
     * alive.
     */
    private final ScheduledExecutorService mStorageWorker = Executors.newSingleThreadScheduledExecutor(daemon("jalvibex-storage"));
    private final ScheduledExecutorService mTimerWorker = Executors.newSingleThreadScheduledExecutor(daemon("jalvibex-timer"));
    /**
     * Handed out by getVideoEncodingSyncObject so all video-encoding callers lock the same
     * monitor.
     */
    private final Object mVideoEncodingSyncObject = new Object();
    private final GeneralSettings mGeneralSettings = new GeneralSettings();
    private final DeviceInfoProvider mDeviceInfoProvider = new DeviceInfoProvider();
    private final VideoSettings mVideoSettings;
    private JalvibexPreferences mPreferences;
    private ResourceStore mResourceStore;
    private EventsManager mEventsManager;
    private PersistentCompositeVideoInfo mCurrentVideoInfo;
    private volatile NoVideoReason mNoVideoReason = NoVideoReason.Unknown;
    private volatile ActivityLifecycleInfoProvider mActivityLifecycleInfoProvider;

    private JalvibexEnvironment(Application application, Map<String, String> launchOptions) {
        mApplication = application;
        mLaunchOptions = launchOptions == null ? new HashMap<String, String>() : new HashMap<>(launchOptions);
        // The frame size is fixed here from the device's normalized dp size and kept for the
        // environment's lifetime.
        mVideoSettings = new VideoSettings(mDeviceInfoProvider.getNormalizedDpSize(application));
    }

    /**
     * Each call builds a fresh environment and replaces the previous one; synchronized so two
     * calls run one after the other.
     */
    static synchronized JalvibexEnvironment initialize(Application application, Map<String, String> launchOptions) {
        JalvibexEnvironment environment = new JalvibexEnvironment(application, launchOptions);
        // Published before the four fields below are set: from here getInstance returns this
        // object, while getPreferences and the other getters return null until their lines run.
        sInstance = environment;
        // The parts below read the environment while they are built.
        environment.mPreferences = new SynchronizedJalvibexPreferences(application);
        // Preferences are set first because the resource store and PersistentCompositeVideoInfo
        // both take them; the video info loads the stored fragments from them at once.
        environment.mResourceStore = new ResourceStore(application, environment.mPreferences);
        environment.mEventsManager = new EventsManager();
        environment.mCurrentVideoInfo = new PersistentCompositeVideoInfo(environment.mPreferences);
        return environment;
    }

    public static JalvibexEnvironment getInstance() {
        return sInstance;
    }

    public Application getApplication() {
        return mApplication;
    }

    public Gson getGson() {
        return mGson;
    }

    public ScheduledExecutorService getStorageWorker() {
        return mStorageWorker;
    }

    public ScheduledExecutorService getTimerWorker() {
        return mTimerWorker;
    }

    public Object getVideoEncodingSyncObject() {
        return mVideoEncodingSyncObject;
    }

    public JalvibexPreferences getPreferences() {
        return mPreferences;
    }

    public ResourceStore getResourceStore() {
        return mResourceStore;
    }

    public EventsManager getEventsManager() {
        return mEventsManager;
    }

    public VideoSettings getVideoSettings() {
        return mVideoSettings;
    }

    public GeneralSettings getGeneralSettings() {
        return mGeneralSettings;
    }

    public DeviceInfoProvider getDeviceInfoProvider() {
        return mDeviceInfoProvider;
    }

    public PersistentCompositeVideoInfo getCurrentVideoInfo() {
        return mCurrentVideoInfo;
    }

    public NoVideoReason getNoVideoReason() {
        return mNoVideoReason;
    }

    public void setNoVideoReason(NoVideoReason reason) {
        mNoVideoReason = reason;
    }

    void setActivityLifecycleInfoProvider(ActivityLifecycleInfoProvider provider) {
        mActivityLifecycleInfoProvider = provider;
    }

    /**
     * A secure activity (FLAG_SECURE or registered as secure) is on screen: no frames, no touches.
     */
    public boolean isSecureMode() {
        // Reads the volatile once into a local so the null check and the call use the same
        // provider even if another thread replaces it; false when none is set.
        ActivityLifecycleInfoProvider provider = mActivityLifecycleInfoProvider;
        return provider != null && provider.isSecureActivityResumed();
    }

    /**
     * The environment the server files the session and issues under: "development" for a debuggable host build.
     */
    public String getServerApiEnvironment(Context context) {
        // FLAG_DEBUGGABLE is one bit in ApplicationInfo.flags, so it is tested by masking; any
        // other build gives production.
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return debuggable ? "development" : "production";
    }

    public String getStringLaunchOption(String key, String defaultValue) {
        String value = mLaunchOptions.get(key);
        // A key mapped to null also gives the default, since get can't tell it from a missing key.
        return value == null ? defaultValue : value;
    }

    /**
     * Every thread from this factory gets the same name; each executor here runs one thread at a
     * time.
     */
    private static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
