/*
 * Keeps a persisted queue of numbered bundle generations and drives their upload through
 * background tasks with backoff between failed runs. `initialize` loads the saved queue on a
 * thread pool and starts a session task, and the public add methods wait for that load through
 * `finishInitialization` before touching the queue. Each send run works on a deep copy of
 * `mGenerationsToSend`; the state listener writes progress back into the live list by generation
 * number and persists it. Errors gathered in `mErrorsOccurred` decide whether the next run starts
 * at once or after a delay from `mSendTimeouts`, and network or foreground traces also restart
 * sending.
 */
package com.jalvibex.library;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.events.EventsManager;
import com.jalvibex.library.events.TracesListener;
import com.jalvibex.library.send.OnChangeGenerationStateListener;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.task.AsyncTaskResult;
import com.jalvibex.library.task.concrete.CreateSessionTask;
import com.jalvibex.library.task.concrete.PrepareAndSendBundleTask;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.LogWrapper;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.ThreadUtils;
import com.jalvibex.library.util.Timeouts;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SendBundleManager {
    private static final String sLogTag = SendBundleManager.class.getSimpleName();
    /**
     * Used both as the base delay of `mSendTimeouts` and as the fixed delay before retrying a
     * failed save in `SaveGenerationInfoToFilesTask`.
     */
    private static final int SEND_GENERATION_INFO_TIMEOUT_MS = 1000;

    private static SendBundleManager sInstance;

    /**
     * Live queue and also the lock for every read or write of it; entries are matched by
     * `Generation`, not by identity, because send runs only see copies.
     */
    private final ArrayList<GenerationInfo> mGenerationsToSend = new ArrayList<>();
    /**
     * Scratch list that `onChanged` refills with the queue's contents and hands to preferences.
     */
    private final ArrayList<GenerationInfo> mGenerationsBuffer = new ArrayList<>();
    /**
     * Reasons seen since the current send run started; `startSendingBundle` clears it, and
     * `onPostExecute` reads it to choose between an immediate and a delayed next run.
     */
    private final Set<JalvibexException.Reason> mErrorsOccurred = new HashSet<>();
    /**
     * Supplies the delays between failed runs; it is reset only when `mResetTimeouts` is set, and
     * once `isFinished` is true no delayed retry is scheduled.
     */
    private final Timeouts mSendTimeouts = new Timeouts(SEND_GENERATION_INFO_TIMEOUT_MS, 10, 2.0f, true);

    private PrepareAndSendBundleTask mSendBundleTask;
    private CreateSessionTask mCreateSessionTask;
    /**
     * Pending delayed restart from the timer worker, cancelled whenever a new run starts so two
     * runs are not queued for one failure.
     */
    private Future mStartSendingBundleFuture;
    private Context mApp;
    private String mAppToken;
    private boolean mIsInitialized;
    private boolean mIsAppTokenInvalid;
    private InitializeTask mInitializeTask;
    /**
     * Set when new work arrives or the device becomes usable; it makes the next run start with
     * fresh backoff and makes a finished run restart immediately.
     */
    private volatile boolean mResetTimeouts;
    private final Retrofit mJalvibexRetrofit;

    private final OnChangeGenerationStateListener mBundleStateListener = new OnChangeGenerationStateListener() {
        @Override
        public void onChanged(final GenerationInfo generationInfo) {
            // A `Complete` state drops the entry from the queue; any other state and the
            // create-issue response are copied into the live entry, then the whole queue is
            // persisted.
            synchronized (mGenerationsToSend) {
                LogWrapper.info(sLogTag, "Generation " + generationInfo.Generation +
                        " changed to " + generationInfo.BundleState.toString());

                GenerationInfo generationInfoToUpdate = getGenerationInfo(mGenerationsToSend, generationInfo.Generation);

                if (generationInfo.BundleState == GenerationInfo.State.Complete) {
                    mGenerationsToSend.remove(generationInfoToUpdate);
                } else {
                    generationInfoToUpdate.BundleState = generationInfo.BundleState;
                    generationInfoToUpdate.CreateIssueResponse = generationInfo.CreateIssueResponse;
                }

                mGenerationsBuffer.clear();
                mGenerationsBuffer.addAll(mGenerationsToSend);
                JalvibexEnvironment.getInstance().getPreferences().putGenerationInfosToSend(mGenerationsBuffer);
            }
        }

        @Override
        public void onError(final GenerationInfo generationInfo, Exception ex) {
            // The membership test runs before the add, so `reasonErrorOccurred` is true only for
            // the second and later errors of the same reason within one run.
            JalvibexException.Reason reason = getReason(ex);

            boolean reasonErrorOccurred = mErrorsOccurred.contains(reason);

            mErrorsOccurred.add(reason);

            // An unreachable network leaves the generation's error count alone; the recorded
            // reason alone makes the run end with a delayed retry.
            if (reason == JalvibexException.Reason.NetworkUnavailable) {
                return;
            }

            // Only the first `SessionNotInitialized` error of a run posts a session restart, so
            // several failing generations do not each start a task; the generation is not
            // penalised.
            if (reason == JalvibexException.Reason.SessionNotInitialized) {
                if (!reasonErrorOccurred) {
                    ThreadUtils.postToUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startCreateSessionTask();
                        }
                    });
                }

                return;
            }

            // Any other reason, including `None` for unknown exceptions, counts against this
            // generation.
            updateGenerationsOnError(generationInfo, ex);
        }
    };

    private final TracesListener mSystemTracesListener = new TracesListener() {
        @Override
        public void onTrace(String name, Object value) {
            // A trace carries a single name, so at most one of these flags can become true per
            // call.
            boolean isNetworkOn = false;
            boolean isAppInForeground = false;

            if ("network".equals(name)) {
                isNetworkOn = !ObjectUtils.equals(value, DeviceInfoProvider.NetworkStatus.NotReachable.toString());
            }

            if ("app_state".equals(name)) {
                isAppInForeground = EventsManager.AppState.Foreground.toString().equals(value);
            }

            // Waits for the saved queue to load, then restarts on the UI thread with reset
            // backoff; if a run is already active the restart does nothing.
            if (isNetworkOn || isAppInForeground) {
                finishInitialization();

                ThreadUtils.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mResetTimeouts = true;
                        startSendingBundle(true);
                    }
                });
            }
        }
    };

    /**
     * Run by the timer worker after a backoff delay; it hops to the UI thread so the new
     * `AsyncTask` is created and executed there.
     */
    private final Runnable startSendingBundleRunnable = new Runnable() {
        @Override
        public void run() {
            ThreadUtils.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    startSendingBundle(true);
                }
            });
        }
    };

    /**
     * Creates the single instance on first call and returns it afterwards.
     */
    public static SendBundleManager getInstance() {
        if (sInstance == null) {
            sInstance = new SendBundleManager();
        }

        return sInstance;
    }

    /**
     * The base URL comes from the `endpoint` launch option, falling back to the built-in default,
     * with Gson for request and response bodies.
     */
    private SendBundleManager() {
        mJalvibexRetrofit = new Retrofit.Builder()
                .baseUrl(JalvibexEnvironment.getInstance().getStringLaunchOption("endpoint", "https://api.jalvibex.com"))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public TracesListener getSystemTracesHandler() {
        return mSystemTracesListener;
    }

    public CreateSessionTask getCreateSessionTask() {
        return mCreateSessionTask;
    }

    public Retrofit getJalvibexRetrofit() {
        return mJalvibexRetrofit;
    }

    /**
     * A second call is ignored. The token and context stored here are passed to every later
     * session and send task, and the queue load runs in parallel with session creation.
     */
    public void initialize(String appToken, Context app) {
        if (mIsInitialized) {
            return;
        }

        mAppToken = appToken;
        mApp = app;

        mInitializeTask = new InitializeTask();
        mInitializeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        startCreateSessionTask();

        mIsInitialized = true;
    }

    /**
     * A removal needs no saved bundle, so the entry goes into the queue directly in `Cleanup`
     * state and a run with fresh backoff is started unless one is active.
     */
    public void addGenerationToRemove(int generation) {
        finishInitialization();

        GenerationInfo generationInfo = new GenerationInfo(generation, null);
        generationInfo.BundleState = GenerationInfo.State.Cleanup;

        synchronized (mGenerationsToSend) {
            mGenerationsToSend.add(generationInfo);
            mResetTimeouts = true;
            startSendingBundle(true);
        }
    }

    /**
     * The queue gets a copy while the save path works on `generationInfo`; the queued entry only
     * reaches `FormBundle` when `saveGenerationInfoSync` reports it through `onChanged`. Crash
     * bundles are saved on the calling thread, and others on the storage worker.
     */
    public void addGenerationToSend(final SendBundleInfo bundleInfo, int generation) {
        finishInitialization();

        final GenerationInfo generationInfo = new GenerationInfo(
                generation,
                JalvibexEnvironment.getInstance().getResourceStore().getActiveStorageType());


        synchronized (mGenerationsToSend) {
            mGenerationsToSend.add(new GenerationInfo(generationInfo));
        }

        if (bundleInfo.Type == CreateIssueRequest.Type.Crash) {
            // Crash bundles are saved synchronously, with retries
            ThreadUtils.tryToRun(new ThreadUtils.ThrowingRunnable() {
                @Override
                public void run() throws Exception {
                    saveGenerationInfoSync(bundleInfo, generationInfo);
                }
            }, 100, 10, sLogTag);
        } else {
            startSaveGenerationInfoTask(bundleInfo, generationInfo, 0);
        }
    }

    /**
     * Keeps at most one session task alive: a new one starts only when none exists or the previous
     * one has finished.
     */
    private void startCreateSessionTask() {
        if (mCreateSessionTask == null || mCreateSessionTask.getStatus() == AsyncTask.Status.FINISHED) {
            mCreateSessionTask = new CreateSessionTaskSubclass(mApp, mAppToken);
            mCreateSessionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Blocks the caller until `InitializeTask` has loaded the saved queue; if waiting fails for
     * any reason, the queue is loaded from preferences here instead.
     */
    private void finishInitialization() {
        try {
            mInitializeTask.get();
        } catch (Exception e) {
            restoreGenerationsToSend();
        }
    }

    /**
     * Appends the saved entries to whatever is already queued; a null result from preferences
     * means nothing was saved.
     */
    private void restoreGenerationsToSend() {
        synchronized (mGenerationsToSend) {
            ArrayList<GenerationInfo> generationInfosToSend = JalvibexEnvironment.getInstance().getPreferences().getGenerationInfosToSend();

            if (generationInfosToSend != null) {
                mGenerationsToSend.addAll(generationInfosToSend);
            }
        }
    }

    /**
     * A zero timeout saves now on the storage worker. Any other value schedules the save on the
     * timer worker, and after `timeout` ms it posts back to the UI thread and calls this method
     * again with zero.
     */
    private void startSaveGenerationInfoTask(final SendBundleInfo bundleInfo, final GenerationInfo generationInfo, int timeout) {
        if (timeout == 0) {
            new SaveGenerationInfoToFilesTask(bundleInfo, generationInfo)
                    .executeOnExecutor(JalvibexEnvironment.getInstance().getStorageWorker());
        } else {
            JalvibexEnvironment.getInstance().getTimerWorker().schedule(new Runnable() {
                @Override
                public void run() {
                    ThreadUtils.postToUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startSaveGenerationInfoTask(bundleInfo, generationInfo, 0);
                        }
                    });
                }
            }, timeout, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Each run gets its own copies so its state changes reach the live queue only through
     * `mBundleStateListener`.
     */
    private ArrayList<GenerationInfo> getDeepCopy(ArrayList<GenerationInfo> source) {
        ArrayList<GenerationInfo> dest = new ArrayList<>(source.size());

        for (GenerationInfo gi : source) {
            dest.add(new GenerationInfo(gi));
        }

        return dest;
    }

    /**
     * With `continueIfTimedOut` true, a still-running task blocks a new run. `onPostExecute`
     * passes false because `AsyncTask` marks a task `FINISHED` only after `onPostExecute` returns,
     * so the task ending at that moment would otherwise block its own successor.
     */
    private void startSendingBundle(boolean continueIfTimedOut) {
        if (mIsAppTokenInvalid) {
            return;
        }

        if (continueIfTimedOut
                && mSendBundleTask != null
                && mSendBundleTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }

        synchronized (mGenerationsToSend) {
            // An empty queue ends the chain of runs until new work or a trace restarts it.
            if (mGenerationsToSend.size() == 0) {
                return;
            }

            mSendBundleTask = new PrepareAndSendBundleTaskSubclass(getDeepCopy(mGenerationsToSend));

            mErrorsOccurred.clear();

            if (mResetTimeouts) {
                mSendTimeouts.reset();
                mResetTimeouts = false;
            }

            if (mStartSendingBundleFuture != null) {
                mStartSendingBundleFuture.cancel(false);
            }
        }

        mSendBundleTask.setChangeBundleStateListener(mBundleStateListener);
        // The serial executor makes send runs execute one after another even if two get started.
        mSendBundleTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Linear scan returning the first entry with the given generation number, or null when none
     * matches.
     */
    private GenerationInfo getGenerationInfo(List<GenerationInfo> generationInfoCollection, int generation) {
        for (int i = 0; i < generationInfoCollection.size(); ++i) {
            if (generationInfoCollection.get(i).Generation == generation) {
                return generationInfoCollection.get(i);
            }
        }

        return null;
    }

    /**
     * Raises the entry's error count and moves it to the end of the queue. A failure while forming
     * the bundle, or reaching the configured maximum, switches it to `Cleanup`: with a maximum of
     * 3, the third failure does so. The queue is then persisted, and the result is always true.
     */
    private boolean updateGenerationsOnError(GenerationInfo generationInfo, Exception ex) {
        synchronized (mGenerationsToSend) {
            LogWrapper.logException(sLogTag, "Send bundle failed for generation " +
                    generationInfo.Generation, ex, Scope.Generation);

            GenerationInfo generationInfoToUpdate = getGenerationInfo(
                    mGenerationsToSend, generationInfo.Generation);

            ++generationInfoToUpdate.SendErrorCount;

            // Removing and re-adding moves the failed generation behind the others, so the next
            // run tries them first.
            mGenerationsToSend.remove(generationInfoToUpdate);

            if (generationInfo.BundleState == GenerationInfo.State.FormBundle ||
                    generationInfoToUpdate.SendErrorCount >= JalvibexEnvironment.getInstance()
                            .getGeneralSettings().getBundleSendMaxErrors()) {
                generationInfoToUpdate.BundleState = GenerationInfo.State.Cleanup;
            }

            mGenerationsToSend.add(generationInfoToUpdate);
            JalvibexEnvironment.getInstance().getPreferences().putGenerationInfosToSend(mGenerationsToSend);
        }

        return true;
    }

    /**
     * If `putBundleInfo` throws, the state stays unchanged and the listener is not called, so the
     * queued entry keeps its earlier state.
     */
    private void saveGenerationInfoSync(SendBundleInfo bundleInfo, GenerationInfo generationInfo)
            throws IOException {
        JalvibexEnvironment.getInstance().getResourceStore().putBundleInfo(
                generationInfo.Generation, bundleInfo);

        generationInfo.BundleState = GenerationInfo.State.FormBundle;

        mBundleStateListener.onChanged(generationInfo);
    }

    /**
     * Only `UnknownHostException` maps to `NetworkUnavailable`; any other exception that is not a
     * `JalvibexException` becomes `None`.
     */
    private static JalvibexException.Reason getReason(Exception e) {
        if (e instanceof JalvibexException) {
            return ((JalvibexException) e).getReason();
        } else if (e instanceof UnknownHostException) {
            return JalvibexException.Reason.NetworkUnavailable;
        }

        return JalvibexException.Reason.None;
    }

    private class PrepareAndSendBundleTaskSubclass extends PrepareAndSendBundleTask {
        public PrepareAndSendBundleTaskSubclass(List<GenerationInfo> generationsToSend) {
            super(mApp, mAppToken, generationsToSend);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);

            // New work or an error-free run starts the next run at once with `continueIfTimedOut`
            // false. Otherwise the next run is scheduled with the next backoff delay, or nothing
            // is scheduled once the delays are exhausted.
            if (mResetTimeouts || mErrorsOccurred.isEmpty()) {
                startSendingBundle(false);
            } else {
                if (mErrorsOccurred.size() > 0 && !mSendTimeouts.isFinished() ) {
                    mStartSendingBundleFuture = JalvibexEnvironment.getInstance()
                            .getTimerWorker().schedule(startSendingBundleRunnable, mSendTimeouts.next(), TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    private class SaveGenerationInfoToFilesTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>> {
        /**
         * Written on the background thread and read in `onPostExecute`, hence volatile.
         */
        private volatile boolean mGenerationsUpdatedOnError;

        private final SendBundleInfo mSendBundleInfo;
        private final GenerationInfo mGenerationInfo;

        public SaveGenerationInfoToFilesTask(SendBundleInfo sendBundleInfo, GenerationInfo generationInfo) {
            mSendBundleInfo = sendBundleInfo;
            mGenerationInfo = generationInfo;
        }

        @Override
        protected AsyncTaskResult<Boolean> doInBackground(Void... voids) {
            try {
                saveGenerationInfoSync(mSendBundleInfo, mGenerationInfo);
            } catch (Exception ex) {
                mGenerationsUpdatedOnError = updateGenerationsOnError(mGenerationInfo, ex);
                return new AsyncTaskResult<>(ex);
            }

            return new AsyncTaskResult<>(true);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);

            // A failed save is retried after the fixed delay; a successful one resets backoff and
            // starts sending unless a run is active.
            if (result.hasError()) {
                if (mGenerationsUpdatedOnError) {
                    startSaveGenerationInfoTask(mSendBundleInfo, mGenerationInfo, SEND_GENERATION_INFO_TIMEOUT_MS);
                }
            } else {
                mResetTimeouts = true;
                startSendingBundle(true);
            }
        }
    }

    /**
     * Loads the saved queue on the thread pool; `finishInitialization` waits on this task, and on
     * success it starts the first send run.
     */
    private class InitializeTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>> {
        @Override
        protected AsyncTaskResult<Boolean> doInBackground(Void... args) {
            try {
                restoreGenerationsToSend();
            } catch (Exception ex) {
                return new AsyncTaskResult<>(ex);
            }

            return new AsyncTaskResult<>(true);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);

            if (result.hasError()) {
                LogWrapper.logException(sLogTag, "SendBundleManager.InitializeTask failed", result.getError(), Scope.Generation);
            } else {
                startSendingBundle(true);
            }
        }
    }

    private class CreateSessionTaskSubclass extends CreateSessionTask {
        public CreateSessionTaskSubclass(Context app, String appToken) {
            super(app, appToken);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);

            // Only an `InvalidAppToken` failure sets the flag. Nothing in this class clears it, so
            // every later `startSendingBundle` returns immediately.
            if (result.hasError() && result.getError() instanceof JalvibexException) {
                if (((JalvibexException) result.getError()).getReason() == JalvibexException.Reason.InvalidAppToken) {
                    mIsAppTokenInvalid = true;
                }
            }
        }
    }
}
