/*
 * Top-level bundle of metadata, device info and an ordered observation list, passed whole to
 * ObservedDataSerializer.toJson.
 */
package com.bosch.wdw.impl.telemetry.model;

import java.util.List;

public final class ObservedData {
    private final MetaData meta;
    private final DeviceInfo device;
    private final List<Observation> observations;

    /**
     * Keeps the list reference as given, and serialization reads it in index order.
     */
    public ObservedData(MetaData meta, DeviceInfo device, List<Observation> observationsData) {
        this.meta = meta;
        this.device = device;
        this.observations = observationsData;
    }

    public MetaData getMeta() {
        return meta;
    }

    public DeviceInfo getDevice() {
        return device;
    }

    public List<Observation> getObservations() {
        return observations;
    }

    @Override
    public String toString() {
        return "ObservedData{"
                + "meta=" + meta
                + ", device=" + device
                + ", observations=" + observations
                + '}';
    }
}
