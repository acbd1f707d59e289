/*
 * Wraps the Firebase calls the push client needs, plus the local broadcast receiver that carries
 * token renewals and messages back to it. Token fetching uses reflection to choose between the
 * callback-based instance-ID API and the blocking getToken call. In the callback case, an
 * Exchanger hands the result across threads so that fetchToken stays synchronous. Topic
 * subscription and unsubscription are also invoked reflectively, and their failures are logged
 * rather than thrown.
 */
package com.bosch.wdw.impl.push;

import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bosch.wdw.impl.log.SdkLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Exchanger;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PushReceiverManager
{

    private static final String TAG = PushReceiverManager.class.getSimpleName();
    private static final SdkLogger LOG = SdkLogger.getInstance();

    private final Context context;
    private final PushListener listener;

    /**
     * Non-null exactly while registered with LocalBroadcastManager. The null check makes repeated
     * register or unregister calls log a warning instead of adding a second receiver.
     */
    private TokenReceiver receiver;

    protected PushReceiverManager( PushListener listener, Context context )
    {
        this.listener = listener;
        this.context = context;
    }

    final void registerReceiver()
    {
        if ( receiver == null )
        {
            final IntentFilter filter = new IntentFilter();
            // Both actions go to the same TokenReceiver, which forwards them to the listener given
            // to this manager.
            filter.addAction( "com.bosch.wdw.action.TOKEN" );
            filter.addAction( "com.bosch.wdw.action.MESSAGE" );
            receiver = new TokenReceiver( listener );
            LocalBroadcastManager.getInstance( context ).registerReceiver( receiver, filter );
        }
        else
        {
            LOG.warn( TAG, "Receiver is already registered." );
        }
    }

    final void unregisterReceiver()
    {
        if ( receiver != null )
        {
            LocalBroadcastManager.getInstance( context ).unregisterReceiver( receiver );
            receiver = null;
        }
        else
        {
            LOG.warn( TAG, "Receiver is already unregistered." );
        }
    }

    static String fetchToken()
    {
        boolean hasInstanceIdApi = false;

        // Looks up getInstanceId by name among the public methods of FirebaseInstanceId. When it
        // is present the task-based path is used; otherwise the getToken path is used.
        for ( Method met : FirebaseInstanceId.class.getMethods() )
        {
            if ( met.getName().equals( "getInstanceId" ) )
            {
                hasInstanceIdApi = true;
                break;
            }
        }

        return ( hasInstanceIdApi ? PushReceiverManager.fetchTokenAsync() : PushReceiverManager.fetchTokenLegacy() );
    }

    /**
     * Use this method to read the token only for Firebase versions <= 17.0.0.
     *
     * @return The token or null.
     */
    @Deprecated
    private static String fetchTokenLegacy()
    {
        LOG.info( TAG, "Using old API <= 17.0.0 to request token" );

        String token;
        try
        {
            // Callers handle the null returned after an IllegalStateException the same way as
            // having no token.
            token = FirebaseInstanceId.getInstance().getToken();
        }
        catch ( IllegalStateException exe )
        {
            LOG.error( TAG, "The application is not set up as a firebase application." );
            token = null;
        }

        return token;
    }

    private static String fetchTokenAsync()
    {
        LOG.info( TAG, "Using new API >= 17.1.0 to request token" );

        // Rendezvous point: this thread offers null and receives the token, while the completion
        // listener offers the token and receives null.
        final Exchanger<String> exchanger = new Exchanger<String>();

        // the listener runs on a pool thread: its wait for this thread never holds the main thread
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener( AsyncTask.THREAD_POOL_EXECUTOR, new PushReceiverManager.TokenCompleteListener( exchanger ) );

        try
        {
            // Waits at most 5 seconds for the listener and returns null on timeout or interrupt.
            // In that case the listener's own exchange also times out, because nobody is left
            // waiting on this exchanger.
            return exchanger.exchange( null, 5, TimeUnit.SECONDS );
        }
        catch ( InterruptedException | TimeoutException ex )
        {
            LOG.error( TAG, "Could not retrieve the token." );
            return null;
        }
    }

    static void subscribeToTopic( String topic )
    {
        try
        {
            final FirebaseMessaging fbm = FirebaseMessaging.getInstance();
            // The method is resolved by name with a String parameter, so a library without it
            // leads to the NoSuchMethodException branch, which only logs.
            final Method method = FirebaseMessaging.class.getMethod( "subscribeToTopic", String.class );
            method.invoke( fbm, topic );
        }
        catch ( IllegalAccessException e )
        {
            LOG.error( TAG, "Firebase subscription not accessible: " + e.getMessage() );
        }
        catch ( InvocationTargetException e )
        {
            // Exceptions thrown inside subscribeToTopic arrive wrapped. They are logged only when
            // the cause carries a message; otherwise they are ignored.
            if ( e.getCause().getMessage() != null )
            {
                LOG.error( TAG, "Firebase subscription invoke failed: " + e.getCause().getMessage() );
            }
        }
        catch ( NoSuchMethodException e )
        {
            LOG.error( TAG, "Firebase subscription method not available: " + e.getMessage() );
        }
    }

    static void unsubscribeFromTopic( String topic )
    {
        try
        {
            final FirebaseMessaging fbm = FirebaseMessaging.getInstance();
            // Uses the same reflective lookup as subscribeToTopic, and failures are likewise only
            // logged, never passed to callers.
            final Method method = FirebaseMessaging.class.getMethod( "unsubscribeFromTopic", String.class );
            method.invoke( fbm, topic );
        }
        catch ( IllegalAccessException e )
        {
            LOG.error( TAG, "Firebase unsubscription not accessible: " + e.getMessage() );
        }
        catch ( InvocationTargetException e )
        {
            if ( e.getCause().getMessage() != null )
            {
                LOG.error( TAG, "Firebase unsubscription invoke failed: " + e.getCause().getMessage() );
            }
        }
        catch ( NoSuchMethodException e )
        {
            LOG.error( TAG, "Firebase unsubscription method not available: " + e.getMessage() );
        }
    }

    /**
     * Completion callback that passes the fetched token, or null, back to the thread blocked in
     * fetchTokenAsync.
     */
    private static final class TokenCompleteListener implements OnCompleteListener<InstanceIdResult>
    {

        private final Exchanger<String> exchanger;

        public TokenCompleteListener( Exchanger<String> exchanger )
        {
            this.exchanger = exchanger;
        }

        @Override
        public final void onComplete( Task<InstanceIdResult> task )
        {
            String token = null;

            if ( task.isSuccessful() )
            {
                token = task.getResult().getToken();
            }
            else
            {
                // A failed task still exchanges null below, so the waiting caller returns at once
                // instead of running out its timeout.
                LOG.error( TAG, "Getting a token did not succeed." );
            }

            try
            {
                exchanger.exchange( token, 5, TimeUnit.SECONDS );
            }
            catch ( InterruptedException | TimeoutException ex )
            {
                LOG.error( TAG, "Not able to provide the token." );
            }
        }
    }

}
