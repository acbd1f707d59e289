/*
 * Callback for SDK consumers receiving push messages and availability changes.
 */
package com.bosch.wdw.impl.push;

import com.bosch.wdw.Availability;

public interface PushEventListener
{

    void onMessageReceived( String message );

    void onAvailabilityChanged( Availability availability );

}
