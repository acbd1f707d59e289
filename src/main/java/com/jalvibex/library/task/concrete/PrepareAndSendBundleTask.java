/*
 * Turns each recorded generation into a zipped bundle and moves it through a server upload
 * sequence, running on an AsyncTask background thread. doInBackground walks the generations in
 * order and advances each one's BundleState. FormBundle merges the video fragments, stores a
 * create-issue request, and writes and zips the stream files. sendBundle then creates the issue,
 * uploads the zip and reports the upload status, after which the generation's files are removed
 * and it is marked Complete. Each step is gated on BundleState, so a generation already at a later
 * state skips the steps before it. One server session is fetched lazily and shared by every
 * generation in a run.
 */
package com.jalvibex.library.task.concrete;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.JalvibexException;
import com.jalvibex.library.R;
import com.jalvibex.library.SendBundleManager;
import com.jalvibex.library.VideoEditor;
import com.jalvibex.library.VideoSettings;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.StorageType;
import com.jalvibex.library.events.EventsManager;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.send.OnChangeGenerationStateListener;
import com.jalvibex.library.serverapi.AmazonService;
import com.jalvibex.library.serverapi.JalvibexService;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.LogAttrs;
import com.jalvibex.library.serverapi.data.Manifest;
import com.jalvibex.library.serverapi.data.SetRecordingStatusRequest;
import com.jalvibex.library.serverapi.data.Stream;
import com.jalvibex.library.serverapi.data.VideoAttrs;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.task.AsyncTaskResult;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.LogWrapper;
import com.jalvibex.library.util.ZipHelper;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

import org.apache.commons.io.FileUtils;

import retrofit2.Response;

public class PrepareAndSendBundleTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>> {

    private static final String sLogTag = PrepareAndSendBundleTask.class.getSimpleName();

    /**
     * Shared format for created_on. Locale.UK keeps month abbreviations in English whatever the
     * device locale, and kk counts hours 1 to 24, so midnight prints as 24.
     */
    private static final DateFormat sCreatedOnDateFormat = new SimpleDateFormat("dd MMM yyyy kk:mm:ss ZZZZ", Locale.UK);
    /**
     * Applied separately to the connect, read and write phases of the bundle upload client built
     * in sendBundle.
     */
    private static final int NETWORK_TIMEOUT_SEC = 60;

    protected final Context mContext;

    private ProgressDialog mDialog;
    private VideoEditor mVideoEditor;
    private Gson mGson;
    /**
     * Written from the UI thread by the dialog's cancel button; volatile so a background thread
     * sees the write.
     */
    private volatile boolean mIsCancelled;
    private String mAppToken;
    /**
     * Iterated in order by doInBackground, which mutates the elements in place (BundleState,
     * CreateIssueResponse) rather than copying them.
     */
    private List<GenerationInfo> mGenerationInfos;
    /**
     * Optional. onChanged and onError are called from doInBackground and sendBundle, so they run
     * on the background thread, not the UI thread.
     */
    private OnChangeGenerationStateListener mChangeBundleStateListener;

