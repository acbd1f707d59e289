/*
 * Reports a 'before' event, lets the OkHttp 3 chain proceed, then reports a 'complete' event for
 * the response, pairing the two with one fresh UUID per intercepted call.
 */
package com.jalvibex.library.network;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.Response;

/** Intercepts requests made with the OkHttp 3 library and collects information about network communications. */
public class OkHttpInterceptor implements Interceptor {
    private static final String sLogTag = OkHttpInterceptor.class.getSimpleName();
    private static final boolean sIsVerbose = false;

    /** {@inheritDoc} */
    @Override
    public Response intercept(Chain chain) throws IOException {
        String eventId = UUID.randomUUID().toString();

        NetworkEventsCollector.postBeforeEvent(chain, eventId);

        // If proceed throws, no 'complete' event is posted and the exception reaches the caller.
        Response response = chain.proceed(chain.request());
        NetworkEventsCollector.postCompleteEvent(response, eventId);

        return response;
    }
}
