package com.bosch.wdw;

import android.content.Context;

import com.bosch.wdw.impl.ClientConfiguration;
import com.bosch.wdw.impl.WdwClientImpl;

/**
 * Builds the configuration of a {@link WDWClient} and the client.
 */
public final class WDWBuilder {

    /** Countries whose geofenced areas are monitored: those of the tiles the app ships (assets/tiles). */
    private static final String[] COUNTRIES = {"IT"};

    private final Context context;
    private final WDWClientCallback callback;
    private final String fleetId;
    private PushConfig pushConfig;

    public WDWBuilder(Context context, WDWClientCallback callback, String fleetId) {
        this.context = context;
        this.callback = callback;
        this.fleetId = fleetId;
    }

    public WDWBuilder setPushConfiguration(PushConfig pushConfig) {
        this.pushConfig = pushConfig;
        return this;
    }

    public WDWClient build() {
        ClientConfiguration configuration = new ClientConfiguration(callback, fleetId, COUNTRIES, pushConfig,
                null, null);
        return new WdwClientImpl(context.getApplicationContext(), configuration);
    }
}
