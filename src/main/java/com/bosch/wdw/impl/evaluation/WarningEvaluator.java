/*
 * Keeps the server messages still within their lifetime, the trips recorded for this device and
 * the last location, and derives one warning level from them. The level is IAmWWD when a message
 * names a recorded trip and WWDInFront when the fix is within a message's radius, heading against
 * it and lying ahead of it; otherwise it is NoWWD. processMessage is the single pass that drops
 * expired trips and messages, re-evaluates each remaining message and notifies listeners once if
 * the level changed. updateLocation stores a fix and runs that pass. The level rises freely but
 * falls only when its message expires or, below IAmWWD, re-evaluates lower.
 */
package com.bosch.wdw.impl.evaluation;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.bosch.wdw.WarningEvent;
import com.bosch.wdw.WarningEvent.WarningType;
import com.bosch.wdw.impl.log.SdkLogger;
import com.bosch.wdw.impl.me.angle.AngleDistance;
import com.bosch.wdw.impl.me.data.Gps;
import com.bosch.wdw.impl.me.data.ServerMessage;
import com.bosch.wdw.impl.trip.TripId;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArraySet;

public class WarningEvaluator {

    private static final SdkLogger LOGGER = SdkLogger.getInstance();
    private static final String TAG = WarningEvaluator.class.getSimpleName();
    /**
     * SimpleDateFormat keeps parse state in the instance, so these shared formatters are used only
     * inside the synchronized parseTime.
     */
    private static final SimpleDateFormat UTC_MILLIS_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    private static final SimpleDateFormat UTC_SECONDS_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    static {
        // The patterns read Z as a literal rather than as a zone, so the zone is fixed to UTC
        // here.
        UTC_MILLIS_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        UTC_SECONDS_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private final List<TripId> tripRecords = new ArrayList<>();
    private final Set<WarningListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Guarded by synchronizing on the list itself, as processMessage and hasMessages do.
     */
    private final List<ServerMessage> messages;
    private Location lastLocation = null;
    /**
     * currentWarningType, currentMessage and warningChanged carry the reported level, the message
     * that set it and a pending-notification flag from one processMessage call to the next.
     */
    private WarningType currentWarningType = WarningType.NoWWD;
    private ServerMessage currentMessage;
    private boolean warningChanged;

    public WarningEvaluator() {
        messages = new ArrayList<>();
    }

    public final void processMessage(ServerMessage message) {
        // Trips older than ten minutes are pruned first, so evaluateMessage below matches only
        // recent trips.
        removeObsoleteTrips(System.currentTimeMillis());

        // A null message, as passed by updateLocation, skips the add and only re-evaluates.
        if (message != null) {
            if (LOGGER.getLevel() <= Log.INFO) {
                LOGGER.info(TAG, "Servermessage: " + message);
            }
            synchronized (messages) {
                messages.add(message);
            }
        }

        synchronized (messages) {
            for (int i = 0; i < messages.size(); i++) {
                Date timeGenerated = parseTime(messages.get(i).getData().getTimeGenerated());
                if (timeGenerated != null) {
                    // A message expires once the time since it was generated reaches its lifetime
                    // in seconds. For example, lifetime 60 and 61000 ms elapsed gives 61000 >=
                    // 60000, so the message is removed.
                    if (System.currentTimeMillis() - timeGenerated.getTime()
                            >= messages.get(i).getMeta().getLifetime() * 1000) {
                        // If the expiring message set the current level, the level falls back to
                        // NoWWD and listeners will be told.
                        if (currentMessage != null && currentMessage.equals(messages.get(i))) {
                            currentMessage = null;
                            this.currentWarningType = WarningType.NoWWD;
                            this.warningChanged = true;
                        }
                        messages.remove(messages.get(i));
                        // Stepping i back keeps the element that slid into slot i from being
                        // skipped.
                        i--;
                    }
                } else {
                    // A time that fits neither pattern removes the message at once.
                    messages.remove(i);
                    i--;
                }
            }
        }

        synchronized (messages) {
            for (ServerMessage ms : messages) {
                WarningEvent warningEvent = evaluateMessage(ms);
                // The message behind the current level may move it either way, for example from
                // WWDInFront back to NoWWD. An IAmWWD level is held until that message expires.
                if (ms.equals(currentMessage)
                        && !warningEvent.getCurrentWarningType().equals(currentWarningType)
                        && !currentWarningType.equals(WarningType.IAmWWD)) {
                    this.currentWarningType = warningEvent.getCurrentWarningType();
                    this.currentMessage = ms;
                    warningChanged = true;
                }

                // Any other change must be an escalation: NoWWD to WWDInFront, or NoWWD or
                // WWDInFront to IAmWWD. A lower result from a different message is ignored. If the
                // rule above already set the level, the types now match, so the two rules never
                // both apply to one message.
                if (!warningEvent.getCurrentWarningType().equals(currentWarningType)) {
                    WarningType warningType = warningEvent.getCurrentWarningType();
                    boolean isAllowed = ((currentWarningType.equals(WarningType.NoWWD)
                            || currentWarningType.equals(WarningType.WWDInFront))
                            && warningType.equals(WarningType.IAmWWD))
                            || (currentWarningType.equals(WarningType.NoWWD)
                            && warningType.equals(WarningType.WWDInFront));
                    if (isAllowed) {
                        this.currentWarningType = warningEvent.getCurrentWarningType();
                        this.currentMessage = ms;
                        warningChanged = true;
                    }
                }
            }
        }

        // Listeners get at most one event per pass, carrying the final level even after several
        // changes, and they run on the calling thread.
        if (warningChanged) {

            WarningEvent warningEvent = new WarningEvent(currentWarningType);
            for (WarningListener warningListener : listeners) {
                warningListener.onWarningEvent(warningEvent);
            }
            warningChanged = false;
        }
    }

    public final void updateLocation(Location lastLocation) {
        // The fix is stored before the pass so every message is evaluated against it.
        this.lastLocation = lastLocation;
        processMessage(null);
    }

    public final void addTripRecord(TripId tripRecord) {
        synchronized (tripRecords) {
            tripRecords.add(tripRecord);
            // Adding and pruning happen under one lock, so evaluateMessage never sees the list
            // between the two steps.
            removeObsoleteTrips(System.currentTimeMillis());
        }
    }

    public final void addListener(WarningListener listener) {
        listeners.add(listener);
    }

    public final void removeListener(WarningListener listener) {
        listeners.remove(listener);
    }

    /**
     * Tries the millisecond pattern, then the seconds-only one, and returns null if both fail,
     * which processMessage treats as a message to drop. A value without fractional seconds logs a
     * warning on the first try before the second try succeeds.
     */
    private synchronized Date parseTime(String timeGenerated) {
        Date date = null;
        try {
            // Try first the UTC parsing with millis.
            date = UTC_MILLIS_FORMAT.parse(timeGenerated);
        } catch (ParseException e) {
            LOGGER.warn(TAG, "Message contains invalid time: " + e.getMessage());
        }

        if (date == null) {
            try {
                // If the first try failed, try the UTC formatter w/o millis
                date = UTC_SECONDS_FORMAT.parse(timeGenerated);
            } catch (ParseException e) {
                // OK, we failed at this point. Finally return null.
                LOGGER.error(TAG, "Message contains invalid time: " + e.getMessage());
            }
        }
        return date;
    }

    private static float distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        float[] result = new float[1];
        // distanceBetween writes the distance in meters into result[0].
        Location.distanceBetween(lat1, lon1, lat2, lon2, result);
        return result[0];
    }