    private final DialogInterface.OnClickListener mDialogCancelClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            synchronized (mDialogCancelClickListener) {
                mIsCancelled = true;
            }
        }
    };

    /**
     * The list is stored as given. A null list throws in doInBackground's for-each, which sits
     * outside the per-generation try.
     */
    public PrepareAndSendBundleTask(Context context, String appToken, List<GenerationInfo> generations) {

        mVideoEditor = new VideoEditor();
        mGson = new Gson();
        mContext = context;
        mAppToken = appToken;
        mGenerationInfos = generations;
    }

    /**
     * Must be set before execute() for the listener to see every state change of the run.
     */
    public void setChangeBundleStateListener(OnChangeGenerationStateListener listener) {
        mChangeBundleStateListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Each generation runs inside its own try, so one failure does not stop the others. The run
     * returns false only when the server session is marked invalid.
     */
    @Override
    protected AsyncTaskResult<Boolean> doInBackground(Void... parameters) {

        // Holds the error result of the latest failing generation, so a later failure overwrites
        // an earlier one. The network and session skips below use continue without setting it, so
        // a run with only those skips still returns true.
        AsyncTaskResult<Boolean> result = null;
        // Stays null until the first generation that needs sending; if the fetch yields no
        // session, the next generation tries again.
        CreateSessionResponse serverSession = null;
        for (GenerationInfo generation : mGenerationInfos) {
            if (generation.BundleState == GenerationInfo.State.SaveData) {
                continue; // bundle is not complete yet
            }

            try {
                CreateIssueRequest createIssueRequest = null;
                ResourceStore resourceStore = JalvibexEnvironment.getInstance().getResourceStore();
                // Forming the bundle is local work only and needs no network or session.
                if (generation.BundleState == GenerationInfo.State.FormBundle) {

                    VideoSettings videoSettings = JalvibexEnvironment.getInstance().getVideoSettings();
                    SendBundleInfo bundleInfo = resourceStore.getBundleInfo(generation.Generation, generation.StorageType);
                    // Multiplying by 1000L makes the product long, so a limit of 30 seconds
                    // becomes 30000 ms without int overflow.
                    long maxDurationMs = videoSettings.getMaxFinalVideoDurationSec() * 1000L;
                    // The returned MovieInfo supplies the timestamps, fragment paths and HasVideo
                    // flag used by the request, the manifest and every stream file below.
                    VideoEditor.MovieInfo movieInfo = mVideoEditor.mergeAndTrimFromStart(
                            resourceStore.getVideoFragmentFiles(generation.Generation, videoSettings.getFileExtension()),
                            resourceStore.getFinalVideoPath(generation.Generation, generation.StorageType),
                            maxDurationMs, bundleInfo.VideoInfo
                    );
                    createIssueRequest = getCreateIssueRequestGeneral(movieInfo, bundleInfo);
                    // Persisted so a later run that finds this generation in a sending state can
                    // reload the request at the getCreateIssueRequest call below without forming
                    // the bundle again.
                    resourceStore.putCreateIssueRequest(generation.Generation, generation.StorageType, createIssueRequest);
                    createBundle(bundleInfo, movieInfo, generation.Generation, generation.StorageType);
                    String videoExtension = JalvibexEnvironment.getInstance().getVideoSettings().getFileExtension();
                    // Fragments are deleted only after the zip is written. If createBundle throws,
                    // they remain and the state stays FormBundle, so a later run can form the
                    // bundle again.
                    resourceStore.removeGenerationVideoFragments(generation.Generation, videoExtension);

                    generation.BundleState = GenerationInfo.State.CreateIssue;
                    if (mChangeBundleStateListener != null) {
                        mChangeBundleStateListener.onChanged(generation);
                    }
                }

                if (!GenerationInfo.State.isSendingFinished(generation.BundleState)) {

                    // With no network the generation is reported to the listener and skipped, but
                    // result is not set, so the run can still end with true.
                    if (JalvibexEnvironment.getInstance().getDeviceInfoProvider().getNetworkStatus(mContext) == DeviceInfoProvider.NetworkStatus.NotReachable) {
                        if (mChangeBundleStateListener != null) {
                            mChangeBundleStateListener.onError(generation,
                                    new JalvibexException("Network is unavailable").
                                            withReason(JalvibexException.Reason.NetworkUnavailable));
                        }
                        continue;
                    }

                    if (serverSession == null) {
                        // get() blocks this background thread until the shared create-session task
                        // finishes; its InterruptedException or ExecutionException lands in this
                        // generation's catch.
                        SendBundleManager.getInstance().getCreateSessionTask().get();
                        serverSession = JalvibexEnvironment.getInstance().getPreferences().getServerSession();
                        if (serverSession == null) {
                            if (mChangeBundleStateListener != null) {
                                mChangeBundleStateListener.onError(generation,
                                        new JalvibexException("Failed to initialize session.").
                                                withReason(JalvibexException.Reason.SessionNotInitialized));
                            }
                            continue; // session was not created
                        } else if (serverSession.isInvalid) {
                            // An invalid session ends the whole run at once, leaving later
                            // generations in the list unprocessed.
                            return new AsyncTaskResult<>(false);
                        }
                    }

                    // Null when the generation entered this run already past FormBundle, so the
                    // stored request is reloaded instead.
                    if (createIssueRequest == null) {
                        createIssueRequest = resourceStore.getCreateIssueRequest(generation.Generation, generation.StorageType);
                    }

                    // Stamps the current environment and tokens on the request whether it was just
                    // built or reloaded, so a reloaded request does not keep values from an
                    // earlier session.
                    updateCreateIssueRequest(createIssueRequest, serverSession.access_token, mAppToken);
                    sendBundle(serverSession.access_token, createIssueRequest, generation);
                }

                // Cleanup is reached only after a successful status update. If removeGeneration
                // returns false, the state stays Cleanup and removal is tried again on a later
                // run.
                if (generation.BundleState == GenerationInfo.State.Cleanup && resourceStore.removeGeneration(generation.Generation)) {

                    generation.BundleState = GenerationInfo.State.Complete;
                    if (mChangeBundleStateListener != null) {
                        mChangeBundleStateListener.onChanged(generation);
                    }
                }
            } catch (Exception e) {
                // Catches any exception from forming, session setup or sending; the generation
                // keeps whatever state it last reached.
                result = processError(e, generation);
            }
        }

        return result == null ? new AsyncTaskResult<>(true) : result;
    }

    @Override
    protected void onCancelled(AsyncTaskResult<Boolean> result) {
        // The dialog is shown only by setUpAndShowProgressDialog, so mDialog can be null here.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    protected void onPostExecute(final AsyncTaskResult<Boolean> result) {
        super.onPostExecute(result);

        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Reports the error to the listener and wraps it as the run's failure result.
     */
    private AsyncTaskResult<Boolean> processError(Exception e, GenerationInfo generationInfo) {
        if (mChangeBundleStateListener != null) {
            mChangeBundleStateListener.onError(generationInfo, e);
        }
        return new AsyncTaskResult<>(e);
    }

    private void setUpAndShowProgressDialog() {
        mDialog = new ProgressDialog(mContext);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.setProgress(0);
        mDialog.setMessage(mContext.getString(R.string.send_bundle_loading_message));
        // Back press cannot close the dialog; only the negative button, which sets mIsCancelled
        // through the shared listener.
        mDialog.setCancelable(false);
        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                mContext.getString(R.string.send_bundle_loading_cancel),
                mDialogCancelClickListener);

        mDialog.show();
    }

    /**
     * Runs up to three steps: create issue, upload, report status. Each is gated on BundleState
     * and the earlier steps advance that state, so a generation in CreateIssue can pass through
     * all three in one call. Non-successful server responses throw JalvibexException.
     */
    private void sendBundle(String sessionToken, CreateIssueRequest createIssueRequest, GenerationInfo generation) throws IOException, JalvibexException {
        JalvibexService apiService = SendBundleManager.getInstance().getJalvibexRetrofit().create(JalvibexService.class);

        if (generation.BundleState == GenerationInfo.State.CreateIssue) {

            Response<CreateIssueResponse> response = apiService.createIssue(createIssueRequest).execute();
            if (!response.isSuccessful()) {
                throw new JalvibexException(getExceptionMessage(response));
            }

            // Kept on the generation because the upload endpoint and the issue and recording ids
            // used by later steps come from this response.
            generation.CreateIssueResponse = response.body();
            generation.BundleState = GenerationInfo.State.UploadBundle;
            if (mChangeBundleStateListener != null) {
                mChangeBundleStateListener.onChanged(generation);
            }
        }

        // Built on every call, but its status is filled only by the upload step below.
        SetRecordingStatusRequest statusRequest = new SetRecordingStatusRequest();
        statusRequest.app_token = mAppToken;
        statusRequest.access_token = sessionToken;

        if (generation.BundleState == GenerationInfo.State.UploadBundle) {

            File bundle = new File(JalvibexEnvironment.getInstance().getResourceStore().getBundlePath(generation.Generation, generation.StorageType));
            // A new client is built for each upload. The connection specs accept a modern TLS
            // handshake or an unencrypted connection, as the endpoint requires.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))
                    .connectTimeout(NETWORK_TIMEOUT_SEC, TimeUnit.SECONDS)
                    .readTimeout(NETWORK_TIMEOUT_SEC, TimeUnit.SECONDS)
                    .writeTimeout(NETWORK_TIMEOUT_SEC, TimeUnit.SECONDS)
                    .build();
            AmazonService amazon = new AmazonService();
            IOException exception = null;

            try {
                // A non-successful response and an IOException both map to Failed. Only the
                // IOException leaves exception non-null.
                statusRequest.status = amazon.uploadBundle(client, generation.CreateIssueResponse.endpoint, bundle, "").isSuccessful() ?
                        SetRecordingStatusRequest.LoadStatus.Completed.toString() :
                        SetRecordingStatusRequest.LoadStatus.Failed.toString();
            } catch (IOException e) {
                exception = e;
                statusRequest.status = SetRecordingStatusRequest.LoadStatus.Failed.toString();
            }

            if (SetRecordingStatusRequest.LoadStatus.Failed.toString().equals(statusRequest.status)) {

                // Without server notification, the failure goes to the listener and the method
                // returns with the state still UploadBundle. No exception reaches doInBackground,
                // so the upload is retried on a later run.
                if (!generation.NotifyServerOnBundleUploadError) {
                    if (mChangeBundleStateListener != null) {
                        mChangeBundleStateListener.onError(generation, exception != null ? exception : new JalvibexException("Bundle upload failed"));
                    }
                    return;
                }

                // With notification enabled, the failure is only logged (exception may be null
                // here). The Failed status is then sent to the server like a success, and the
                // generation still moves on to cleanup.
                LogWrapper.logException(sLogTag, "Loading to Amazon failed", exception, Scope.Generation);
            }

            generation.BundleState = GenerationInfo.State.UpdateUploadStatus;
            if (mChangeBundleStateListener != null) {
                mChangeBundleStateListener.onChanged(generation);
            }
        }

        if (generation.BundleState == GenerationInfo.State.UpdateUploadStatus) {
            Response<Void> response = apiService.setRecordingStatus(statusRequest,
                    generation.CreateIssueResponse.issue_id,
                    generation.CreateIssueResponse.recording_id).execute();

            if (!response.isSuccessful()) {
                throw new JalvibexException(getExceptionMessage(response));
            }

            // Old internal logs for this storage type are removed only after the server accepts
            // the status.
            JalvibexEnvironment.getInstance().getResourceStore().removeOldGenerationsInternalLogs(generation.StorageType);

            generation.BundleState = GenerationInfo.State.Cleanup;
            if (mChangeBundleStateListener != null) {
                mChangeBundleStateListener.onChanged(generation);
            }
        }
    }

    /**
     * Wraps the server's error body in brackets; a null response gives empty brackets. Reading
     * errorBody() can itself throw IOException, which reaches the caller.
     */
    private String getExceptionMessage(Response<?> response) throws IOException {
        return "PrepareAndSendBundleTask failed with error: ["
            + (response == null ? "" : response.errorBody().string())
            + "]";
    }

    /**
     * Overwrites environment and both tokens in place on the given request; nothing else on it
     * changes.
     */
    private void updateCreateIssueRequest(CreateIssueRequest createIssueRequest, String accessToken, String appToken) {
        createIssueRequest.environment = JalvibexEnvironment.getInstance().getServerApiEnvironment(mContext);
        createIssueRequest.access_token = accessToken;
        createIssueRequest.app_token = appToken;
    }

    /**
     * Starts from the stored bundle info and adds the app token and a formatted created_on. The
     * timestamp is epoch milliseconds, as new Date(long) expects.
     */
    private CreateIssueRequest getCreateIssueRequestGeneral(VideoEditor.MovieInfo movieInfo, SendBundleInfo bundleInfo) {
        CreateIssueRequest result = bundleInfo.toCreateIssueRequest();
        result.app_token = mAppToken;
        long createIssueOn;

        // A crash bundle without a video end timestamp falls back to the crash timestamp.
        if (movieInfo.EndTimestamp != 0 || bundleInfo.Type != CreateIssueRequest.Type.Crash) {
            // A non-crash bundle with EndTimestamp 0 keeps 0 and is formatted as the epoch
            // instant; only a crash with 0 switches to the crash time.
            createIssueOn = movieInfo.EndTimestamp;
        } else {
            createIssueOn = bundleInfo.CrashInfo.timestamp;
        }

        result.created_on = sCreatedOnDateFormat.format(new Date(createIssueOn));
        return result;
    }

    /**
     * Writes the manifest and every stream file for the generation, collects their paths and zips
     * them into the bundle path that sendBundle later uploads. The manifest's stream filenames are
     * expected to match the names of these files.
     */
    private void createBundle(SendBundleInfo bundleInfo, VideoEditor.MovieInfo movieInfo, int generation, StorageType storageType) throws IOException {

        ResourceStore resourceStore = JalvibexEnvironment.getInstance().getResourceStore();
        EventsManager eventsManager = JalvibexEnvironment.getInstance().getEventsManager();

        Manifest manifest = getManifest(bundleInfo, movieInfo);
        String manifestJson = mGson.toJson(manifest);
        // Overwrites any existing manifest (append is false) using the platform default charset.
        FileUtils.write(new File(resourceStore.getBundleManifestPath(generation, storageType)), manifestJson, Charset.defaultCharset(), false);

        String touchesFile = resourceStore.getFinalTouchesFilePath(generation, storageType);
        eventsManager.writeTouchEventsJson(generation, movieInfo.FragmentPaths, movieInfo.StartTimestamp, touchesFile);

        String traceFile = resourceStore.getFinalSystemTracesFilePath(generation, storageType);
        eventsManager.writeSystemTracesToFile(generation, movieInfo.FragmentPaths, movieInfo.StartTimestamp, traceFile);

        String userTraceFile = resourceStore.getFinalUserTracesFilePath(generation, storageType);
        eventsManager.writeUserTracesToFile(generation, movieInfo.FragmentPaths, movieInfo.StartTimestamp, userTraceFile);

        String finalSystemEventsFilePath = resourceStore.getFinalSystemEventsFilePath(generation, storageType);
        eventsManager.writeSystemEventsToFile(generation, movieInfo.FragmentPaths, movieInfo.StartTimestamp, finalSystemEventsFilePath);

        String finalUserEventsFilePath = resourceStore.getFinalUserEventsFilePath(generation, storageType);
        eventsManager.writeUserEventsToFile(generation, movieInfo.FragmentPaths, movieInfo.StartTimestamp, finalUserEventsFilePath);

        String logsFile = resourceStore.getFinalLogsFilePath(generation, storageType);
        eventsManager.writeLogsToFile(generation, movieInfo.FragmentPaths, movieInfo.StartTimestamp, logsFile);

        // Internal logs come back as a JSON string and are written here, while the other streams
        // are written by EventsManager itself.
        String internalLogsJson = eventsManager.getInternalLogsJson(generation, movieInfo.FragmentPaths, movieInfo.StartTimestamp);
        FileUtils.write(new File(resourceStore.getFinalInternalLogsFilePath(generation, storageType)), internalLogsJson, Charset.defaultCharset(), false);

        String networkEventsFile = resourceStore.getFinalNetworkEventsFilePath(generation, storageType);
        eventsManager.writeNetworkEventsJson(generation, movieInfo.FragmentPaths, movieInfo.StartTimestamp, networkEventsFile);

        // The last slot is a placeholder kept at index 9 so the optional video path can be set in
        // place.
        String[] files = new String[] {
                resourceStore.getBundleManifestPath(generation, storageType),
                touchesFile,
                traceFile,
                userTraceFile,
                finalSystemEventsFilePath,
                finalUserEventsFilePath,
                logsFile,
                resourceStore.getFinalInternalLogsFilePath(generation, storageType),
                networkEventsFile,
                ""
        };

        if (movieInfo.HasVideo) {
            // Without video, the empty string stays at index 9 and is passed to ZipHelper as is.
            files[9] = resourceStore.getFinalVideoPath(generation, storageType);
        }

        if (bundleInfo.Type == CreateIssueRequest.Type.Crash) {
            String crashJson = mGson.toJson(bundleInfo.CrashInfo);
            FileUtils.write(new File(resourceStore.getFinalCrashFilePath(generation, storageType)), crashJson, Charset.defaultCharset(), false);
            // Grows the array from 10 to 11 entries, so the crash file is the last path zipped.
            files = Arrays.copyOf(files, 11);
            files[10] = resourceStore.getFinalCrashFilePath(generation, storageType);
        }

        ZipHelper.zip(files, resourceStore.getBundlePath(generation, storageType));
    }

    /**
     * Builds one Stream per file in createBundle. The video stream comes first when present;
     * otherwise no_video_reason is set. The crash stream is added last and only for crash bundles.
     * Two streams share the Traces type and two share Events; their name and filename tell them
     * apart.
     */
    private Manifest getManifest(SendBundleInfo bundleInfo, VideoEditor.MovieInfo movieInfo) {

        VideoAttrs videoAttrs = JalvibexEnvironment.getInstance().getVideoSettings().getVideoAttrs();

        Stream videoStream = null;
        if (movieInfo.HasVideo) {
            videoStream = new Stream();
            videoStream.name = "Video";
            videoStream.type = Stream.Type.Video.toString();
            videoStream.video_attrs = videoAttrs;
            // The filename comes from the same video extension setting that names the final video
            // path, so manifest and zip entry agree.
            videoStream.filename = ResourceStore.getFinalVideoFileName(JalvibexEnvironment.getInstance().getVideoSettings().getFileExtension());
        }

        Stream touchStream = new Stream();
        touchStream.name = "Touches";
        touchStream.type = Stream.Type.Touch.toString();
        touchStream.filename = ResourceStore.getFinalTouchesFileName();

        Stream traceStream = new Stream();
        traceStream.name = "System Traces";
        traceStream.type = Stream.Type.Traces.toString();
        traceStream.filename = ResourceStore.getSystemTracesFileName();

        Stream userTraceStream = new Stream();
        userTraceStream.name = "User Traces";
        userTraceStream.type = Stream.Type.Traces.toString();
        userTraceStream.filename = ResourceStore.getFinalUserTracesFileName();

        Stream systemEventsStream = new Stream();
        systemEventsStream.name = "System Events";
        systemEventsStream.type = Stream.Type.Events.toString();
        systemEventsStream.filename = ResourceStore.getFinalSystemEventsFileName();

        Stream userEventsStream = new Stream();
        userEventsStream.name = "User Events";
        userEventsStream.type = Stream.Type.Events.toString();
        userEventsStream.filename = ResourceStore.getFinalUserEventsFileName();

        Stream logsStream = new Stream();
        logsStream.name = "Logs";
        logsStream.type = Stream.Type.Log.toString();
        // Only the logs stream carries format attributes, marking its content as logcat output.
        logsStream.log_attrs = new LogAttrs().withFormat("logcat");
        logsStream.filename = ResourceStore.getFinalLogsFileName();

        Stream internalLogsStream = new Stream();
        internalLogsStream.name = "Internal Logs";
        internalLogsStream.type = Stream.Type.InternalLog.toString();
        internalLogsStream.filename = ResourceStore.getFinalInternalLogsFileName();

        Stream networkStream = new Stream();
        networkStream.name = "Network Events";
        networkStream.type = Stream.Type.Network.toString();
        networkStream.filename = ResourceStore.getFinalNetworkEventsFileName();

        Manifest manifest = new Manifest();
        manifest.version = 1;
        // The bundle id comes from the stored video info, not from the movie just merged.
        manifest.id = bundleInfo.VideoInfo.getBundleId();
        manifest.files = new ArrayList<>();

        if (movieInfo.HasVideo) {
            manifest.files.add(videoStream);
        } else {
            manifest.no_video_reason = JalvibexEnvironment.getInstance().getNoVideoReason().toString();
        }

        manifest.files.add(touchStream);
        manifest.files.add(traceStream);
        manifest.files.add(userTraceStream);
        manifest.files.add(systemEventsStream);
        manifest.files.add(userEventsStream);
        manifest.files.add(logsStream);
        manifest.files.add(internalLogsStream);
        manifest.files.add(networkStream);

        if (bundleInfo.Type == CreateIssueRequest.Type.Crash) {
            Stream crashesStream = new Stream();
            crashesStream.name = "Crashes";
            crashesStream.type = Stream.Type.Crash.toString();
            crashesStream.filename = ResourceStore.getCrashFileName();
            manifest.files.add(crashesStream);
        }

        // Timestamps come from the merged movie, matching the start timestamp used to write the
        // event files.
        manifest.time = movieInfo.toTimestamps();

        return manifest;
    }
}
