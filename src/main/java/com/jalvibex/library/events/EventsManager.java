/*
 * Routes each kind of captured event to its own store and keeps those stores pointed at the same
 * per-bundle files. The constructor fills a map from each DataType to its store, so
 * setMaxTimestamp, setEventsFilePath and closeEventsFiles reach every mapped store in one loop,
 * while the add methods go straight to the matching store. The write and JSON methods turn a
 * bundle generation and a list of bundle names into file paths through DataType.getFilePath and
 * the resource store, then let the store read those files. Generation-scoped internal logs live in
 * a separate store outside the map, with its own path setter.
 */
package com.jalvibex.library.events;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.InternalLogEvent;
import com.jalvibex.library.serverapi.data.event.InternalLogFile;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.serverapi.data.event.TouchEvent;
import com.jalvibex.library.serverapi.data.event.Trace;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.LogWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventsManager
        implements UserEventsManager {

    private static final String sLogTag = EventsManager.class.getSimpleName();

    /**
     * Holds the eight stores that share the per-bundle file layout keyed by DataType; the
     * generation internal log store is not in it, so the loops below never touch that store.
     */
    private final HashMap<DataType, BaseEventsStore> mDataTypeToManagerMap = new HashMap<>();

    private final TracesManager mSystemTracesManager = new TracesManager();
    private final TracesManager mUserTracesManager = new TracesManager();
    private final TouchesManager mTouchesManager = new TouchesManager();
    private final GeneralEventsManager mSystemEventsManager = new GeneralEventsManager();
    private final GeneralEventsManager mUserEventsManager = new GeneralEventsManager();
    private final LogsManager mLogsManager = new LogsManager();
    private final InternalLogsManager mFragmentInternalLogsManager = new InternalLogsManager();
    private final NetworkEventsManager mNetworkEventsManager = new NetworkEventsManager();

    /**
     * Receives internal logs whose scope is not Fragment; its path comes only from
     * setGenerationEventFilePath, with a generation timestamp of 0, and setMaxTimestamp and
     * closeEventsFiles do not reach it.
     */
    private final InternalLogsManager mGenerationInternalLogsManager = new InternalLogsManager();

    public EventsManager() {
        mDataTypeToManagerMap.put(DataType.SystemTraces, mSystemTracesManager);
        mDataTypeToManagerMap.put(DataType.UserTraces, mUserTracesManager);
        mDataTypeToManagerMap.put(DataType.TouchEvents, mTouchesManager);
        mDataTypeToManagerMap.put(DataType.SystemGeneralEvents, mSystemEventsManager);
        mDataTypeToManagerMap.put(DataType.UserGeneralEvents, mUserEventsManager);
        mDataTypeToManagerMap.put(DataType.Logs, mLogsManager);
        mDataTypeToManagerMap.put(DataType.InternalLogs, mFragmentInternalLogsManager);
        mDataTypeToManagerMap.put(DataType.NetworkEvents, mNetworkEventsManager);

        // Runs after the map is filled, so the system trace store knows its ten trace names and
        // types before any caller can add a trace.
        registerSystemTraces();
    }

    /**
     * The generation internal log store is not updated here.
     */
    public void setMaxTimestamp(long maxTimestamp) {
        for (BaseEventsStore manager : mDataTypeToManagerMap.values()) {
            manager.setMaxTimestamp(maxTimestamp);
        }
    }

    /**
     * Each mapped store gets its file for the resource store's current bundle generation, with
     * identifier used as the bundle name; e.g. identifier b7 gives the touch store
     * getTouchesFilePath(currentGeneration, b7).
     */
    public void setEventsFilePath(String identifier, long generationTimestamp) {
        ResourceStore resourceStore = JalvibexEnvironment.getInstance().getResourceStore();
        for (Map.Entry<DataType, BaseEventsStore> managerEntry : mDataTypeToManagerMap.entrySet()) {
            String filePath = DataType.getFilePath(managerEntry.getKey(), resourceStore, resourceStore.getCurrentBundleGeneration(), identifier);
            managerEntry.getValue().setEventsFilePath(filePath, generationTimestamp);
        }
    }

    /**
     * Unlike the mapped stores, this path depends on the identifier alone and is opened with a
     * generation timestamp of 0.
     */
    public void setGenerationEventFilePath(String identifier) {
        mGenerationInternalLogsManager.setEventsFilePath(JalvibexEnvironment.getInstance().getResourceStore().getGenerationInternalLogsFilePath(identifier), 0);
    }

    public void closeEventsFiles() {
        for (BaseEventsStore manager : mDataTypeToManagerMap.values()) {
            manager.closeEventsFile();
        }
    }

    /**
     * Every add method here passes false as the second addEvent argument, except addSystemEvent,
     * which forwards its caller's isStartEvent.
     */
    public void addTouchEvent(TouchEvent touch){
        mTouchesManager.addEvent(touch, false);
    }

    public void writeTouchEventsJson(int bundleGeneration, List<String> bundles, long generationTimestamp, String eventFile) throws IOException {
        mTouchesManager.writeEventsToFile(getPaths(DataType.TouchEvents, bundleGeneration, bundles), generationTimestamp, eventFile);
    }

    public void addNetworkEvent(NetworkEvent networkEvent) {
        mNetworkEventsManager.addEvent(networkEvent, false);
    }

    public void writeNetworkEventsJson(int bundleGeneration, List<String> bundles, long generationTimestamp, String eventFile) throws IOException {
        mNetworkEventsManager.writeEventsToFile(getPaths(DataType.NetworkEvents, bundleGeneration, bundles), generationTimestamp, eventFile);
    }

    /**
     * Same as addLog(message, level) with JalvibexLogLevel.Info.
     */
    public void addLog(String message) {
        LogEvent nextLog = new LogEvent().withLevel(JalvibexLogLevel.Info.getIntValue()).withMessage(message);
        mLogsManager.addEvent(nextLog, false);
    }

    public void addLog(String message, JalvibexLogLevel level) {
        LogEvent nextLog = new LogEvent().withLevel(level.getIntValue()).withMessage(message);
        mLogsManager.addEvent(nextLog, false);
    }

    public void addLogs(List<LogEvent> logs) {
        mLogsManager.addEvents(logs);
    }

    public void addLog(LogEvent logEvent) {
        mLogsManager.addEvent(logEvent, false);
    }

    /**
     * Fragment-scoped logs go to the mapped store that follows the bundle files; any other scope,
     * a null scope included, goes to the generation store.
     */
    public void addInternalLog(InternalLogEvent logEvent) {
        if (logEvent.scope == Scope.Fragment) {
            mFragmentInternalLogsManager.addEvent(logEvent, false);
        } else {
            mGenerationInternalLogsManager.addEvent(logEvent, false);
        }
    }

    public void writeLogsToFile(int bundleGeneration, List<String> bundles, long generationTimestamp, String eventFile) throws IOException {
        mLogsManager.writeEventsToFile(getPaths(DataType.Logs, bundleGeneration, bundles), generationTimestamp, eventFile);
    }

    /**
     * Builds one log file from two sources: fragment logs read from the given bundles, then
     * generation logs from every file the resource store lists, appended after them. The result
     * keeps the fragment file's version. Any exception on the way, an IOException from reading
     * included, is caught, so the caller gets a version 1 JSON file holding only the logged
     * failure event.
     */
    public String getInternalLogsJson(int bundleGeneration, List<String> bundles, long generationTimestamp) throws IOException {
        try {
            List<String> fragmentBundlesFilePaths = getPaths(DataType.InternalLogs, bundleGeneration, bundles);
            InternalLogFile fragmentInternalLogFile = mFragmentInternalLogsManager.getInternalLogFile(fragmentBundlesFilePaths, generationTimestamp);

            // Generation files are read with a generation timestamp of 0, the same value
            // setGenerationEventFilePath opens them with.
            List<String> generationBundlesFilePaths = getPaths(JalvibexEnvironment.getInstance().getResourceStore().getSortedGenerationsLogFiles(true));
            InternalLogFile generationInternalLogFile = mGenerationInternalLogsManager.getInternalLogFile(generationBundlesFilePaths, 0);

            // Appending in place keeps fragment logs first and generation logs after them in the
            // serialized list.
            fragmentInternalLogFile.logs.addAll(generationInternalLogFile.logs);

            return JalvibexEnvironment.getInstance().getGson().toJson(fragmentInternalLogFile);
        }
        catch (Exception ex) {
            // logException returns the event it logged, scoped to Generation, which becomes the
            // only entry of the fallback file.
            InternalLogEvent exceptionLogEvent = LogWrapper.logException(sLogTag, "Failed to get internal log for sending", ex, Scope.Generation);
            InternalLogFile exceptionLogFile = new InternalLogFile();
            exceptionLogFile.version = 1;
            exceptionLogFile.logs = new ArrayList<>();
            exceptionLogFile.logs.add(exceptionLogEvent);

            return JalvibexEnvironment.getInstance().getGson().toJson(exceptionLogFile);
        }
    }

    public void addSystemEvent(GeneralEvent event, boolean isStartEvent) {
        mSystemEventsManager.addEvent(event, isStartEvent);
    }

    public void writeSystemEventsToFile(int bundleGeneration, List<String> bundles, long generationTimestamp, String eventFile)  throws IOException {
        mSystemEventsManager.writeEventsToFile(getPaths(DataType.SystemGeneralEvents, bundleGeneration, bundles), generationTimestamp, eventFile);
    }

    public void writeUserEventsToFile(int bundleGeneration, List<String> bundles, long generationTimestamp, String eventFile)  throws IOException {
        mUserEventsManager.writeEventsToFile(getPaths(DataType.UserGeneralEvents, bundleGeneration, bundles), generationTimestamp, eventFile);
    }

    @Override
    public void addUserEvent(GeneralEvent event) {
        mUserEventsManager.addEvent(event, false);
    }

    @Override
    public boolean addUserTraceEvent(String traceName, TraceEvent traceValue) {
        return mUserTracesManager.addTrace(traceName, traceValue);
    }

    public void writeUserTracesToFile(int bundleGeneration, List<String> bundles, long generationTimestamp, String eventFile)  throws IOException {
        mUserTracesManager.writeEventsToFile(getPaths(DataType.UserTraces, bundleGeneration, bundles), generationTimestamp, eventFile);
    }

    public Object getLastSystemTraceValue(String traceName) {
        return mSystemTracesManager.getLastTraceValue(traceName);
    }

    /**
     * Returns the store's boolean result unchanged, as addUserTraceEvent does for user traces.
     */
    public boolean addSystemTrace(String traceName, TraceEvent traceValue) {
        return mSystemTracesManager.addTrace(traceName, traceValue);
    }

    public void writeSystemTracesToFile(int bundleGeneration, List<String> bundles, long generationTimestamp, String eventFile)  throws IOException {
        mSystemTracesManager.writeEventsToFile(getPaths(DataType.SystemTraces, bundleGeneration, bundles), generationTimestamp, eventFile);
    }

    public void setSystemTracesListener(TracesListener listener) {
        mSystemTracesManager.setListener(listener);
    }

    public void setSystemTracesProvider(TracesProvider tracesProvider) {
        mSystemTracesManager.setTracesProvider(tracesProvider);
    }

    /**
     * Keeps array order, so generation files are read in the order the resource store returned
     * them.
     */
    private List<String> getPaths(File[] files) {
        List<String> paths = new ArrayList<>(files.length);

        for (File file : files) {
            paths.add(file.getPath());
        }

        return paths;
    }

    /**
     * One path per bundle in list order, all for the same data type and generation; an empty
     * bundle list gives an empty path list. E.g. Logs, generation 3 and bundles [a, b] give
     * getLogsFilePath(3, a) then getLogsFilePath(3, b).
     */
    private List<String> getPaths(DataType dataType, int bundleGeneration, List<String> bundles) {
        ResourceStore resourceStore = JalvibexEnvironment.getInstance().getResourceStore();
        List<String> paths = new ArrayList<>(bundles.size());

        for (int i = 0; i < bundles.size(); i++) {
            paths.add(DataType.getFilePath(dataType, resourceStore, bundleGeneration, bundles.get(i)));
        }

        return paths;
    }

    /**
     * Registers ten system traces, three typed String (view, network, app_state) and seven typed
     * Number; a new Trace is built for each call rather than changing one already registered.
     */
    private void registerSystemTraces() {
        Trace templateTrace = new Trace()
                .withType(Trace.Type.String.toString())
                .withName("view");

        mSystemTracesManager.registerTrace(templateTrace);

        templateTrace = new Trace()
                .withType(Trace.Type.Number.toString())
                .withName("cpu");

        mSystemTracesManager.registerTrace(templateTrace);

        templateTrace = new Trace()
                .withType(Trace.Type.Number.toString())
                .withName("app_cpu");

        mSystemTracesManager.registerTrace(templateTrace);

        templateTrace = new Trace()
                .withType(Trace.Type.Number.toString())
                .withName("ram_mem_system_free");

        mSystemTracesManager.registerTrace(templateTrace);

        templateTrace = new Trace()
                .withType(Trace.Type.Number.toString())
                .withName("disk_mem_free");

        mSystemTracesManager.registerTrace(templateTrace);

        templateTrace = new Trace()
                .withType(Trace.Type.Number.toString())
                .withName("sd_card_total");

        mSystemTracesManager.registerTrace(templateTrace);

        templateTrace = new Trace()
                .withType(Trace.Type.Number.toString())
                .withName("sd_card_free");

        mSystemTracesManager.registerTrace(templateTrace);

        templateTrace = new Trace()
                .withType(Trace.Type.String.toString())
                .withName("network");

        mSystemTracesManager.registerTrace(templateTrace);

        templateTrace = new Trace()
                .withType(Trace.Type.String.toString())
                .withName("app_state");

        mSystemTracesManager.registerTrace(templateTrace);

        templateTrace = new Trace()
                .withType(Trace.Type.Number.toString())
                .withName("orientation");

        mSystemTracesManager.registerTrace(templateTrace);
    }

    /**
     * Keys both the store map and the path lookup; each constant pairs with one store field and
     * one resource store path getter.
     */
    private enum DataType {
        UserTraces,
        SystemTraces,
        TouchEvents,
        UserGeneralEvents,
        SystemGeneralEvents,
        Logs,
        InternalLogs,
        NetworkEvents;

        /**
         * The switch covers all eight constants, so the null start value is returned only for a
         * constant added without a case; a null dataType throws inside the switch.
         */
        public static String getFilePath(DataType dataType, ResourceStore resourceStore, int bundleGeneration, String bundleName) {
            String eventFilePath = null;

            switch (dataType) {
                case UserTraces:
                    eventFilePath = resourceStore.getUserTracesFilePath(bundleGeneration, bundleName);
                    break;

                case SystemTraces:
                    eventFilePath = resourceStore.getSystemTracesFilePath(bundleGeneration, bundleName);
                    break;

                case TouchEvents:
                    eventFilePath = resourceStore.getTouchesFilePath(bundleGeneration, bundleName);
                    break;

                case UserGeneralEvents:
                    eventFilePath = resourceStore.getUserGeneralEventsFilePath(bundleGeneration, bundleName);
                    break;

                case SystemGeneralEvents:
                    eventFilePath = resourceStore.getSystemGeneralEventsFilePath(bundleGeneration, bundleName);
                    break;

                case Logs:
                    eventFilePath = resourceStore.getLogsFilePath(bundleGeneration, bundleName);
                    break;

                case InternalLogs:
                    eventFilePath = resourceStore.getInternalLogsFilePath(bundleGeneration, bundleName);
                    break;

                case NetworkEvents:
                    eventFilePath = resourceStore.getNetworkEventsFilePath(bundleGeneration, bundleName);
                    break;

            }

            return eventFilePath;
        }
    }

    /**
     * toString gives the lower-case string, not the constant name, e.g. Active prints as active.
     */
    public enum Capture {
        Paused("paused"),
        Active("active");

        private String mStringValue;

        Capture(String stringValue) {
            mStringValue = stringValue;
        }

        @Override
        public String toString() {
            return mStringValue;
        }
    }

    public enum AppState {
        Foreground("foreground"),
        Background("background");

        private String mStringValue;

        AppState(String stringValue) {
            mStringValue = stringValue;
        }

        @Override
        public String toString() {
            return mStringValue;
        }

        /**
         * Inverse of toString with a case-sensitive match: foreground finds Foreground, but
         * Foreground finds nothing; no match or a null argument returns null.
         */
        public static AppState fromStringValue(String stringValue) {
            AppState[] values = AppState.values();

            for (AppState value : values) {
                if (value.toString().equals(stringValue)) {
                    return value;
                }
            }

            return null;
        }
    }
}
