/*
 * Wires the SDK together: the constructor builds a TripMonitor for sensor and geofence events,
 * either a LocationMonitor or a WarningEvaluationDispatcher around a caller-supplied
 * MessageEvaluator for warnings, and a PushClient only when push is configured. startMonitoring
 * checks prerequisites, registers the three inner listeners and starts each source, and
 * stopMonitoring undoes that. Events flow from the sources into those listeners, which update
 * availability, collect and serialize observations, record trips and evaluate pushed messages.
 * Every outcome reaches the app's WDWClientCallback through a notify method that runs on the
 * shared executor, and any error passed to notifyError also stops monitoring.
 */
package com.bosch.wdw.impl;

import android.content.Context;
import android.util.Log;

import com.bosch.wdw.Availability;
import com.bosch.wdw.MessageEvaluator;
import com.bosch.wdw.PushConfig;
import com.bosch.wdw.WDWClient;
import com.bosch.wdw.WDWClientCallback;
import com.bosch.wdw.WarningEvent;
import com.bosch.wdw.impl.log.SdkLogger;
import com.bosch.wdw.impl.trip.motion.MotionValues;
import com.bosch.wdw.impl.parser.ServerMessageParser;
import com.bosch.wdw.impl.push.PushClient;
import com.bosch.wdw.impl.push.PushEventListener;
import com.bosch.wdw.impl.push.PushService;
import com.bosch.wdw.impl.evaluation.LocationMonitor;
import com.bosch.wdw.impl.evaluation.WarningEvaluationDispatcher;
import com.bosch.wdw.impl.evaluation.WarningListener;
import com.bosch.wdw.impl.evaluation.WarningSource;
import com.bosch.wdw.impl.telemetry.ObservedDataSerializer;
import com.bosch.wdw.impl.telemetry.model.ObservedData;
import com.bosch.wdw.impl.trip.MonitorListener;
import com.bosch.wdw.impl.trip.MonitorSource;
import com.bosch.wdw.impl.trip.TripId;
import com.bosch.wdw.impl.trip.TripMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Implementation Class for WDWClient interface. Essential for SDK Setup, starting/stopping the SDK
 * evaluating server messages and notifying the listener of callback.
 *
 */
public class WdwClientImpl implements WDWClient {

    private static final SdkLogger LOG = SdkLogger.getInstance();

    private static final String TAG = WdwClientImpl.class.getSimpleName();

    /**
     * Maps the availability reported by each source to the overall SDK availability.
     */
    private final AvailabilityMapper availabilityMapper = new AvailabilityMapper();


    /**
     * Source of sensor, geofence, availability and error events; monitorListener is attached to it
     * only between startMonitoring and stopMonitoring.
     */
    private final MonitorSource monitorSource;
    /**
     * Either the built-in LocationMonitor or a dispatcher to the configured MessageEvaluator,
     * chosen once in the constructor; pushed messages and messages passed to evaluateMessage both
     * end up here.
     */
    private final WarningSource messageEvaluator;
    private final ServerMessageParser messageParser = new ServerMessageParser();

    private final ObservedDataSerializer jsonSerializer = new ObservedDataSerializer();

    private final WDWClientCallback callback;
    private final ObservationCollector observationCollector;
    private final PrerequisiteChecker prerequisiteChecker;
    /**
     * Keeps start and stop from running twice; it is read and written only inside the synchronized
     * startMonitoring and stopMonitoring.
     */
    private boolean started;

    /**
     * Null when no PushConfig was given; start and stop skip push in that case, and the
     * prerequisite check receives the value as is.
     */
    private PushService pushMonitor;

    /**
     * Last availability sent to the callback; both availability listeners compare the mapper's
     * result with it, so the callback only hears about actual changes.
     */
    private Availability availability = Availability.UNAVAILABLE;

