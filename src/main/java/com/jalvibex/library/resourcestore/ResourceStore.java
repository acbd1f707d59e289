/*
 * Maps capture artifacts to paths under a "capture" folder on external or internal storage, with
 * one numbered subfolder per bundle generation: video fragments, the per-fragment trace, event and
 * log files, bundle info and the final merged outputs. The current generation lives in an
 * AtomicInteger that is seeded from and written back to preferences, and it is the default
 * generation for most path builders. Three choosePath overloads turn a name, an optional
 * generation and an optional storage type into a path. Video fragment cleanup runs on the shared
 * storage worker. It trims fragments either by their summed duration (taken from the current video
 * info map) or by a timestamp cutoff, and it deletes each fragment's companion files and its map
 * entry. Deletions hold mFilesSyncObject, while the path and put methods lock the instance.
 */
package com.jalvibex.library.resourcestore;

import android.Manifest;
import android.content.Context;
import android.os.Environment;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.RequestPermissionsActivity;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.StorageType;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.CompareUtils;
import com.jalvibex.library.util.LogWrapper;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class ResourceStore {

    /**
     * Tag passed to LogWrapper by every log call in this class.
     */
    private static final String sLogTag = ResourceStore.class.getSimpleName();

    /**
     * Fragment names are "videoFragment_<timestamp>.<ext>". The list filter matches on this
     * prefix, and getFileTimestamp reads the digits after its underscore.
     */
    private static final String VIDEO_FRAGMENT_NAME_BASE = "videoFragment_";
    private static final String DATA_FOLDER_NAME = "capture";
    /**
     * Generation log names start with this prefix, and getSortedGenerationLogFiles lists only
     * files that match it.
     */
    private static final String GENERATION_LOG_NAME_BASE = "log_";
    private static final boolean REMOVE_GENERATIONS = true;

    /**
     * Lock held by removeGeneration and removeVideoFragment so that deleting a whole generation
     * folder never interleaves with deleting single fragments. It is separate from the instance
     * monitor taken by the synchronized methods.
     */
    private final Object mFilesSyncObject = new Object();

    /**
     * Both roots end with "/", so a generation number is appended directly, e.g. root + 3 gives
     * ".../capture/3".
     */
    private String mExternalStoragePathFirstSegment;
    private String mInternalStoragePathFirstSegment;

    /**
     * Generation used when a caller gives none, including by the delayed cleanup tasks, which read
     * it when they run rather than when they are scheduled.
     */
    private AtomicInteger mCurrentBundleGeneration;

    private JalvibexPreferences mPreferences;

    /**
     * Handle of the last delayed cleanup, kept so that scheduleRemovingOldVideoFragments does not
     * queue a second one while it is still pending.
     */
    private ScheduledFuture mRemoveOldVideoFragmentsFuture;

    public ResourceStore(Context context, JalvibexPreferences preferences) {
        // The external root is built from the context's package name under Android/data, and the
        // internal root from the app's files directory.
        mExternalStoragePathFirstSegment = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/" + DATA_FOLDER_NAME + "/";
        mInternalStoragePathFirstSegment = context.getFilesDir().getPath()  + "/" + DATA_FOLDER_NAME + "/";

        mPreferences = preferences;
        // Resumes from the generation persisted by increaseBundleGeneration in an earlier run.
        mCurrentBundleGeneration = new AtomicInteger(preferences.getCurrentGeneration());
    }

    /**
     * External only when the settings flag is on and the medium is mounted. The write permission
     * is not checked here.
     */
    public StorageType getActiveStorageType() {
        return useExternalStorage() ? StorageType.External : StorageType.Internal;
    }

    /**
     * Wraps to 0 at Integer.MAX_VALUE instead of overflowing to a negative folder name. The check
     * and the increment are separate atomic steps, so the method as a whole is not atomic across
     * threads.
     */
    public void increaseBundleGeneration(){
        if(mCurrentBundleGeneration.get() == Integer.MAX_VALUE){
            mCurrentBundleGeneration.set(0);
        }
        else{
            mCurrentBundleGeneration.getAndIncrement();
        }

        // Persists the new value so the next construction starts from it.
        mPreferences.putCurrentGeneration(mCurrentBundleGeneration.get());

        LogWrapper.info(sLogTag, "increase Bundle Generation to" + mCurrentBundleGeneration);
    }

    public int getCurrentBundleGeneration(){
        return mCurrentBundleGeneration.get();
    }

    /**
     * Returns null when external storage is not mounted. Otherwise the path is a fixed folder that
     * does not depend on the context package name.
     */
    public String getAppIdFilePath(){
        if(!canWriteToExternalStorage()){
            return null;
        }
        return Environment.getExternalStorageDirectory() + "/Android/data/com.jalvibex.library/.jalvibex";
    }

    public String getLogcatFilePath(){
        // Resolved under the current generation on whichever storage useExternalStorage selects at
        // call time.
        return choosePath("logcat.txt", mCurrentBundleGeneration.get());
    }

    public void putBundleInfo(int generation, SendBundleInfo sendBundleInfo) throws IOException {
        // Writes to the active storage chosen by the two-argument choosePath, while getBundleInfo
        // reads from an explicit storage type. The two agree only when the caller passes the type
        // that was active at write time.
        String filePath = choosePath(getBundleInfoFileName(), generation);
        String json = JalvibexEnvironment.getInstance().getGson().toJson(sendBundleInfo);
        // Overwrites any existing file. The JSON comes from the shared Gson instance held by
        // JalvibexEnvironment.
        FileUtils.write(new File(filePath), json);
    }

    public SendBundleInfo getBundleInfo(int generation, StorageType storageType) throws IOException {
        // When storageType is null, the three-argument choosePath picks external only if it is
        // mounted and the permission is granted.
        String filePath = choosePath(getBundleInfoFileName(), generation, storageType);
        String json = FileUtils.readFileToString(new File(filePath));
        return JalvibexEnvironment.getInstance().getGson().fromJson(json, SendBundleInfo.class);
    }

    public void putCreateIssueRequest(int generation, StorageType storageType, CreateIssueRequest createIssueRequest) throws IOException {
        String filePath = choosePath(getCreateIssueRequestFileName(), generation, storageType);
        String json = JalvibexEnvironment.getInstance().getGson().toJson(createIssueRequest);
        // The append flag is false, so an earlier request in the same generation is replaced.
        FileUtils.write(new File(filePath), json, false);
    }

    public CreateIssueRequest getCreateIssueRequest(int generation, StorageType storageType) throws IOException {
        String filePath = choosePath(getCreateIssueRequestFileName(), generation, storageType);
        // Throws IOException if the file was never written for that generation and storage.
        String json = FileUtils.readFileToString(new File(filePath));
        return JalvibexEnvironment.getInstance().getGson().fromJson(json, CreateIssueRequest.class);
    }

    public String getSystemTracesFilePath(int generation, String videoFileName) {
        // Companion files sit in the same generation folder as their fragment and take its
        // timestamp.
        return choosePath(getSystemTracesFileName(videoFileName), generation);
    }

    public String getSystemTracesFileName(String videoFileName) {
        // Example: "videoFragment_1700.mp4" gives "systemTraces_1700", with no extension. A name
        // without a numeric tail gives "systemTraces_-1".
        return "systemTraces_" + getFileTimestamp(videoFileName);
    }

    public String getUserTracesFilePath(int generation, String videoFileName) {
        return choosePath(getUserTracesFileName(videoFileName), generation);
    }

    public String getUserTracesFileName(String videoFileName) {
        return "userTraces_" + getFileTimestamp(videoFileName);
    }

    public String getUserGeneralEventsFilePath(int generation, String videoFileName) {
        return choosePath(getUserGeneralEventsFileName(videoFileName), generation);
    }

    public String getUserGeneralEventsFileName(String videoFileName) {
        return "userGeneralEvents_" + getFileTimestamp(videoFileName);
    }

    public String getLogsFilePath(int generation, String videoFileName) {
        return choosePath(getLogsFileName(videoFileName), generation);
    }

    public String getLogsFileName(String videoFileName) {
        return "logs_" + getFileTimestamp(videoFileName);
    }

    public String getNetworkEventsFilePath(int generation, String videoFileName) {
        return choosePath(getNetworkEventsFileName(videoFileName), generation);
    }

    public String getNetworkEventsFileName(String videoFileName) {
        return "network_events_" + getFileTimestamp(videoFileName);
    }

    public String getInternalLogsFilePath(int generation, String videoFileName) {
        return choosePath(getInternalLogsFileName(videoFileName), generation);
    }

    public String getInternalLogsFileName(String videoFileName) {
        return "internal_logs_" + getFileTimestamp(videoFileName);
    }

    public String getGenerationInternalLogsFilePath(String generationName) {
        // A null generation puts the file directly in the data folder root, not in a generation
        // subfolder.
        return choosePath(GENERATION_LOG_NAME_BASE + generationName, null);
    }

    public File[] getSortedGenerationsLogFiles(boolean ascending){
        // Lists generation logs in the root of the currently active storage.
        return getSortedGenerationLogFiles(getDataFolderPath(), ascending);
    }

    /**
     * Sorts ascending by name timestamp and deletes every file except the last, i.e. the newest.
     * With no files the loop bound is -1 and nothing runs.
     */
    public void removeOldGenerationsInternalLogs(StorageType storageType){
        File[] generationLogFiles = getSortedGenerationLogFiles((storageType==StorageType.External) ?mExternalStoragePathFirstSegment : mInternalStoragePathFirstSegment, true);
        for(int i = 0; i < generationLogFiles.length -1; ++i){
            com.jalvibex.library.util.FileUtils.deleteFile(generationLogFiles[i]);
        }
    }

    public String getSystemGeneralEventsFilePath(int generation, String videoFileName) {
        return choosePath(getSystemGeneralEventsFileName(videoFileName), generation);
    }

    public String getSystemGeneralEventsFileName(String videoFileName) {
        return "systemGeneralEvents_" + getFileTimestamp(videoFileName);
    }

    public String getTouchesFilePath(int generation, String videoFileName) {
        return choosePath(getTouchesFileName(videoFileName), generation);
    }

    public String getTouchesFileName(String videoFileName) {
        return "touches_" + getFileTimestamp(videoFileName);
    }

    public String getBundlePath(int generation, StorageType storageType) {
        return choosePath("bundle.zip", generation, storageType);
    }

    public String getBundleManifestPath(int generation, StorageType storageType) {
        return choosePath("manifest.json", generation, storageType);
    }

    public String getPlaceholderPath(String extension, int count) {
        // MessageFormat formats count with locale grouping, so 1234 becomes "1,234" in an English
        // locale. The file goes in the data folder root.
        return choosePath(MessageFormat.format("placeholder_{0}.{1}", count, extension), null);
    }

    /**
     * Deletes every fragment of the generation, together with its companion files and video info
     * entries. External storage is touched only when writable and permitted, internal always.
     */
    public void removeGenerationVideoFragments(int generation, String extension) {
        if (canWriteToExternalStorageWithPermissionCheck()) {
            removeVideoFragments(mExternalStoragePathFirstSegment + generation, extension);
        }

        removeVideoFragments(mInternalStoragePathFirstSegment + generation, extension);
    }

    /**
     * Holds the file lock so fragment removals cannot run mid-delete. Returns false only when a
     * delete throws IOException, and in that case the internal folder may not have been attempted.
     */
    public boolean removeGeneration(int generation) {
        try {
            synchronized (mFilesSyncObject) {
                if (canWriteToExternalStorageWithPermissionCheck()) {
                    FileUtils.deleteDirectory(new File(mExternalStoragePathFirstSegment + generation));
                }

                FileUtils.deleteDirectory(new File(mInternalStoragePathFirstSegment + generation));

                return true;
            }
        }
        catch (IOException ex) {
            LogWrapper.logException(sLogTag, "Failed to remove directory for generation " + generation, ex, Scope.Generation);
        }

        return false;
    }

    /**
     * Both lists are sorted newest first, so element 0 is each storage's most recent fragment.
     */
    public String[] getVideoFragmentFiles(int generation, String extension) {
        File[] fragmentsFromInternalStorage = getSortedVideoFragmentFiles(mInternalStoragePathFirstSegment + generation, extension, false);
        File[] fragmentsFromExternalStorage = getSortedVideoFragmentFiles(mExternalStoragePathFirstSegment + generation, extension, false);

        File[] fragments;
        String storagePath;
        // The storage whose newest fragment was modified most recently wins, and ties go to
        // internal. Example: internal newest at 5000 against no external fragments (-1) selects
        // internal.
        if (getLastModified(fragmentsFromInternalStorage) >= getLastModified(fragmentsFromExternalStorage)) {
            fragments = fragmentsFromInternalStorage;
            storagePath = mInternalStoragePathFirstSegment + generation;
        }
        else {
            fragments = fragmentsFromExternalStorage;
            storagePath = mExternalStoragePathFirstSegment + generation;
        }

        // On a newest-first list the keep count is a prefix length, so only the most recent
        // fragments that fit in the maximum final duration are returned.
        String[] fragmentPaths = getPaths(fragments, getKeepVideoFragmentsCount(storagePath, fragments));
        // Reversing after trimming keeps the newest fragments and then orders them earliest to
        // latest.
        ArrayUtils.reverse(fragmentPaths); /* Order from earlier to later */
        return fragmentPaths;
    }

    /**
     * Synchronized with put, exists, clean and getBitmapFile. A cleanup request only schedules a
     * delayed task and does not delete anything before returning.
     */
    public synchronized String getVideoFragmentPath(long timestamp, String extension, boolean cleanNeeded) {
        if (cleanNeeded) {
            scheduleRemovingOldVideoFragments(extension);
        }
        // The fragment goes into the current generation on the active storage.
        return choosePath(getVideoFragmentFileName(timestamp, extension), mCurrentBundleGeneration.get());
    }

    public String getFinalVideoPath(int generation, StorageType storageType) {
        // The extension comes from the current video settings, so changing it later changes the
        // path this returns.
        return choosePath(getFinalVideoFileName(JalvibexEnvironment.getInstance().getVideoSettings().getFileExtension()), generation, storageType);
    }

    public String getFinalTouchesFilePath(int generation, StorageType storageType) {
        return choosePath(getFinalTouchesFileName(), generation, storageType);
    }

    public String getFinalSystemTracesFilePath(int generation, StorageType storageType) {
        return choosePath(getSystemTracesFileName(), generation, storageType);
    }

    public String getFinalUserTracesFilePath(int generation, StorageType storageType) {
        return choosePath(getFinalUserTracesFileName(), generation, storageType);
    }

    public String getFinalUserEventsFilePath(int generation, StorageType storageType) {
        return choosePath(getFinalUserEventsFileName(), generation, storageType);
    }

    public String getFinalSystemEventsFilePath(int generation, StorageType storageType) {
        return choosePath(getFinalSystemEventsFileName(), generation, storageType);
    }

    public String getFinalLogsFilePath(int generation, StorageType storageType) {
        return choosePath(getFinalLogsFileName(), generation, storageType);
    }

    public String getFinalInternalLogsFilePath(int generation, StorageType storageType) {
        return choosePath(getFinalInternalLogsFileName(), generation, storageType);
    }

    public String getFinalNetworkEventsFilePath(int generation, StorageType storageType) {
        return choosePath(getFinalNetworkEventsFileName(), generation, storageType);
    }

    public String getFinalCrashFilePath(int generation, StorageType storageType) {
        return choosePath(getCrashFileName(), generation, storageType);
    }

    public synchronized void put(String filePath, byte[] content) throws Exception {
        // Drops everything up to and including the first '/', e.g. "abc/img/x.png" becomes
        // "img/x.png". Deeper folders stay and are created on write.
        int indexOfPathSeparator = filePath.indexOf('/');
        if (indexOfPathSeparator != -1) {
            filePath = filePath.substring(indexOfPathSeparator + 1);
        }
        String finalPathSegment = getFinalPathSegment(filePath);
        // Falls back to internal storage when external is disabled, unmounted or fails. The
        // internal write can throw.
        if (!putToExternalStorage(finalPathSegment, content)) {
            putToInternalStorage(finalPathSegment, content);
        }
    }

    public synchronized File getBitmapFile(String cloudPath) {
        // Returns the external file only if it already exists, otherwise the internal path, which
        // may not exist.
        String finalPathSegment = getFinalPathSegment(cloudPath);
        return getFile(finalPathSegment);
    }

    public synchronized boolean exists(String cloudPath) {
        String finalPathSegment = getFinalPathSegment(cloudPath);
        File file = getFile(finalPathSegment);
        return file.exists();
    }

    /**
     * Empties both roots but keeps the root folders themselves, generation folders included.
     */
    public synchronized void clean() {
        File externalDir = new File(mExternalStoragePathFirstSegment);
        if (externalDir.exists()) {
            try {
                FileUtils.cleanDirectory(externalDir);
            }
            catch (IOException ex) {
                // Failures on external storage are ignored.
            }
        }

        File internalDir = new File(mInternalStoragePathFirstSegment);
        if (internalDir.exists()) {
            try {
                FileUtils.cleanDirectory(internalDir);
            }
            catch (IOException ex) {
                LogWrapper.logException(sLogTag, "Failed to clean resource storage directory on internal storage.", ex, Scope.Generation);
            }
        }
    }

    private String choosePath(String fileName) {
        return choosePath(fileName, mCurrentBundleGeneration.get());
    }

    /**
     * The root comes from useExternalStorage, which checks the settings flag and mount state but
     * not the permission.
     */
    private String choosePath(String fileName, Integer generation) {
        final String dataFolderPath = getDataFolderPath();
        if (generation == null) {
            return FilenameUtils.concat(dataFolderPath, fileName);
        }
        // Integer.toString keeps MessageFormat from grouping the number, so generation 12345 stays
        // "12345" instead of "12,345".
        return MessageFormat.format("{0}{1}/{2}", dataFolderPath, Integer.toString(generation), fileName);
    }

    private String choosePath(String fileName, Integer generation, StorageType storageType) {
        String dataFolderPath;

        if (storageType == null) {
            // A null type ignores the settings flag and depends on mount state and permission
            // only, unlike getDataFolderPath.
            dataFolderPath = canWriteToExternalStorageWithPermissionCheck() ?
                    mExternalStoragePathFirstSegment :
                    mInternalStoragePathFirstSegment;
        }
        else if (storageType == StorageType.External) {
            dataFolderPath = mExternalStoragePathFirstSegment;
        }
        else {
            dataFolderPath = mInternalStoragePathFirstSegment;
        }

        if (generation == null) {
            return FilenameUtils.concat(dataFolderPath, fileName);
        }
        return MessageFormat.format("{0}{1}/{2}", dataFolderPath, Integer.toString(generation), fileName);
    }

    private String getDataFolderPath() {
        return useExternalStorage() ? mExternalStoragePathFirstSegment : mInternalStoragePathFirstSegment;
    }

    private boolean useExternalStorage() {
        // Both the settings flag and a read-write mount are required.
        return JalvibexEnvironment.getInstance().getGeneralSettings().isUseSdCard() && canWriteToExternalStorage();
    }

    /**
     * Copies the first count paths. count must not exceed files.length.
     */
    private String[] getPaths(File[] files, int count) {
        String[] result = new String[count];
        for (int i = 0; i < count; ++i) {
            result[i] = files[i].getPath();
        }

        return result;
    }

    /**
     * The caller sorts the array newest first, so element 0 gives the most recent modification
     * time. An empty or null array gives -1, which loses to any real file.
     */
    private long getLastModified(File[] files) {
        if (CollectionUtils.isNullOrEmpty(files)) {
            return -1;
        }

        return files[0].lastModified();
    }

    private void scheduleRemovingOldVideoFragments(final String extension) {
        // While an earlier task has not finished, further requests are dropped. This way repeated
        // calls within the delay collapse into one cleanup.
        if (mRemoveOldVideoFragmentsFuture != null) {
            if (!mRemoveOldVideoFragmentsFuture.isDone()) {
                // A removal task is already pending.
                return;
            }
        }

        // Runs on the storage worker 5 seconds later. The only caller is the synchronized
        // getVideoFragmentPath, so this check-then-assign is not raced.
        mRemoveOldVideoFragmentsFuture = JalvibexEnvironment.getInstance().getStorageWorker().schedule(
                new Runnable() {
                    @Override
                    public void run() {
                        removeOldVideoFragments(mCurrentBundleGeneration.get(), extension);
                    }
                }, 5, TimeUnit.SECONDS);
    }

    private void removeOldVideoFragments(int generation, String extension) {
        if(canWriteToExternalStorageWithPermissionCheck()) {
            removeOldVideoFragments(mExternalStoragePathFirstSegment + generation, extension);
        }
        removeOldVideoFragments(mInternalStoragePathFirstSegment + generation, extension);

    }

    /**
     * The fragments are newest first. The kept prefix stays and every older fragment is deleted
     * along with its companion files.
     */
    private void removeOldVideoFragments(String dataFolderPath, String extension) {
        File[] fragments = getSortedVideoFragmentFiles(dataFolderPath, extension, false);
        int firstRemoveIndex = getKeepVideoFragmentsCount(dataFolderPath, fragments);
        for (int i = firstRemoveIndex; i < fragments.length; ++i) {
            removeVideoFragment(fragments[i], dataFolderPath, false);
        }
    }

    /**
     * Walks newest first, adding durations, and returns the index at which the running total has
     * already reached the maximum. Example: a 30 s max and durations of 10, 15, 8 and 4 s give
     * totals 0, 10000, 25000 and 33000 before each step, so the method returns 3. The fragment
     * that crosses the limit is still kept.
     */
    private int getKeepVideoFragmentsCount(String dataFolderPath, File[] fragments) {
        long currentDuration = 0;
        for (int i = 0; i < fragments.length; ++i) {
            if (currentDuration >= JalvibexEnvironment.getInstance().getVideoSettings().getMaxFinalVideoDurationSec() * 1000L) {
                return i;
            }

            // Uses the same key form as removeVideoFragment, the data folder path joined with the
            // file name. Fragments with no entry or no duration add nothing.
            VideoInfoItem vi = JalvibexEnvironment.getInstance().getCurrentVideoInfo().get(
                    getFilePathAsKey(dataFolderPath, fragments[i]));
            if (vi == null) {
                continue;
            }

            if (vi.DurationMs != null) {
                currentDuration += vi.DurationMs;
            }
        }

        // Reached when the limit is never hit, so every fragment is kept.
        return fragments.length;
    }

    /**
     * Scheduled with no delay and with no duplicate check, unlike the duration-based cleanup, so
     * overlapping calls each run.
     */
    public void removeOldFragmentsAsync(final String extension,
                                        final long lastCuttingTimestamp,
                                        final boolean removeOnlyVideo) {
        JalvibexEnvironment.getInstance().getStorageWorker().schedule(
                new Runnable() {
                    @Override
                    public void run() {
                        removeOldVideoFragments(extension, lastCuttingTimestamp,
                                removeOnlyVideo);
                    }
                }, 0, TimeUnit.SECONDS);
    }

    private void removeOldVideoFragments(String extension,
                                         long lastCuttingTimestamp,
                                         boolean removeOnlyVideo) {
        if(canWriteToExternalStorageWithPermissionCheck()) {
            // Concatenating the AtomicInteger uses its toString, which is the current generation
            // value at run time.
            removeOldVideoFragments(mExternalStoragePathFirstSegment
                    + mCurrentBundleGeneration, extension, lastCuttingTimestamp, removeOnlyVideo);
        }
        removeOldVideoFragments(mInternalStoragePathFirstSegment
                + mCurrentBundleGeneration, extension, lastCuttingTimestamp, removeOnlyVideo);
    }

    private void removeOldVideoFragments(String dataFolderPath, String extension,
                                         long lastCuttingTimestamp,
                                         boolean removeOnlyVideo) {
        // The fragments are oldest first, so the loop can stop at the first one that is newer than
        // the cutoff.
        File[] fragments = getSortedVideoFragmentFiles(dataFolderPath, extension, true);
        for (int i = 0; i < fragments.length; ++i) {
            // A fragment whose timestamp equals the cutoff is deleted. Unparseable names give -1,
            // sort first and are always deleted.
            if (getFileTimestamp(fragments[i].getName()) > lastCuttingTimestamp) {
                break;
            }
            removeVideoFragment(fragments[i], dataFolderPath, removeOnlyVideo);
        }
    }

    private void removeVideoFragments(String dataFolderPath, String extension) {
        // Every matching fragment is removed. The order only affects the log sequence.
        File[] fragments = getSortedVideoFragmentFiles(dataFolderPath, extension, true);

        for (int i = 0; i < fragments.length; ++i) {
            removeVideoFragment(fragments[i], dataFolderPath, false);
        }
    }

    private void removeVideoFragment(File videoFragment, String dataFolderPath, boolean removeOnlyVideo) {
        // Holds the file lock for the whole set of deletions so removeGeneration cannot delete the
        // folder partway through.
        synchronized (mFilesSyncObject) {
            LogWrapper.info(sLogTag, "Remove fragment with path [" + videoFragment.getPath() + "]");

            com.jalvibex.library.util.FileUtils.deleteFile(videoFragment);

            // Companion names come from the fragment's timestamp, e.g. "videoFragment_1700.mp4"
            // maps to "touches_1700" and so on in the same folder.
            if (!removeOnlyVideo) {
                // Remove touches file if it exists.
                com.jalvibex.library.util.FileUtils.deleteFile(FilenameUtils.concat(
                        FilenameUtils.getPath(videoFragment.getPath()),
                        getTouchesFileName(videoFragment.getName())));

                // Remove system traces file if it exists.
                com.jalvibex.library.util.FileUtils.deleteFile(FilenameUtils.concat(
                        FilenameUtils.getPath(videoFragment.getPath()),
                        getSystemTracesFileName(videoFragment.getName())));

                // Remove user traces file if it exists.
                com.jalvibex.library.util.FileUtils.deleteFile(FilenameUtils.concat(
                        FilenameUtils.getPath(videoFragment.getPath()),
                        getUserTracesFileName(videoFragment.getName())));

                // Remove system events file if it exists.
                com.jalvibex.library.util.FileUtils.deleteFile(FilenameUtils.concat(
                        FilenameUtils.getPath(videoFragment.getPath()),
                        getSystemGeneralEventsFileName(videoFragment.getName())));

                // Remove user events file if it exists.
                com.jalvibex.library.util.FileUtils.deleteFile(FilenameUtils.concat(
                        FilenameUtils.getPath(videoFragment.getPath()),
                        getUserGeneralEventsFileName(videoFragment.getName())));

                // Remove logs file if it exists.
                com.jalvibex.library.util.FileUtils.deleteFile(FilenameUtils.concat(
                        FilenameUtils.getPath(videoFragment.getPath()),
                        getLogsFileName(videoFragment.getName())));

                // Remove internal logs file if it exists.
                com.jalvibex.library.util.FileUtils.deleteFile(FilenameUtils.concat(
                        FilenameUtils.getPath(videoFragment.getPath()),
                        getInternalLogsFileName(videoFragment.getName())));
            }

            // The info entry is dropped even when only the video is deleted, so later duration
            // sums skip this fragment.
            JalvibexEnvironment.getInstance().getCurrentVideoInfo().remove(
                    getFilePathAsKey(dataFolderPath, videoFragment));
        }
    }

    private String getFilePathAsKey(String dataFolderPath, File file) {
        // Example: "/root/3" and "videoFragment_1700.mp4" give "/root/3/videoFragment_1700.mp4".
        return FilenameUtils.concat(dataFolderPath, file.getName());
    }

    private File[] getSortedGenerationLogFiles(String dataFolderPath, boolean ascending) {
        // listFiles returns null when the folder is missing or cannot be read, and this becomes an
        // empty array below.
        File[] files = new File(dataFolderPath).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().startsWith(GENERATION_LOG_NAME_BASE);
            }
        });
        if (files != null) {
            Arrays.sort(files, new FilesComparatorByTimestamp(ascending));
        } else {
            files = new File[0];
        }
        return files;
    }

    private File[] getSortedVideoFragmentFiles(String dataFolderPath, final String extension, boolean ascending) {
        try {
            File[] files = new File(dataFolderPath).listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // The extension must match exactly and without a dot, e.g. "mp4", and the name
                    // must carry the fragment prefix.
                    return CompareUtils.equals(FilenameUtils.getExtension(file.getName()), extension) &&
                            file.getName().startsWith(VIDEO_FRAGMENT_NAME_BASE);
                }
            });
            if (files != null) {
                Arrays.sort(files, new FilesComparatorByTimestamp(ascending));
            } else {
                files = new File[0];
            }
            return files;
        }
        catch (Exception ex) {
            LogWrapper.logException(sLogTag, "getSortedVideoFragmentFiles() failed", ex);
            return new File[0];
        }
    }

    private boolean canWriteToExternalStorage() {
        String externalStorageState = Environment.getExternalStorageState();
        // MEDIA_MOUNTED means read-write; a read-only mount reports a different state and fails
        // this.
        return externalStorageState.equals(Environment.MEDIA_MOUNTED);
    }

    private boolean canWriteToExternalStorageWithPermissionCheck() {
        // Adds the runtime WRITE_EXTERNAL_STORAGE grant on top of the mount check. This is used
        // wherever external folders are deleted.
        return canWriteToExternalStorage() && RequestPermissionsActivity.isPermissionGranted(
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void putToInternalStorage(String fileName, byte[] content) throws IOException, IllegalStateException {
        // The name may contain subfolders, which are created before writing.
        File file = new File(mInternalStoragePathFirstSegment + fileName);

        File folder = file.getParentFile();
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                // The failure surfaces to put's caller, since internal storage is the last
                // fallback.
                throw new IllegalStateException("Couldn't create dir: " + folder);
            }
        }

        FileUtils.writeByteArrayToFile(file, content, false);
    }

    /**
     * Reports failure as false instead of throwing, so put can fall back to internal storage.
     */
    private boolean putToExternalStorage(String fileName, byte[] content) {
        if (useExternalStorage()) {
            File file = new File(mExternalStoragePathFirstSegment + fileName);

            File folder = file.getParentFile();
            if (!folder.exists()) {
                if (!folder.mkdirs()) {
                    return false;
                }
            }

            try {
                FileUtils.writeByteArrayToFile(file, content, false);
                return true;
            }
            catch (Exception ex) {
                // skip saving to external if failed.
                return false;
            }
        }

        return false;
    }

    private File getFile(String fileName) {
        // External is preferred only for a file that already exists there.
        if (useExternalStorage()) {
            File externalFile = new File(mExternalStoragePathFirstSegment + fileName);
            if (externalFile.exists()) {
                return externalFile;
            }
        }

        return new File(mInternalStoragePathFirstSegment + fileName);
    }

    private String getVideoFragmentFileName(long timestamp, String extension) {
        // Long.toString keeps MessageFormat from inserting grouping separators into the timestamp.
        return MessageFormat.format(
                "{0}{1}.{2}",
                VIDEO_FRAGMENT_NAME_BASE,
                Long.toString(timestamp),
                extension);
    }

    private long getFileTimestamp(String fileName) {
        // Example: "videoFragment_1700.mp4" gives base "videoFragment_1700" and then "1700". A
        // name with no underscore or a non-digit tail gives -1. A digit string beyond the long
        // range makes parseLong throw NumberFormatException.
        fileName = FilenameUtils.getBaseName(fileName);
        int timestampSeparatorIndex = fileName.lastIndexOf("_");
        if (timestampSeparatorIndex < 0) {
            return -1;
        }
        String timestampString = fileName.substring(timestampSeparatorIndex + 1);
        if (timestampString.length() == 0 || !NumberUtils.isDigits(timestampString)) {
            return -1;
        }

        return Long.parseLong(timestampString);
    }

    // Files naming logic.
    public static String getFinalVideoFileName(String extension) {
        // Final output names take no generation or timestamp, so there is one of each per
        // generation folder.
        return MessageFormat.format("finalVideo.{0}", extension);
    }

    public static String getBundleInfoFileName() {
        return "bundleInfo.json";
    }

    public static String getCrashFileName() {
        return "crash.json";
    }

    public static String getCreateIssueRequestFileName() {
        return "createIssueRequest.json";
    }

    public static String getFinalInternalLogsFileName() {
        return "internal.logs.json";
    }

    public static String getFinalLogsFileName() {
        return "logs.json";
    }

    public static String getFinalNetworkEventsFileName() {
        return "events.network.json";
    }

    private String getFinalPathSegment(String pathSuffix) {
        // Returns its argument unchanged, so put, exists and getBitmapFile use the path as given.
        return pathSuffix;
    }

    public static String getFinalSystemEventsFileName() {
        return "events.system.json";
    }

    public static String getFinalTouchesFileName() {
        return "touches.json";
    }

    public static String getFinalUserEventsFileName() {
        return "events.user.json";
    }

    public static String getFinalUserTracesFileName() {
        return "traces.user.json";
    }

    public static String getSystemTracesFileName() {
        return "traces.system.json";
    }

    /**
     * An inner class so that it can call the outer getFileTimestamp. Names with unparseable
     * timestamps (-1) sort first when ascending and last when descending.
     */
    private class FilesComparatorByTimestamp implements Comparator<File> {
        private boolean mAscending;

        FilesComparatorByTimestamp(boolean ascending) {
            mAscending = ascending;
        }

        @Override
        public int compare(File f1, File f2) {
            long ts1 = getFileTimestamp(f1.getName());
            long ts2 = getFileTimestamp(f2.getName());

            if (mAscending) {
                // CompareUtils.compare orders the two parsed longs. Descending swaps the arguments
                // instead of negating the result.
                return CompareUtils.compare(ts1, ts2);
            } else {
                return CompareUtils.compare(ts2, ts1);
            }
        }
    }
}
