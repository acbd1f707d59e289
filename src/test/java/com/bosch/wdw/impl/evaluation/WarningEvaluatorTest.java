/*
 * Tests the warning evaluator directly. A parsed server message is judged against one location fix
 * and the device's trip records. The listener then reports WWDInFront for a wrong-way driver
 * ahead, IAmWWD for a message about the own trip, or nothing. The tests also check that expired
 * messages and trips ended ten minutes ago are dropped, and that the parser rejects messages
 * lacking required keys.
 */
package com.bosch.wdw.impl.evaluation;

import static com.bosch.wdw.TestDrive.fix;
import static com.bosch.wdw.TestDrive.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.bosch.wdw.impl.parser.ServerMessageParser;
import com.bosch.wdw.impl.trip.TripId;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WarningEvaluatorTest {

    /**
     * 600,000 ms.
     */
    private static final long TEN_MINUTES = 10 * 60 * 1000L;

    /** Warnings for a message seen from (45.45, 9.10) heading at the given bearing; trip is this device's. */
    private static List<String> evaluate(String message, float bearing, TripId trip) throws JSONException {
        // A new evaluator per call, so no message, trip or fix carries over between assertions.
        WarningEvaluator evaluator = new WarningEvaluator();
        List<String> warnings = new ArrayList<>();
        evaluator.addListener(event -> warnings.add(event.getCurrentWarningType().name()));
        evaluator.addTripRecord(trip);
        // Trip and location are set before the message, so its processing has both to judge
        // against.
        evaluator.updateLocation(fix(45.45, 9.10, bearing));
        evaluator.processMessage(ServerMessageParser.parse(message));
        return warnings;
    }

    @Test
    public void warnsOfADriverAheadAndOfTheOwnTripOnly() throws JSONException {
        TripId own = new TripId(UUID.randomUUID());
        String id = own.getId().toString();
        // driving east (90°); the wrong-way driver drives west (270°) 780 m ahead, radius 2 km, relevance 30°
        assertEquals(List.of("WWDInFront"), evaluate(message("x", 45.45, 9.11, 270, 0, 300), 90f, own));
        // At 150° the heading is 60° off the east-west line, outside the 30° relevance.
        assertEquals(List.of(), evaluate(message("x", 45.45, 9.11, 270, 0, 300), 150f, own));   // heading off
        // 9.09 lies west of the device, behind it while heading east.
        assertEquals(List.of(), evaluate(message("x", 45.45, 9.09, 270, 0, 300), 90f, own));    // behind
        // 9.14 is 0.04° east, roughly 3.1 km, past the 2 km radius.
        assertEquals(List.of(), evaluate(message("x", 45.45, 9.14, 270, 0, 300), 90f, own));    // beyond radius
        // Same position as the behind case, but the drive id is the own trip, so IAmWWD is
        // reported.
        assertEquals(List.of("IAmWWD"), evaluate(message(id, 45.45, 9.09, 270, 0, 300), 90f, own));
        assertEquals(List.of(), evaluate(message(id, 45.45, 9.09, 270, TEN_MINUTES, 60), 90f, own)); // expired
    }

    @Test
    public void forgetsExpiredMessagesAndTripsEndedTenMinutesAgo() throws JSONException {
        WarningEvaluator evaluator = new WarningEvaluator();
        // TEN_MINUTES with lifetime 60 makes the message already expired, so the evaluator does
        // not keep it.
        evaluator.processMessage(ServerMessageParser.parse(message("x", 45.45, 9.11, 270, TEN_MINUTES, 60)));
        assertFalse(evaluator.hasMessages());

        TripId ended = new TripId(UUID.randomUUID());
        // Ended 601,000 ms ago, one second past the ten-minute window, so a message about this
        // trip gives no IAmWWD.
        ended.setTimestamp(System.currentTimeMillis() - TEN_MINUTES - 1000);
        List<String> warnings = evaluate(message(ended.getId().toString(), 45.45, 9.09, 270, 0, 300), 90f, ended);
        assertEquals(List.of(), warnings);
    }

    @Test
    public void parserRejectsIncompleteMessages() throws JSONException {
        String good = message("x", 45.45, 9.11, 270, 0, 300);
        // Each variant renames one key the parser requires; replace renames every occurrence of
        // that key.
        for (String bad : new String[] {"not json", good.replace("\"meta\"", "\"m\""),
                good.replace("\"lifetime\"", "\"l\""), good.replace("\"gps\"", "\"g\""),
                good.replace("\"heading\"", "\"h\""), good.replace("\"driveId\"", "\"d\"")}) {
            try {
                ServerMessageParser.parse(bad);
                // Reached only when parse accepted the broken text.
                fail(bad);
            } catch (JSONException expected) {
                // rejected
            }
        }
        // tags are optional
        assertEquals(List.of(), ServerMessageParser.parse(good.replace("\"tags\"", "\"t\"")).getData().getTags());
    }
}
