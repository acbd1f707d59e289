package com.bosch.wdw.impl;

import com.bosch.wdw.LogLevel;
import com.bosch.wdw.MessageEvaluator;
import com.bosch.wdw.PushConfig;
import com.bosch.wdw.WDWClientCallback;

/**
 * Configuration of a WdwClientImpl, made by the WDWBuilder.
 */
public final class ClientConfiguration {

    private final WDWClientCallback callback;
    private final String collectorConfig;
    private final String[] sensorConfiguration;
    private final PushConfig pushConfig;
    private final LogLevel logLevel;
    private final MessageEvaluator messageEvaluator;

    /**
     * @param callback            receives the client's events
     * @param fleetId             fleet the recorded telemetry belongs to
     * @param sensorConfiguration country codes of the geofenced areas to monitor
     * @param pushConfig          push server, or null without push
     * @param logLevel            log level, or null for the default
     * @param messageEvaluator    external message evaluation, or null for the SDK's own
     */
    public ClientConfiguration(WDWClientCallback callback, String fleetId, String[] sensorConfiguration,
                               PushConfig pushConfig, LogLevel logLevel, MessageEvaluator messageEvaluator) {
        this.callback = callback;
        this.collectorConfig = fleetId;
        this.sensorConfiguration = sensorConfiguration;
        this.pushConfig = pushConfig;
        this.logLevel = logLevel;
        this.messageEvaluator = messageEvaluator;
    }

    public WDWClientCallback getCallback() {
        return callback;
    }

    /** The fleet id that the ObservationCollector writes into the telemetry. */
    public String getCollectorConfig() {
        return collectorConfig;
    }

    public String[] getSensorConfiguration() {
        return sensorConfiguration;
    }

    public PushConfig getPushConfig() {
        return pushConfig;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public MessageEvaluator getMessageEvaluator() {
        return messageEvaluator;
    }
}
