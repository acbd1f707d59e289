/*
 * Callback through which TokenReceiver reports token renewals and incoming push messages.
 */
package com.bosch.wdw.impl.push;

public interface PushListener
{

    void onTokenUpdated();

    void onMessage( String message );

}
