package com.bosch.wdw;

/**
 * Result of evaluating a server message: whether this device is the wrong-way driver or one is ahead.
 */
public final class WarningEvent {

    public enum WarningType {
        /** No wrong-way driver concerns this device. */
        NoWWD,
        /** This device is the wrong-way driver. */
        IAmWWD,
        /** A wrong-way driver is coming towards this device. */
        WWDInFront
    }

    private WarningType warningType;
    private float distance;

    public WarningEvent(WarningType warningType) {
        this.warningType = warningType;
    }

    public WarningType getCurrentWarningType() {
        return warningType;
    }

    public void setWarningType(WarningType warningType) {
        this.warningType = warningType;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    @Override
    public String toString() {
        return "WarningEvent{warningType=" + warningType + ", distance=" + distance + "}";
    }
}
