/* Stand-in for play-services-analytics' StandardExceptionParser: "<Exception> (@<class>:<method>:<line>) {<thread>}". */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

    /**
     * The packages are ignored; the library picks a stack frame within them, whereas this stub
     * always uses the root cause's top frame.
     */
    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null)
            cause = cause.getCause();
        StringBuilder description = new StringBuilder(cause.getClass().getSimpleName());
        StackTraceElement[] trace = cause.getStackTrace();
        if (trace != null && trace.length > 0)
            description.append(" (@").append(trace[0].getClassName()).append(':').append(trace[0].getMethodName())
                    .append(':').append(trace[0].getLineNumber()).append(')');
        if (threadName != null)
            description.append(" {").append(threadName).append('}');
        return description.toString();
    }
}