    /**
     * Runs every callback notification off the calling thread; a cached pool may run several tasks
     * at once, so callbacks can arrive concurrently and in no fixed order.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public WdwClientImpl(Context context, ClientConfiguration configuration) {

        prerequisiteChecker = new PrerequisiteChecker(context, configuration);

        // Without a configured level the logger keeps whatever level it already has.
        if (configuration.getLogLevel() != null) {
            LOG.setLevel(configuration.getLogLevel());
        }

        observationCollector = new ObservationCollector(configuration.getCollectorConfig());

        callback = configuration.getCallback();

        String[] sensorConfiguration = configuration.getSensorConfiguration();
        monitorSource = new TripMonitor(context, sensorConfiguration);

        // A null evaluator selects on-device evaluation by LocationMonitor; otherwise warnings
        // come from the app's own evaluator through WarningEvaluationDispatcher.
        MessageEvaluator messageEvaluationDelegate = configuration.getMessageEvaluator();
        if (messageEvaluationDelegate == null) {
            messageEvaluator = new LocationMonitor(context);
        } else {
            // Android log priorities rise from VERBOSE to ERROR, so this guard passes at VERBOSE,
            // DEBUG or INFO and otherwise skips building the message; the same guard recurs
            // throughout.
            if (LOG.getLevel() <= Log.INFO) {
                LOG.info(TAG, "Using external message evaluation");
            }
            messageEvaluator = new WarningEvaluationDispatcher(messageEvaluationDelegate);
        }

        // Without push config pushMonitor stays null and serverMessageListener is never
        // registered, so nothing would ever report push availability to the mapper; it is
        // therefore set once below.
        if (configuration.getPushConfig() != null) {
            final PushConfig pushConfig = configuration.getPushConfig();
            pushMonitor = new PushClient(context, pushConfig);
        } else {
            // Push is not configured, so assume "available"
            availabilityMapper.updatePushAvailability(Availability.AVAILABLE);
        }
    }

    @Override
    public void evaluateMessage(String message) {
        // Entry point for server messages the app received itself. A parse failure is only logged:
        // the caller gets no exception and no error callback.
        try {
            if (LOG.getLevel() <= Log.INFO) {
                LOG.info(TAG, "Evaluating server message: " + message);
            }
            messageEvaluator.evaluate(ServerMessageParser.parse(message));
        } catch (JSONException jsonException) {
            LOG.error(TAG, "Failed to parse incoming message: " + jsonException.getMessage());
        }
    }

    @Override
    public Availability getAvailability() {
        // Reads the mapper's current value rather than the availability field used for change
        // detection.
        return availabilityMapper.getAvailability();
    }

    /**
     * After the creation of the WdwClientImpl, the method client.startMonitoring starts the monitoring process.
     */

    @Override
    public synchronized void startMonitoring() {
        if (LOG.getLevel() <= Log.INFO) {
            LOG.info(TAG, "Starting to monitor");
        }

        // A second call while started only logs a warning, and no source is restarted.
        if (!started) {

            // prepare runs before check on every attempt, including a retry after an earlier
            // failed check.
            prerequisiteChecker.prepare();

            final List<com.bosch.wdw.Error> errors = new ArrayList<com.bosch.wdw.Error>();
            errors.addAll(prerequisiteChecker.check(pushMonitor));

            // On any prerequisite error each error is reported and the method returns with started
            // still false and no listener attached. notifyError then calls stopMonitoring, which
            // re-enters this object's lock on the same thread and, since started is false, only
            // logs its already-stopped warning.
            if (!errors.isEmpty()) {
                for (final com.bosch.wdw.Error error : errors) {
                    notifyError(error);
                }
                return;
            }

            // Each listener is attached before its source's start call, so it is in place before
            // the source can fire.
            monitorSource.addListener(monitorListener);
            // start monitoring motion sensor

            monitorSource.start();

            messageEvaluator.addListener(warningListener);

            messageEvaluator.start();

            if (pushMonitor != null) {
                pushMonitor.addListener(serverMessageListener);
                pushMonitor.start();
            }

            // Set only after every source has started; if a start call throws, started stays
            // false.
            started = true;
        } else {
            LOG.warn(TAG, "WDW-SDK is already started. Please call stopMonitoring() first.");
        }
    }