    // initial great-circle bearing from the first to the second point, in degrees within [-180, 180]
    private static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double deltaLon = Math.toRadians(lon2) - Math.toRadians(lon1);
        // The angle is measured clockwise from north, so a point due east on the equator gives 90.
        return Math.toDegrees(Math.atan2(Math.sin(deltaLon) * Math.cos(phi2),
                Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(deltaLon)));
    }

    private WarningEvent evaluateMessage(ServerMessage serverMessage) {

        WarningEvent warningEvent = new WarningEvent(WarningType.NoWWD);

        if (lastLocation != null) {
            // The distance is attached whenever a fix exists, but only a returned IAmWWD or
            // WWDInFront event keeps it.
            float distance = distanceMeters(serverMessage.getEvaluationLocation().getGps().getLatitude(),
                    serverMessage.getEvaluationLocation().getGps().getLongitude(), lastLocation.getLatitude(),
                    lastLocation.getLongitude());
            warningEvent.setDistance(distance);
        }

        boolean iAmWarningDriver = false;

        synchronized (tripRecords) {
            if (!tripRecords.isEmpty()) {

                // A drive id matching a recorded trip marks this device as the wrong-way driver
                // and skips the geometric checks.
                if (isActiveTrip(serverMessage.getData().getDriveId())) {
                    iAmWarningDriver = true;
                    warningEvent.setWarningType(WarningType.IAmWWD);
                }
            }
        }

        if (!iAmWarningDriver) {

            Gps gps = serverMessage.getEvaluationLocation().getGps();

            int headingRelevance = serverMessage.getMeta().getHeadingRelevance();
            int radius = serverMessage.getMeta().getRadius();
            double messageHeading = gps.getHeading();

            boolean isSameDriveDirection = false;

            if (lastLocation != null) {

                double distance = distanceMeters(gps.getLatitude(),
                        gps.getLongitude(), lastLocation.getLatitude(),
                        lastLocation.getLongitude());

                // The radius is compared in meters against the distance to the fix. Outside it, or
                // with no fix yet, WWDInFront cannot result.
                if (distance <= radius) {
                    isSameDriveDirection = true;
                }
            }
            if (isSameDriveDirection) {
                // Reverses the message heading: for example 90.7 gives 270.7, truncated to 270.
                // The fix's bearing must then be within headingRelevance degrees of this value.
                int oppositeHeading = (int) Math.abs(180 + messageHeading) % 360;
                double diff = AngleDistance.angleDifference(oppositeHeading,
                        lastLocation.getBearing());
                // same lane heading relevance
                if (diff < headingRelevance) {
                    isSameDriveDirection = true;
                } else {
                    isSameDriveDirection = false;
                }
            }

            if (isSameDriveDirection) {

                // bearing from the message position to the current location, in (0,360]
                double bearing = bearing(gps.getLatitude(),
                        gps.getLongitude(), lastLocation.getLatitude(),
                        lastLocation.getLongitude()) + 360;
                // For example, -90 becomes 270, 0 becomes 360 and 180 becomes 180.
                if (bearing > 360) {
                    bearing -= 360;
                }

                // if the direction is same, the difference should be < 90,
                // then it is driving to warning driver's direction
                int diff = AngleDistance.angleDifference(messageHeading, bearing);
                if (diff >= 90) {
                    isSameDriveDirection = false;
                }
            }
            if (isSameDriveDirection) {
                warningEvent.setWarningType(WarningType.WWDInFront);
            }
        }

        WarningEvent resultEvent;
        // IAmWWD and WWDInFront return the populated event with its distance. Any other case
        // returns a fresh NoWWD event that carries no distance.
        if (warningEvent.getCurrentWarningType() != null
                && warningEvent.getCurrentWarningType() == WarningType.IAmWWD) {
            return warningEvent;
        } else {
            resultEvent = null;
        }

        if (resultEvent == null) {
            resultEvent = new WarningEvent(WarningType.NoWWD);

            if (warningEvent.getCurrentWarningType() != null
                    && warningEvent.getCurrentWarningType() == WarningType.WWDInFront) {
                return warningEvent;
            }
        }

        return resultEvent;
    }

    private boolean isActiveTrip(String tripId) {
        // Null or empty drive ids never match.
        if (tripId == null || TextUtils.isEmpty(tripId)) {
            return false;
        }
        synchronized (tripRecords) {
            for (TripId wrappedTripId : tripRecords) {
                // Compares the string form of each TripId's id with the message's drive id.
                if (wrappedTripId.getId().toString().equals(tripId)) {
                    return true;
                }
            }
            return false;
        }
    }

    // 10 MINUTES EXPIRATION
    private void removeObsoleteTrips(long now) {
        synchronized (tripRecords) {
            for (int i = 0; i < tripRecords.size(); i++) {
                // A zero timestamp never expires. Otherwise a trip more than 600000 ms old is
                // removed, so one exactly ten minutes old is kept.
                if (tripRecords.get(i).getTimestamp() != 0L
                        && now - tripRecords.get(i).getTimestamp() > 10 * 60 * 1000 /*Ten minutes*/) {
                    if (LOGGER.getLevel() <= Log.INFO) {
                        LOGGER.info(TAG, "TripId " + tripRecords.get(i).toString() + " obsolete, removed.");
                    }
                    tripRecords.remove(i);
                    i--;
                }
            }
        }
    }

    public final boolean hasMessages() {
        boolean hasMessages;
        synchronized (messages) {
            // Read under the same lock processMessage uses while pruning.
            hasMessages = !messages.isEmpty();
        }
        return hasMessages;
    }
}
