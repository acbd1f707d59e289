/*
 * Process-wide singleton that forwards SDK log messages to android.util.Log under a shared tag
 * prefix. Each call is checked against one stored android.util.Log priority, which setLevel maps
 * from the public LogLevel.
 */
package com.bosch.wdw.impl.log;

import android.util.Log;

import com.bosch.wdw.LogLevel;

/**
 * Logger for the SDK.
 * <p>
 * All output is tagged with <i>[WDW-SDK]</i>. Whether or not log messages are printed out will be determined by the configured {@link LogLevel}.
 */
public final class SdkLogger
{
    private static final SdkLogger INSTANCE = new SdkLogger();

    /**
     * Lowest android.util.Log priority that gets printed. It starts at WARN, so info messages are
     * dropped until setLevel(Info) is called.
     */
    private int level;

    private SdkLogger()
    {
        this.level = Log.WARN;
    }

    public static SdkLogger getInstance()
    {
        return INSTANCE;
    }

    public final void info( String tag, String msg )
    {
        // Passes only when the stored level is INFO or lower. With the default WARN (5) against
        // INFO (4), the message is skipped.
        if ( level <= Log.INFO )
        {
            Log.i( "[WDW-SDK] " + tag, msg );
        }
    }

    public final void warn( String tag, String msg )
    {
        if ( level <= Log.WARN )
        {
            Log.w( "[WDW-SDK] " + tag, msg );
        }
    }

    public final void error( String tag, String msg )
    {
        if ( level <= Log.ERROR )
        {
            Log.e( "[WDW-SDK] " + tag, msg );
        }
    }

    public final void errorWithCause( String tag, String msg, Throwable t )
    {
        if ( level <= Log.ERROR )
        {
            Log.e( "[WDW-SDK] " + tag, msg, t );
        }
    }

    public final int getLevel()
    {
        return level;
    }

    public final void setLevel( LogLevel level )
    {
        if ( level != null )
        {
            switch ( level )
            {
                case Error:
                    this.level = Log.ERROR;
                    break;
                case Warning:
                    this.level = Log.WARN;
                    break;
                case Info:
                    this.level = Log.INFO;
                    break;
                case None:
                    // 99 is above every android.util.Log priority, so none of the level checks
                    // pass and nothing is printed.
                    this.level = 99;
                    break;
                default:
                    this.level = Log.WARN;
            }
        }
        else
        {
            // A null level falls back to the default WARN rather than keeping the previous
            // setting.
            this.level = Log.WARN;
        }
    }

}
