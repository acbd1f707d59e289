/*
 * Public lifecycle of the push client: start, stop, listener registration and a requirement check.
 */
package com.bosch.wdw.impl.push;

import com.bosch.wdw.Error;

import java.util.List;

public interface PushService
{
    void start();

    void stop();

    void addListener( PushEventListener listener );

    void removeListener( PushEventListener listener );

    List<Error> checkRequirements();
}
