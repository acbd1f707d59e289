package com.bosch.wdw.impl.push;

import com.bosch.wdw.Error;

import java.util.List;

public interface PushService
{
    void start2();

    void stop();

    void addListener( PushEventListener listener );

    void removeListener( PushEventListener listener );

    List<Error> checkRequirements();
}