    /**
     * stop all components of the SDK.
     *
     */
    @Override
    public synchronized void stopMonitoring() {

        if (started) {
            if (LOG.getLevel() <= Log.INFO) {
                LOG.info(TAG, "Stopping to monitor");
            }

            // Each source is stopped and detached; a null pushMonitor is skipped just as in
            // startMonitoring.
            monitorSource.stop();
            monitorSource.removeListener(monitorListener);

            messageEvaluator.removeListener(warningListener);
            messageEvaluator.stop();

            if (pushMonitor != null) {
                pushMonitor.stop();
                pushMonitor.removeListener(serverMessageListener);
            }

            started = false;
        } else {
            LOG.warn(TAG, "WDW-SDK is already stopped. Please call startMonitoring() first.");
        }
    }

    /**
     * Receives availability, sensor, area and error updates from the monitor source.
     */
    private final MonitorListener monitorListener = new MonitorListener() {

        // Shadows the outer TAG, so log lines from this listener carry the MonitorListener name.
        private final String TAG = MonitorListener.class.getSimpleName();

        @Override
        public final void onAvailabilityChanged(final Availability availability) {
            if (LOG.getLevel() <= Log.INFO) {
                LOG.info(TAG, "Update availability: " + availability);
            }
            // The mapper turns the monitor's value into the overall value. For example, if the
            // field holds UNAVAILABLE and the result is AVAILABLE, the field is updated and one
            // callback is queued; a repeated AVAILABLE queues nothing.
            final Availability mappedAvailability = availabilityMapper.updateMonitorAvailability(availability);
            if (!WdwClientImpl.this.availability.equals(mappedAvailability)) {
                WdwClientImpl.this.availability = mappedAvailability;
                notifyAvailability(WdwClientImpl.this.availability);
            }
        }

        @Override
        public final void onMotionUpdated(final MotionValues motionValues) {
            if (LOG.getLevel() <= Log.INFO) {
                LOG.info(TAG, "Updated Rotation: " + motionValues.getRotationValues());
                LOG.info(TAG, "Updated Acc: " + motionValues.getAccelerationValues());
                LOG.info(TAG, "Updated Loc: " + motionValues.getLocation());
            }

            // A null result means no observation is ready and nothing is sent. Otherwise the data
            // is serialized to JSON and handed to the callback as a string, and a serialization
            // failure is logged and that observation dropped.
            ObservedData data = observationCollector.collect(motionValues);
            if (data != null) {
                try {
                    String json = jsonSerializer.toJson(data);
                    notifyDataCollected(json);
                } catch (final JSONException exception) {
                    LOG.error(TAG, "Failed to generate JSON output: " + exception.getMessage());
                }
            }
        }

        @Override
        public final void onAreaEntered(final TripId tripId, final String geofenceId, final String countryCode) {
            if (LOG.getLevel() <= Log.INFO) {
                LOG.info(TAG, "Update area entered: " + tripId);
            }
            // The app is notified asynchronously; then the trip is registered with the evaluator,
            // and the collector starts recording it with the geofence id and country code.
            notifyAreaEntered();
            messageEvaluator.addTripRecord(tripId);
            observationCollector.startTrip(tripId, geofenceId, countryCode);
        }

        @Override
        public final void onAreaLeft(final TripId tripId) {
            if (LOG.getLevel() <= Log.INFO) {
                LOG.info(TAG, "Update area left: " + tripId);
            }
            // Collection stops before the app is notified of leaving the area.
            observationCollector.stopTrip();
            notifyAreaLeft();
        }

        @Override
        public final void onError(final com.bosch.wdw.Error error) {
            // Any monitor error goes through notifyError, which also stops the whole SDK.
            notifyError(error);
        }
    };

    private final WarningListener warningListener = new WarningListener() {
        @Override
        public final void onWarningEvent(final WarningEvent event) {
            // Null events are dropped without a callback.
            if (event != null) {
                notifyWarning(event);
            }
        }
    };

