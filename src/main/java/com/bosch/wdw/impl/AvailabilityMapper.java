package com.bosch.wdw.impl;

import com.bosch.wdw.Availability;

/**
 * Combines the availability of the push service and of the monitor into the SDK's availability:
 * available only when both are.
 */
final class AvailabilityMapper {

    private Availability push = Availability.UNAVAILABLE;
    private Availability monitor = Availability.UNAVAILABLE;

    synchronized Availability updatePushAvailability(Availability availability) {
        push = availability;
        return getAvailability();
    }

    synchronized Availability updateMonitorAvailability(Availability availability) {
        monitor = availability;
        return getAvailability();
    }

    synchronized Availability getAvailability() {
        return push == Availability.AVAILABLE && monitor == Availability.AVAILABLE
                ? Availability.AVAILABLE : Availability.UNAVAILABLE;
    }
}
