/*
 * Watches system connectivity broadcasts and tells the PushClient when the device goes online or
 * offline, acting only when the state differs from the last one seen. Going online either starts
 * push registration on a new thread or, if already registered, reports AVAILABLE. Going offline
 * while registered reports UNAVAILABLE. The PushClient registers this receiver after each
 * registration attempt and unregisters it on stop and when replacing a token.
 */
package com.bosch.wdw.impl.push;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bosch.wdw.Availability;
import com.bosch.wdw.impl.log.SdkLogger;

public class ConnectivityReceiver extends BroadcastReceiver
{

    private static final String TAG = ConnectivityReceiver.class.getSimpleName();
    private static final SdkLogger LOG = SdkLogger.getInstance();

    private final PushClient pushClient;
    private final Context context;

    /**
     * Last connectivity state seen. It starts false, so the first broadcast reporting a connected
     * network counts as a change.
     */
    private boolean connected;

    public ConnectivityReceiver( PushClient pushClient, Context context )
    {
        connected = false;
        this.context = context;
        this.pushClient = pushClient;
    }

    final void register()
    {
        final IntentFilter filter = new IntentFilter();
        filter.addAction( ConnectivityManager.CONNECTIVITY_ACTION );
        context.registerReceiver( this, filter );
    }

    final void unregister()
    {
        // unregisterReceiver throws when this receiver is not registered, so repeated unregister
        // calls only log a warning.
        try
        {
            context.unregisterReceiver( this );
        }
        catch ( Exception ex )
        {
            LOG.warn( TAG, "Receiver is already unregistered: " + ex.getMessage() );
        }
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
        if ( intent == null || intent.getExtras() == null )
        {
            return;
        }

        ConnectivityManager manager = ( ConnectivityManager ) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo ni = null;

        // Without ACCESS_NETWORK_STATE the network info stays null, and every broadcast is handled
        // as disconnected.
        if ( context.checkCallingOrSelfPermission( Manifest.permission.ACCESS_NETWORK_STATE ) == PackageManager.PERMISSION_GRANTED )
        {
            ni = manager.getActiveNetworkInfo();
        }

        if ( ni != null && ni.isConnected() )
        {
            if ( this.connected == false )
            {
                updateConnectivity( true );
            }
            this.connected = true;
        }
        else
        {
            if ( this.connected == true )
            {
                updateConnectivity( false );
            }
            this.connected = false;
        }

    }

    private void updateConnectivity( boolean connected )
    {
        if ( connected && pushClient.isRegistered() == false )
        {
            // onReceive runs on the main thread, while registration fetches a token and makes a
            // network request, so it runs on its own thread. That thread's registerForPush reports
            // AVAILABLE itself on success.
            new Thread( new Runnable()
            {
                @Override
                public final void run()
                {
                    pushClient.registerForPush();
                }
            } ).start();
        }

        if ( connected == false && pushClient.isRegistered() )
        {
            pushClient.notifyAvailability( Availability.UNAVAILABLE );
        }

        if ( connected && pushClient.isRegistered() )
        {
            pushClient.notifyAvailability( Availability.AVAILABLE );
        }
    }

}
