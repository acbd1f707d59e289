/*
 * Registers and deregisters a device token with the push server over HTTP, using Basic
 * authentication built from the variant ID and secret. register POSTs a JSON device description to
 * the registry endpoint and requires status 200. deregister sends DELETE to the token's path and
 * requires 204. Both throw IOException on any other status and release the connection in a finally
 * block.
 */
package com.bosch.wdw.impl.push;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.bosch.wdw.PushConfig;
import com.bosch.wdw.impl.log.SdkLogger;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRegistrar
{

    private static final String TAG = PushRegistrar.class.getSimpleName();
    private static final SdkLogger LOG = SdkLogger.getInstance();

    /**
     * Each call opens a fresh connection. Errors are logged here with their cause and rethrown for
     * PushClient to handle.
     */
    static void register( String token, PushConfig config ) throws IOException, JSONException
    {
        HttpURLConnection urlConnection = null;
        OutputStream os = null;
        BufferedWriter writer = null;

        try
        {
            final JSONObject msg = new JSONObject();
            msg.put( "deviceType", "ANDROID" );
            msg.put( "deviceToken", token );
            msg.put( "alias", "" );
            msg.put( "operatingSystem", "android" );
            // The body carries the device token, a fixed device type and operating system, an
            // empty alias and the Android release string.
            msg.put( "osVersion", Build.VERSION.RELEASE );

            // The level check avoids building the JSON string when info output is off.
            if ( LOG.getLevel() <= Log.INFO )
            {
                LOG.info( TAG, "Object for registration: " + msg.toString() );
            }

            final URL pwServer = new URL( config.getPushServerURL().toString() + "/rest/registry/device" );

            urlConnection = ( HttpURLConnection ) pwServer.openConnection();

            urlConnection.setDoOutput( true );
            urlConnection.setRequestProperty( "Content-Type", "application/json" );
            urlConnection.setRequestProperty( "Accept", "application/json" );
            urlConnection.setRequestProperty( "Authorization", basicAuthHeader( config.getVariantID(), config.getVariantSecret() ) );
            urlConnection.setRequestMethod( "POST" );
            urlConnection.setConnectTimeout( 30000 );
            urlConnection.connect();

            os = urlConnection.getOutputStream();
            writer = new BufferedWriter( new OutputStreamWriter( os, "UTF-8" ) );

            writer.write( msg.toString() );
            writer.flush();

            if ( LOG.getLevel() <= Log.INFO )
            {
                LOG.info( TAG, "Registration response: " + urlConnection.getResponseCode() );
            }

            // getResponseCode blocks until the status arrives. Any code other than 200 becomes an
            // IOException, which the catch logs with its stack trace and rethrows.
            if ( urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK )
            {
                throw new IOException();
            }
        }
        catch ( JSONException | IOException e )
        {
            LOG.errorWithCause( TAG, "Push registration error", e );
            throw e;
        }
        finally
        {
            // The writer is closed before its stream, and the connection is released last.
            // disconnect can itself throw IOException, which then leaves from this block.
            if ( writer != null )
            {
                writer.close();
            }

            if ( os != null )
            {
                os.close();
            }

            disconnect( urlConnection );
        }
    }

    static void deregister( String token, PushConfig config ) throws IOException
    {
        HttpURLConnection urlConnection = null;

        try
        {
            // The token forms the last path segment, so the DELETE targets that one device
            // registration.
            URL pwServer = new URL( config.getPushServerURL().toString() + "/rest/registry/device/" + token );
            urlConnection = ( HttpURLConnection ) pwServer.openConnection();

            urlConnection.setRequestProperty( "Content-Type", "application/json" );
            urlConnection.setRequestProperty( "Accept", "application/json" );
            urlConnection.setRequestProperty( "Authorization", basicAuthHeader( config.getVariantID(), config.getVariantSecret() ) );
            urlConnection.setRequestMethod( "DELETE" );
            urlConnection.setConnectTimeout( 30000 );
            urlConnection.connect();

            final int responseCode = urlConnection.getResponseCode();

            if ( LOG.getLevel() <= Log.INFO )
            {
                LOG.info( TAG, "Deregistration response code: " + responseCode );
            }

            // Only 204 No Content counts as success. A 404, for example, is logged and thrown as
            // an IOException with the code in its message.
            if ( responseCode != HttpURLConnection.HTTP_NO_CONTENT )
            {
                LOG.error( TAG, "Device deregistration failed: " + responseCode );
                throw new IOException( "Response code: " + responseCode );
            }
            else
            {
                if ( LOG.getLevel() <= Log.INFO )
                {
                    LOG.info( TAG, "Device deregisterd: ResponseCode " + urlConnection.getResponseCode()
                            + " ResponseMessage: " + urlConnection.getResponseMessage() );
                }
            }
        }
        finally
        {
            disconnect( urlConnection );
        }
    }

    private static void disconnect( HttpURLConnection urlConnection ) throws IOException
    {
        // Closes the response stream before disconnecting. A null connection, which occurs when
        // openConnection was never reached, is skipped.
        if ( urlConnection != null )
        {
            urlConnection.getInputStream().close();
            urlConnection.disconnect();
        }
    }

    /**
     * Encodes "userName:password" as UTF-8 Base64 without line breaks and prefixes it with Basic;
     * for example, a and b give "Basic YTpi".
     */
    private static String basicAuthHeader( String userName, String password )
    {
        String encoded;
        String input = userName + ":" + password;
        byte[] credentialBytes = input.getBytes( Charset.forName( "UTF-8" ) );
        encoded = Base64.encodeToString( credentialBytes, Base64.NO_WRAP );
        return "Basic " + encoded;
    }

}
