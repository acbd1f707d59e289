/*
 * Drives the device's push registration lifecycle. start, stop and token renewals are queued on
 * one worker thread, while messages and availability changes are passed to the registered
 * PushEventListeners. Registration fetches a Firebase token, subscribes to the topic named by the
 * variant ID, registers the token with the push server through PushRegistrar and then reports
 * AVAILABLE. stop and renewal undo these steps in reverse. registerForPush always ends by
 * registering the ConnectivityReceiver, so a later reconnect can retry a failed attempt.
 */
package com.bosch.wdw.impl.push;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.bosch.wdw.Availability;
import com.bosch.wdw.Error;
import com.bosch.wdw.PushConfig;
import com.bosch.wdw.WDWPushHelper;
import com.bosch.wdw.impl.log.SdkLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class PushClient implements PushListener, PushService
{
    private static final SdkLogger LOG = SdkLogger.getInstance();

    private final Context context;
    private final PushConfig config;

    private final PushRegistrar registrar = new PushRegistrar();

    private final PushReceiverManager receiverManager;
    private final ConnectivityReceiver connectivityReceiver;

    /**
     * Copy-on-write, so listeners can be added or removed while a notification loop iterates. A
     * listener added twice is notified only once.
     */
    private final Set<PushEventListener> listeners = new CopyOnWriteArraySet<>();

    /** Runs registration, token updates and deregistration in order, each checking the state the one before left. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private boolean registered;
    /**
     * Volatile because it is written on the caller's thread and read on the worker in
     * onTokenUpdated.
     */
    private volatile boolean started;
    /**
     * Token last returned by fetchToken, kept so that stop and onTokenUpdated can deregister it
     * from the server. It is null before any fetch and after a fetch that returns null.
     */
    private String token;

    private final String TAG = PushClient.class.getSimpleName();

    public PushClient( Context context, PushConfig config )
    {
        this.context = context;
        this.config = config;
        receiverManager = new PushReceiverManager( this, this.context );
        connectivityReceiver = new ConnectivityReceiver( this, this.context );
    }

    @Override
    public final void start()
    {
        started = true;
        worker.execute( new Runnable()
        {
            @Override
            public final void run()
            {
                // An already registered client skips everything, so a second start does nothing.
                // Otherwise the local token and message receiver is registered before
                // registration, so broadcasts are received from here on.
                if ( registered == false )
                {
                    receiverManager.registerReceiver();
                    registerForPush();
                    WDWPushHelper.notifyPendingToken( context );
                }
            }
        } );
    }

    @Override
    public final void stop()
    {
        started = false;
        worker.execute( new Runnable()
        {
            @Override
            public final void run()
            {
                receiverManager.unregisterReceiver();
                connectivityReceiver.unregister();

                // A failed server deregistration is reported as UNAVAILABLE, but the topic is
                // still left and registered is still cleared.
                if ( registered )
                {
                    try
                    {
                        PushRegistrar.deregister( token, config );
                    }
                    catch ( IOException e )
                    {
                        LOG.error( TAG, "Failed to deregister for push messages." );
                        notifyAvailability( Availability.UNAVAILABLE );
                    }

                    PushReceiverManager.unsubscribeFromTopic( config.getVariantID() );
                    registered = false;
                }
            }
        } );
    }

    @Override
    public final void addListener( PushEventListener listener )
    {
        listeners.add( listener );
    }

    @Override
    public final void removeListener( PushEventListener listener )
    {
        listeners.remove( listener );
    }

    @Override
    public final List<Error> checkRequirements()
    {
        // Returns an empty list when every requirement is met. Each missing permission adds its
        // own MissingPermission, so that error can appear twice.
        List<Error> errors = new LinkedList<>();

        if ( context.checkCallingOrSelfPermission( Manifest.permission.INTERNET ) == PackageManager.PERMISSION_GRANTED )
        {
            LOG.info( TAG, "Internet permission granted" );
        }
        else
        {
            LOG.error( TAG, "Location permission has not been granted." );
            errors.add( Error.MissingPermission );
        }

        if ( context.checkCallingOrSelfPermission( Manifest.permission.ACCESS_NETWORK_STATE ) == PackageManager.PERMISSION_GRANTED )
        {
            LOG.info( TAG, "Access network state permission granted" );
        }
        else
        {
            LOG.error( TAG, "Network state permission has not been granted." );
            errors.add( Error.MissingPermission );
        }

        boolean available = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable( context ) == ConnectionResult.SUCCESS;

        if ( available )
        {
            LOG.info( TAG, "Play services available" );
        }
        else
        {
            LOG.error( TAG, "Play services not available or up to date." );
            errors.add( Error.PlayServicesNotAvailable );
        }

        return errors;
    }

    final void registerForPush()
    {
        try
        {
            token = PushReceiverManager.fetchToken();

            // A null token leaves registered and the topic untouched and reports nothing; only the
            // connectivity receiver gets registered.
            if ( token != null )
            {
                // Topic subscription comes before server registration, and on any failure below
                // the catch leaves the topic again.
                PushReceiverManager.subscribeToTopic( config.getVariantID() );
                PushRegistrar.register( token, config );
                registered = true;
                notifyAvailability( Availability.AVAILABLE );
            }
        }
        catch ( IOException | JSONException | NullPointerException ex )
        {
            registered = false;
            PushReceiverManager.unsubscribeFromTopic( config.getVariantID() );
            LOG.error( TAG, "Failed to register for push messages. Will try again later: " + ex.getMessage() );
        }
        finally
        {
            // Runs on both success and failure, so a later connectivity change can call
            // registerForPush again when registration did not complete.
            connectivityReceiver.register();
        }
    }

    final void notifyAvailability( Availability availability )
    {
        for ( PushEventListener l : listeners )
        {
            l.onAvailabilityChanged( availability );
        }
    }

    final boolean isRegistered()
    {
        return registered;
    }

    @Override
    public final void onTokenUpdated()
    {
        worker.execute( new Runnable()
        {
            @Override
            public final void run()
            {
                if ( !started )
                {
                    return; // a token notice that reached the client as it stopped
                }
                // The old token is deregistered and the topic left before registerForPush fetches
                // the new token. The connectivity receiver is unregistered first, and
                // registerForPush registers it again.
                if ( token != null )
                {
                    connectivityReceiver.unregister();

                    try
                    {
                        PushRegistrar.deregister( token, config );
                    }
                    catch ( IOException e )
                    {
                        LOG.error( TAG, "Failed to deregister for push messages." );
                        notifyAvailability( Availability.UNAVAILABLE );
                    }

                    PushReceiverManager.unsubscribeFromTopic( config.getVariantID() );
                    registered = false;
                }

                registerForPush();
            }
        } );
    }

    @Override
    public final void onMessage( String message )
    {
        // Called from TokenReceiver on the thread that delivers the local broadcast. Each listener
        // receives the message string unchanged.
        for ( PushEventListener l : listeners )
        {
            l.onMessageReceived( message );
        }
    }
}
