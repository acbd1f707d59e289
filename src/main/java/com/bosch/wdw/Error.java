package com.bosch.wdw;

/**
 * Errors reported to {@link WDWClientCallback#onErrorOccured(Error)}; the SDK stops monitoring after each.
 */
public enum Error {
    /** A permission the SDK needs (location, internet, network state) has not been granted. */
    MissingPermission,
    /** The device's location service (GPS) is switched off. */
    LocationServiceDisabled,
    /** The device lacks GPS, accelerometer or gyroscope. */
    UnsupportedHardware,
    /** Google Play services are missing or out of date, so push messages can't be received. */
    PlayServicesNotAvailable
}
