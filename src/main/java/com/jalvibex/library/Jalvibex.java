/*
 * Entry point of a session-recording library. start wires lifecycle, touch, system-trace and
 * network collectors into the EventsManager, sets up sending, and begins screen capture on the
 * first host activity resumed. showReportDialog asks for a description and email over the current
 * activity. sendReport then stops capture, closes the event files, hands the current bundle
 * generation to SendBundleManager and restarts capture in the next generation. Static fields hold
 * the shared state: whether start ran, whether capture runs, and the last resumed host activity.
 * Until start runs, showReportDialog does nothing.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalvibex.library.activity.SettingsActivity;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.events.ActivityLifecycleAdapter;
import com.jalvibex.library.events.ActivityLifecycleHandler;
import com.jalvibex.library.events.EventsCollector;
import com.jalvibex.library.events.EventsManager;
import com.jalvibex.library.events.SystemTracesGenerator;
import com.jalvibex.library.events.TouchesCollector;
import com.jalvibex.library.events.TracesProvider;
import com.jalvibex.library.network.NetworkEventsCollector;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.gui.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The library's entry: {@link #start} from the host's Application.onCreate records the session
 * (video with the user's consent, touches, lifecycle, traces, network, logs) and sends the reports.
 * Launch options: "endpoint" (the server, https://api.jalvibex.com by default).
 */
public final class Jalvibex {

    /**
     * Where the report dialog was asked from.
     */
    public enum ReportType {
        Notification,
        Manual
    }

    /**
     * Set by the first start. Later starts return at once, and showReportDialog does nothing until
     * it is set.
     */
    private static boolean sIsStarted;
    /**
     * True from startCapture until sendReport clears it. It lets a resume start capture only once
     * per generation.
     */
    private static boolean sIsCaptureStarted;
    /**
     * Weak, so a finished activity isn't kept alive. get may return null, and callers check the
     * result with ViewUtils.canBeUsed before use.
     */
    private static WeakReference<Activity> sCurrentActivity = new WeakReference<>(null);

    private Jalvibex() {
    }

    public static void start(Application application, String appToken) {
        start(application, appToken, null);
    }

    /**
     * Synchronized together with the sIsStarted check, so concurrent calls set everything up only
     * once.
     */
    public static synchronized void start(Application application, String appToken, Map<String, String> launchOptions) {
        if (sIsStarted) {
            return;
        }
        sIsStarted = true;

        JalvibexEnvironment environment = JalvibexEnvironment.initialize(application, launchOptions);
        AppInfoFileHandler.handleFirstRun(environment);
        EventsManager eventsManager = environment.getEventsManager();
        // The start time in milliseconds names this run's event file, so each start writes to a
        // file of its own.
        eventsManager.setGenerationEventFilePath(Long.toString(new Date().getTime()));

        ActivityLifecycleHandler lifecycleHandler = new ActivityLifecycleHandler();
        final TouchesCollector touchesCollector = new TouchesCollector();
        SystemTracesGenerator systemTracesGenerator = new SystemTracesGenerator(application);
        NetworkEventsCollector.getInstance().initialize();
        environment.setActivityLifecycleInfoProvider(lifecycleHandler);

        // Where keys collide, putAll lets a later collector overwrite an earlier one, so this
        // order decides which state wins.
        final EventsCollector[] collectors = {lifecycleHandler, touchesCollector, systemTracesGenerator,
                NetworkEventsCollector.getInstance()};
        eventsManager.setSystemTracesProvider(new TracesProvider() {
            @Override
            public HashMap<String, TraceEvent> getEventsState() {
                HashMap<String, TraceEvent> state = new HashMap<>();
                for (EventsCollector collector : collectors) {
                    HashMap<String, TraceEvent> collectorState = collector.getEventsState();
                    // A collector with nothing to report may return null; it is skipped, not
                    // merged.
                    if (collectorState != null) {
                        state.putAll(collectorState);
                    }
                }
                return state;
            }
        });

        // Initialized before the next line fetches its traces handler.
        SendBundleManager.getInstance().initialize(appToken, application);
        eventsManager.setSystemTracesListener(SendBundleManager.getInstance().getSystemTracesHandler());

        lifecycleHandler.setCallbacks(new ActivityLifecycleAdapter() {
            @Override
            public void onActivityResumed(Activity activity) {
                // The library's own activities are skipped, so they never become the current
                // activity, get touch tracking or start capture.
                if (activity instanceof RequestPermissionsActivity || activity instanceof SettingsActivity
                        || activity instanceof SendBundleDialogActivity) {
                    return;
                }
                sCurrentActivity = new WeakReference<>(activity);
                touchesCollector.setTouchListener(activity);
                // Capture starts on the first host activity resumed. Later resumes only move the
                // current activity and the touch listener.
                if (!sIsCaptureStarted) {
                    startCapture(activity);
                }
            }
        });
        // The adapter is set before registration, so the very first resume already reaches it.
        application.registerActivityLifecycleCallbacks(lifecycleHandler);
        application.registerActivityLifecycleCallbacks(touchesCollector);
        touchesCollector.resume();
        systemTracesGenerator.resume();
    }

