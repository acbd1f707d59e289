/*
 * Does the same as the OkHttp 3 interceptor for the old com.squareup.okhttp library: a 'before'
 * event, then proceed, then a 'complete' event sharing one fresh UUID.
 */
package com.jalvibex.library.network;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.UUID;

/** Intercepts requests made with the old com.squareup.okhttp library and collects information about network communications. */
public class OldOkHttpInterceptor implements Interceptor {
    private static final String sLogTag = OldOkHttpInterceptor.class.getSimpleName();
    private static final boolean sIsVerbose = false;

    /** {@inheritDoc} */
    @Override
    public Response intercept(Chain chain) throws IOException {
        String eventId = UUID.randomUUID().toString();

        // An IOException from reading the request body length here aborts the call before it is
        // sent.
        NetworkEventsCollector.postBeforeEvent(chain, eventId);

        Response response = chain.proceed(chain.request());
        NetworkEventsCollector.postCompleteEvent(response, eventId);

        return response;
    }
}
