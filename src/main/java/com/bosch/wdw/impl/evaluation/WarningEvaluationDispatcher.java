/*
 * Forwards each server message to a MessageEvaluator and hands the resulting WarningEvent to every
 * registered listener on the caller's thread. It keeps no state, tracks no trips and needs no
 * start or stop. Each evaluate call therefore delivers one event to each listener, even when the
 * result is unchanged.
 */
package com.bosch.wdw.impl.evaluation;

import android.util.Log;

import com.bosch.wdw.MessageEvaluator;
import com.bosch.wdw.WarningEvent;
import com.bosch.wdw.impl.log.SdkLogger;
import com.bosch.wdw.impl.me.data.ServerMessage;
import com.bosch.wdw.impl.trip.TripId;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class WarningEvaluationDispatcher implements WarningSource {

    private static final SdkLogger LOGGER = SdkLogger.getInstance();
    private static final String TAG = WarningEvaluationDispatcher.class.getSimpleName();

    private final MessageEvaluator evaluator;
    /**
     * A listener added or removed while evaluate loops does not affect that loop, which reads a
     * snapshot; adding an equal listener twice keeps one entry.
     */
    private final Set<WarningListener> listeners = new CopyOnWriteArraySet<>();

    public WarningEvaluationDispatcher(MessageEvaluator evaluator) {
        this.evaluator = evaluator;
    }

    @Override
    public final void evaluate(ServerMessage message) {
        if (LOGGER.getLevel() <= Log.INFO) {
            LOGGER.info(TAG, "Message being evaluated: " + message);
        }
        WarningEvent event = evaluator.evaluateMessage(message);
        for (WarningListener warningListener: listeners) {
            warningListener.onWarningEvent(event);
        }
    }

    @Override
    public final void addTripRecord(TripId trip) {
        // trips are not tracked by this implementation
    }

    @Override
    public final void addListener(WarningListener listener) {
        listeners.add(listener);
    }

    @Override
    public final void removeListener(WarningListener listener) {
        listeners.remove(listener);
    }

    @Override
    public final void stop() {
        // nothing to stop in this implementation
    }

    @Override
    public final void start() {
        // nothing to start in this implementation
    }
}
