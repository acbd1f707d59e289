/*
 * Receives the SDK's local token and message broadcasts and forwards them to a PushListener,
 * passing on only messages that look like server messages.
 */
package com.bosch.wdw.impl.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bosch.wdw.impl.log.SdkLogger;

public class TokenReceiver extends BroadcastReceiver
{

    private static final String TAG = TokenReceiver.class.getSimpleName();
    private static final SdkLogger LOG = SdkLogger.getInstance();

    private final PushListener listener;

    public TokenReceiver( PushListener listener )
    {
        this.listener = listener;
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
        if ( intent.getAction().equals( "com.bosch.wdw.action.TOKEN" ) )
        {
            if ( LOG.getLevel() <= Log.INFO )
            {
                LOG.info( TAG, "FCM Registration update." );
            }
            // The listener decides what a renewal means; PushClient queues a deregistration
            // followed by a new registration.
            listener.onTokenUpdated();
        }
        else if ( intent.getAction().equals( "com.bosch.wdw.action.MESSAGE" ) )
        {

            // A message broadcast without the message extra is dropped.
            if ( intent.getStringExtra( "com.bosch.wdw.extra.MESSAGE" ) == null )
            {
                return;
            }

            final String message = intent.getStringExtra( "com.bosch.wdw.extra.MESSAGE" );

            if ( LOG.getLevel() <= Log.INFO )
            {
                LOG.info( TAG, "NotificationText: " + message );
            }

            // This is a plain substring test: the text must mention meta, driveId, event, uniqueId
            // and location somewhere, not necessarily as keys. Anything else is dropped without a
            // log entry.
            if ( message != null
                    && message.contains( "meta" )
                    && message.contains( "driveId" )
                    && message.contains( "event" )
                    && message.contains( "uniqueId" )
                    && message.contains( "location" ) )
            {
                listener.onMessage( message );
            }

        }
    }

}