    private final PushEventListener serverMessageListener = new PushEventListener() {

        private final String TAG = PushEventListener.class.getSimpleName();

        @Override
        public final void onMessageReceived(final String message) {
            if (LOG.getLevel() <= Log.INFO) {
                LOG.info(TAG, "Update serverMessage: " + message);
            }
            try {
                // Same parse-and-evaluate path as evaluateMessage; invalid JSON is logged without
                // the exception text and the message is dropped.
                messageEvaluator.evaluate(ServerMessageParser.parse(message));
            } catch (final JSONException exception) {
                LOG.error(TAG, "Servermessage contains invalid JSON format");
            }
        }

        @Override
        public final void onAvailabilityChanged(final Availability availability) {
            if (LOG.getLevel() <= Log.INFO) {
                LOG.info(TAG, "Update availability: " + availability);
            }
            // Push-side counterpart of the monitor's availability handler, with the same change
            // check against the shared field.
            final Availability mappedAvailability = availabilityMapper.updatePushAvailability(availability);
            if (!WdwClientImpl.this.availability.equals(mappedAvailability)) {
                WdwClientImpl.this.availability = mappedAvailability;
                notifyAvailability(WdwClientImpl.this.availability);
            }
        }
    };

    protected final void notifyError(final com.bosch.wdw.Error error) {
        LOG.error(TAG, "Notifying about error: " + error);
        // The callback is queued first, then monitoring is stopped synchronously on the caller's
        // thread, so the app's onErrorOccured may run before or after the stop completes.
        executor.execute(new Runnable() {

            @Override
            public final void run() {
                try {
                    // Exceptions thrown by the app's callback are caught and logged so they do not
                    // escape into the executor.
                    callback.onErrorOccured(error);
                } catch (final Exception exception) {
                    LOG.errorWithCause(TAG, "Notifying error failed", exception);
                }
            }
        });
        LOG.error(TAG, "SDK will be stopped.");
        stopMonitoring();
    }

    protected final void notifyAvailability(final Availability availability) {
        // Same pattern as every notify method: the Runnable captures the argument and calls the
        // callback on the executor, and any exception from the app is logged rather than rethrown.
        executor.execute(new Runnable() {

            @Override
            public final void run() {
                try {
                    if (LOG.getLevel() <= Log.INFO) {
                        LOG.info(TAG, "Notifying about availability change: " + availability);
                    }
                    callback.onAvailabilityChanged(availability);
                } catch (final Exception exception) {
                    LOG.errorWithCause(TAG, "Notifying availability failed", exception);
                }
            }
        });
    }

    protected final void notifyWarning(final WarningEvent warning) {
        executor.execute(new Runnable() {

            @Override
            public final void run() {
                try {
                    if (LOG.getLevel() <= Log.INFO) {
                        LOG.info(TAG, "Notifying about warning: " + warning);
                    }
                    callback.onWarningReceived(warning);
                } catch (final Exception exception) {
                    LOG.errorWithCause(TAG, "Notifying warning failed", exception);
                }
            }
        });
    }

    protected final void notifyAreaEntered() {
        executor.execute(new Runnable() {

            @Override
            public final void run() {
                try {
                    if (LOG.getLevel() <= Log.INFO) {
                        LOG.info(TAG, "Notifying about area entered");
                    }
                    callback.onAreaEntered();
                } catch (final Exception exception) {
                    LOG.errorWithCause(TAG, "Notifying entering area failed", exception);
                }
            }
        });
    }

    protected final void notifyAreaLeft() {
        executor.execute(new Runnable() {

            @Override
            public final void run() {
                try {
                    if (LOG.getLevel() <= Log.INFO) {
                        LOG.info(TAG, "Notifying about area left");
                    }
                    callback.onAreaLeft();
                } catch (final Exception exception) {
                    LOG.errorWithCause(TAG, "Notifying leaving area failed", exception);
                }
            }
        });
    }

    /**
     * observations is the JSON string built by ObservedDataSerializer in onMotionUpdated; at INFO
     * or lower it is logged in full.
     */
    protected final void notifyDataCollected(final String observations) {
        executor.execute(new Runnable() {

            @Override
            public final void run() {
                try {
                    if (LOG.getLevel() <= Log.INFO) {
                        LOG.info(TAG, "Notifying about new data available: " + observations);
                    }
                    callback.onDataCollected(observations);
                } catch (final Exception exception) {
                    LOG.errorWithCause(TAG, "Notifying data available failed", exception);
                }
            }
        });
    }

}
