/*
 * Turns a JSON push payload into a ServerMessage by reading its meta, data and location.gps
 * objects into Meta, Data and Gps holders, then wraps the Gps in an EvaluationLocation. Fields
 * read with get* are mandatory, and parse throws JSONException when one is absent or of the wrong
 * type. Fields read with opt* fall back to a default.
 */
package com.bosch.wdw.impl.parser;

import com.bosch.wdw.impl.me.data.Data;
import com.bosch.wdw.impl.me.data.EvaluationLocation;
import com.bosch.wdw.impl.me.data.Gps;
import com.bosch.wdw.impl.me.data.Meta;
import com.bosch.wdw.impl.me.data.ServerMessage;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class parses JSON object into ServerMessage object.
 * {@link ServerMessage}
 */
public final class ServerMessageParser
{

    public static ServerMessage parse( String message ) throws JSONException
    {
        final JSONObject serverMessage = new JSONObject( message );

        final JSONObject metaJSON = serverMessage.getJSONObject( "meta" );
        final Meta meta = new Meta();
        // optInt yields 0 when headingDirection or headingRelevance is missing, whereas lifetime
        // and radius are required.
        meta.setHeadingDirection( metaJSON.optInt( "headingDirection" ) );
        meta.setHeadingRelevance( metaJSON.optInt( "headingRelevance" ) );
        meta.setLifetime( metaJSON.getInt( "lifetime" ) );
        meta.setRadius( metaJSON.getInt( "radius" ) );

        final Data data = parseData( serverMessage );

        final JSONObject gpsObject = serverMessage.getJSONObject( "location" ).getJSONObject( "gps" );

        final Gps gps = new Gps();
        gps.setLatitude( gpsObject.getDouble( "latitude" ) );
        gps.setLongitude( gpsObject.getDouble( "longitude" ) );
        // optInt truncates decimals and defaults to 0, so an altitude of 12.7 becomes 12 and a
        // missing one becomes 0.
        gps.setAltitude( gpsObject.optInt( "altitude" ) );
        gps.setHorizontalAccuracy( gpsObject.optInt( "horizontalAccuracy" ) );
        gps.setVerticalAccuracy( gpsObject.optInt( "verticalAccuracy" ) );
        gps.setHeading( gpsObject.getDouble( "heading" ) );
        // A missing speed becomes Double.NaN rather than 0.
        gps.setSpeed( gpsObject.optDouble( "speed" ) );

        final EvaluationLocation evaluationLocation = new EvaluationLocation( gps );

        final ServerMessage serverMessageObject = new ServerMessage();
        serverMessageObject.setData( data );
        serverMessageObject.setEvaluationLocation( evaluationLocation );
        serverMessageObject.setMeta( meta );

        return serverMessageObject;

    }

    private static Data parseData( JSONObject serverMessage ) throws JSONException
    {
        final JSONObject dataJSON = serverMessage.getJSONObject( "data" );
        final Data data = new Data();
        data.setDriveId( dataJSON.getString( "driveId" ) );
        data.setUniqueId( dataJSON.getString( "uniqueId" ) );
        data.setEvent( dataJSON.getString( "event" ) );
        data.setTimeGenerated( dataJSON.getString( "timeGenerated" ) );

        final ArrayList<String> tags = new ArrayList<>();

        // Tags are set only when tags is a JSON array; otherwise setTags is never called and Data
        // keeps its own default. For ["a","b"] the list holds a, then b, in the same order.
        if ( dataJSON.optJSONArray( "tags" ) != null )
        {
            for ( int index = 0; index < dataJSON.getJSONArray( "tags" ).length(); index++ )
            {
                tags.add( dataJSON.getJSONArray( "tags" ).optString( index ) );
            }
            data.setTags( tags );
        }
        return data;
    }
}