    /**
     * Asks the user over the current activity to describe the problem, then sends the recorded session.
     */
    public static void showReportDialog(final ReportType reportType) {
        final Activity activity = sCurrentActivity.get();
        // Does nothing before start, or when no usable activity remains, for example after the
        // last one was collected.
        if (!sIsStarted || !ViewUtils.canBeUsed(activity)) {
            return;
        }

        final EditText description = new EditText(activity);
        description.setHint("Description");
        final EditText email = new EditText(activity);
        email.setHint("Email");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Prefilled with the email that the last report stored.
        email.setText(JalvibexEnvironment.getInstance().getPreferences().getLastEmail());
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(description);
        layout.addView(email);

        new AlertDialog.Builder(activity)
                .setTitle("Report a problem")
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The email is trimmed but the description is sent as typed. A blank email
                        // trims to empty.
                        sendReport(reportType, description.getText().toString(), email.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Closes the current generation, hands it to the sending and records on in the next one.
     */
    private static synchronized void sendReport(ReportType reportType, String description, String email) {
        JalvibexEnvironment environment = JalvibexEnvironment.getInstance();
        // Capture stops and the event files close before the bundle is built, so it holds a
        // finished video and complete files.
        ScreenCapture.getInstance().stop();
        environment.getEventsManager().closeEventsFiles();

        // An empty email keeps the stored one and leaves the info file unchanged.
        if (!StringUtils.isNullOrEmpty(email)) {
            environment.getPreferences().putLastEmail(email);
            AppInfoFileHandler.updateEmailInFile(environment, email);
        }

        SendBundleInfo bundleInfo = new SendBundleInfo();
        bundleInfo.Type = CreateIssueRequest.Type.Bug;
        bundleInfo.Source = reportType.toString();
        bundleInfo.Description = description;
        bundleInfo.Email = email;
        // The current video info is taken into the bundle under a fresh random id.
        bundleInfo.VideoInfo = environment.getCurrentVideoInfo().takeForBundle(UUID.randomUUID().toString());

        // Read before increasing, so the closed generation is sent while recording goes on in the
        // next. For example, generation 3 is sent and 4 records.
        int generation = environment.getResourceStore().getCurrentBundleGeneration();
        environment.getResourceStore().increaseBundleGeneration();
        SendBundleManager.getInstance().addGenerationToSend(bundleInfo, generation);

        // Cleared so that capture can start again, here if the current activity is still usable,
        // otherwise on the next host resume.
        sIsCaptureStarted = false;
        Activity activity = sCurrentActivity.get();
        if (ViewUtils.canBeUsed(activity)) {
            startCapture(activity);
        }
    }

    private static void startCapture(Activity activity) {
        sIsCaptureStarted = true;
        JalvibexEnvironment environment = JalvibexEnvironment.getInstance();
        // Records into the environment's current video info, which sendReport later takes for the
        // bundle.
        ScreenCapture.getInstance().start(environment.getApplication(), activity, environment.getCurrentVideoInfo(), true, true);
    }
}
