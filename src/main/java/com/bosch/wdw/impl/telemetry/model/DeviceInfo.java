/*
 * Immutable description of the running device, with model, OS release and brand captured once from
 * Build into CURRENT_DEVICE.
 */
package com.bosch.wdw.impl.telemetry.model;

import android.os.Build;

public final class DeviceInfo {
    /**
     * Built at class initialization, and the private constructor makes it the only instance. Brand
     * fills the maker field.
     */
    public static final DeviceInfo CURRENT_DEVICE = new DeviceInfo(Build.MODEL,
            Build.VERSION.RELEASE, Build.BRAND);
    private final String osVersion;
    private final String model;
    private final String maker;

    private DeviceInfo(String model, String osVersion, String maker) {
        this.model = model;
        this.osVersion = osVersion;
        this.maker = maker;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getModel() {
        return model;
    }

    public String getMaker() {
        return maker;
    }

    @Override
    public String toString() {
        return "Device{"
                + "osVersion='" + osVersion + '\''
                + ", model='" + model + '\''
                + ", maker='" + maker + '\''
                + '}';
    }
}
