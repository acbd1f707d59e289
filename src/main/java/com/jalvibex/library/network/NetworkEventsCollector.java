/*
 * Turns HTTP traffic from three sources into NetworkEvent records and hands them to the
 * environment's events manager. The sources are HttpURLConnection objects (such as
 * HttpsConnectionWrapper, which calls back here), OkHttp 3 interceptor chains and responses, and
 * old com.squareup.okhttp chains and responses. For each source, a postBeforeEvent overload
 * records URL, method, request body size and request headers. A postCompleteEvent overload records
 * either a Complete event with body size, status and response headers, or an Errors event with
 * status, headers and response message. initialize reflectively captures the platform's default
 * http and https stream handlers, then installs this object as the process-wide URL stream handler
 * factory, which passes both defaults to CustomURLStreamHandler.
 */
package com.jalvibex.library.network;

import android.os.Build;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.events.EventsCollector;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.LogWrapper;
import com.squareup.okhttp.Interceptor;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Response;

/** This class is responsible for collecting information about HTTP/HTTPS network
 * communications. */
public class NetworkEventsCollector implements EventsCollector, URLStreamHandlerFactory {
    private static final String sLogTag = NetworkEventsCollector.class.getSimpleName();

    /**
     * These URLs are never connected to; each only yields a URL object of the right scheme, from
     * which getStreamHandler reads the platform's default handler.
     */
    private static final String TEMPLATE_HTTP_URL = "http://www.google.com";
    private static final String TEMPLATE_HTTPS_URL = "https://www.google.com";

    /**
     * Created lazily by getInstance, without locking.
     */
    private static NetworkEventsCollector sInstance;

    /**
     * Set by the first initialize call even when the factory was not installed, so a failed
     * handler lookup is not tried again.
     */
    private boolean mIsInitialized;

    /**
     * Captured before the factory is installed, because after that URL resolves http and https
     * handlers through createURLStreamHandler.
     */
    private URLStreamHandler mHttpsStreamHandler;
    private URLStreamHandler mHttpStreamHandler;

    public static NetworkEventsCollector getInstance() {
        if (sInstance == null) {
            sInstance = new NetworkEventsCollector();
        }
        return sInstance;
    }

    /** Indicates whether this collector is initialized. */
    public boolean isInitialized() {
        return mIsInitialized;
    }

    /** Initializes this collector and installs hooks that are necessary to collect
     * information about network communications. */
    public void initialize() {
        if (mIsInitialized) {
            return;
        }

        mHttpStreamHandler = getStreamHandler(TEMPLATE_HTTP_URL);
        mHttpsStreamHandler = getStreamHandler(TEMPLATE_HTTPS_URL);

        // URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error if a
        // factory is already set. It is skipped unless both defaults were found, since
        // createURLStreamHandler passes on both.
        if (mHttpStreamHandler != null && mHttpsStreamHandler != null) {
            URL.setURLStreamHandlerFactory(this);
        }

        mIsInitialized = true;
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
       if ("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol)) {
           // Each call builds a new handler around both captured defaults, with the https handler
           // first.
           return new CustomURLStreamHandler(mHttpsStreamHandler, mHttpStreamHandler);
       }

       // Returning null lets URL fall back to its built-in lookup for other protocols such as file
       // or jar.
       return null;
    }

    @Override
    public HashMap<String, TraceEvent> getEventsState() {
        return null;
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    static void postCompleteEvent(HttpURLConnection connection, String eventId) {
        // When connection is an HttpsConnectionWrapper, this call re-enters its event logic, which
        // its Finished state turns into a no-op; an IOException becomes 0.
        int responseCode = getResponseCodeSilently(connection);
        // Only 2xx codes count as complete. For example, 200 and 204 take this branch, while 304,
        // 404 or the 0 from a failed read produce an Errors event carrying the response message.
        if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
            NetworkEvent netEvent = new NetworkEvent(eventId, NetworkEvent.Type.Complete.toString());
            // getContentLength gives -1 when the length is unknown, and that value is stored as
            // is.
            netEvent.size = connection.getContentLength();
            netEvent.status = responseCode;
            netEvent.custom = getCompleteCustom(connection);

            JalvibexEnvironment.getInstance().getEventsManager().addNetworkEvent(netEvent);
        } else {
            NetworkEvent netEvent = new NetworkEvent(eventId, NetworkEvent.Type.Errors.toString());
            netEvent.status = responseCode;
            netEvent.custom = getCompleteCustom(connection);
            netEvent.error = getResponseMessageSilently(connection);

            JalvibexEnvironment.getInstance().getEventsManager().addNetworkEvent(netEvent);
        }
    }

    static void postCompleteEvent(Response response, String eventId) {
        // isSuccessful is true for codes 200 through 299, the same range used for
        // HttpURLConnection above.
        if (response.isSuccessful()) {
            NetworkEvent netEvent = new NetworkEvent(eventId, NetworkEvent.Type.Complete.toString());
            // OkHttp 3 reports -1 for an unknown length; a response without a body is recorded as
            // 0.
            netEvent.size = (response.body() == null)? 0 : response.body().contentLength();
            netEvent.custom = getAfterCustom(response);
            netEvent.status = response.code();

            JalvibexEnvironment.getInstance().getEventsManager().addNetworkEvent(netEvent);
        } else {
            NetworkEvent netEvent = new NetworkEvent(eventId, NetworkEvent.Type.Errors.toString());
            netEvent.custom = getAfterCustom(response);
            netEvent.status = response.code();
            netEvent.error = response.message();

            JalvibexEnvironment.getInstance().getEventsManager().addNetworkEvent(netEvent);
        }
    }

    static void postCompleteEvent(com.squareup.okhttp.Response response, String eventId) {
        if (response.isSuccessful()) {
            NetworkEvent netEvent = new NetworkEvent(eventId, NetworkEvent.Type.Complete.toString());
            // The old library's ResponseBody.contentLength declares IOException, so the helper
            // turns failures into 0.
            netEvent.size = getBodySizeSilent(response);
            netEvent.custom = getAfterCustom(response);
            netEvent.status = response.code();

            JalvibexEnvironment.getInstance().getEventsManager().addNetworkEvent(netEvent);
        } else {
            NetworkEvent netEvent = new NetworkEvent(eventId, NetworkEvent.Type.Errors.toString());
            netEvent.custom = getAfterCustom(response);
            netEvent.status = response.code();
            netEvent.error = response.message();

            JalvibexEnvironment.getInstance().getEventsManager().addNetworkEvent(netEvent);
        }
    }

    static void postBeforeEvent(HttpURLConnection connection, String eventId) {
        NetworkEvent netEvent = new NetworkEvent(eventId, NetworkEvent.Type.Before.toString());
        // String.valueOf turns a null URL into "null" instead of throwing.
        netEvent.url = String.valueOf(connection.getURL());
        // No request body size is read from a connection; 0 is recorded.
        netEvent.size = 0;
        netEvent.method = connection.getRequestMethod();
        netEvent.custom = getBeforeCustom(connection);

        JalvibexEnvironment.getInstance().getEventsManager().addNetworkEvent(netEvent);
    }

    static void postBeforeEvent(Interceptor.Chain chain, String eventId) throws IOException {
        NetworkEvent netEvent = new NetworkEvent(eventId, NetworkEvent.Type.Before.toString());
        netEvent.url = String.valueOf(chain.request().url());
        // contentLength declares IOException, which propagates out of the interceptor before the
        // request proceeds; a request without a body records 0.
        netEvent.size = (chain.request().body() == null) ? 0 : chain.request().body().contentLength();
        netEvent.custom = getBeforeCustom(chain);
        netEvent.method = chain.request().method();

        JalvibexEnvironment.getInstance().getEventsManager().addNetworkEvent(netEvent);
    }

    static void postBeforeEvent(okhttp3.Interceptor.Chain chain, String eventId) throws IOException {
        NetworkEvent netEvent = new NetworkEvent(eventId, NetworkEvent.Type.Before.toString());
        netEvent.url = String.valueOf(chain.request().url());
        netEvent.size = (chain.request().body() == null) ? 0 : chain.request().body().contentLength();
        netEvent.custom = getBeforeCustom(chain);
        netEvent.method = chain.request().method();

        JalvibexEnvironment.getInstance().getEventsManager().addNetworkEvent(netEvent);
    }

    private static NetworkEvent.BeforeCustom getBeforeCustom(HttpURLConnection connection) {
        return new NetworkEvent.BeforeCustom(getHeadersMap(connection, NetworkEvent.Type.Before));
    }

    /**
     * Uses the response headers, wrapped in the same BeforeCustom type as the 'before' event.
     */
    private static NetworkEvent.BeforeCustom getCompleteCustom(HttpURLConnection connection) {
        return new NetworkEvent.BeforeCustom(getHeadersMap(connection, NetworkEvent.Type.Complete));
    }

    private static Map<String, Object> getHeadersMap(HttpURLConnection connection,
                                                  NetworkEvent.Type kind) {
        Map<String, Object> headerMap = new HashMap<>();
        Map<String, List<String>> headers;

        // getRequestProperties throws IllegalStateException once the connection is connected. The
        // wrapper therefore posts 'before' ahead of the first wrapped call, and its catch covers
        // any failure.
        if (kind == NetworkEvent.Type.Before) {
            headers = connection.getRequestProperties();
        } else {
            headers = connection.getHeaderFields();
        }

        if (headers != null) {
            Iterator<Map.Entry<String, List<String>>> it = headers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, List<String>> entry = it.next();

                String headerName = entry.getKey();
                // HttpURLConnection lists the status line, for example "HTTP/1.1 200 OK", under a
                // null key, which is renamed here; a null key in request properties is kept as is.
                if (headerName == null && kind == NetworkEvent.Type.Complete) {
                    headerName = "Http-Status-Line(null)";
                }
                Object headerValue = entry.getValue();
                // A single value collapses to a string, for example ["gzip"] becomes "gzip", while
                // ["a=1","b=2"] and empty lists stay lists.
                if (headerValue != null && entry.getValue().size() == 1) {
                    headerValue = entry.getValue().get(0);
                }

                headerMap.put(headerName, headerValue);
            }
        }

        return headerMap;
    }

    /**
     * names() gives each distinct header name once and values(name) returns all its values, so a
     * repeated header such as Set-Cookie becomes one list entry.
     */
    private static Map<String, Object> getHeadersMap(Headers headers) {
        Map<String, Object> headerMap = new HashMap<>();

        if (headers != null && headers.names() != null) {
            Iterator<String> it = headers.names().iterator();
            while (it.hasNext()) {
                String headerName = it.next();
                List<String> values = headers.values(headerName);
                Object headerValue = values;
                if (values != null && values.size() == 1) {
                    headerValue = values.get(0);
                }

                headerMap.put(headerName, headerValue);
            }
        }

        return headerMap;
    }

    /**
     * Same logic as the okhttp3 overload above, for the old library's Headers type.
     */
    private static Map<String, Object> getHeadersMap(com.squareup.okhttp.Headers headers) {
        Map<String, Object> headerMap = new HashMap<>();

        if (headers != null && headers.names() != null) {
            Iterator<String> it = headers.names().iterator();
            while (it.hasNext()) {
                String headerName = it.next();
                List<String> values = headers.values(headerName);
                Object headerValue = values;
                if (values != null && values.size() == 1) {
                    headerValue = values.get(0);
                }

                headerMap.put(headerName, headerValue);
            }
        }

        return headerMap;
    }

    private static NetworkEvent.BeforeCustom getAfterCustom(com.squareup.okhttp.Response response) {
        Map<String, Object> headerMap = getHeadersMap(response.headers());
        return new NetworkEvent.BeforeCustom(headerMap);
    }

    private static NetworkEvent.BeforeCustom getAfterCustom(Response response) {
        Map<String, Object> headerMap = getHeadersMap(response.headers());
        return new NetworkEvent.BeforeCustom(headerMap);
    }

    private static NetworkEvent.BeforeCustom getBeforeCustom(okhttp3.Interceptor.Chain chain) {
        Map<String, Object> headerMap = getHeadersMap(chain.request().headers());
        return new NetworkEvent.BeforeCustom(headerMap);
    }

    private static NetworkEvent.BeforeCustom getBeforeCustom(Interceptor.Chain chain) {
        Map<String, Object> headerMap = getHeadersMap(chain.request().headers());
        return new NetworkEvent.BeforeCustom(headerMap);
    }

    /**
     * 0 stands for "no response code" and sends postCompleteEvent into its Errors branch.
     */
    private static int getResponseCodeSilently(HttpURLConnection connection) {
        try {
            return connection.getResponseCode();
        } catch (IOException ex) {
            return 0;
        }
    }

    /**
     * On failure the Errors event is left without an error message.
     */
    private static String getResponseMessageSilently(HttpURLConnection connection) {
        try {
            return connection.getResponseMessage();
        } catch (IOException ex) {
            return null;
        }
    }

    private static long getBodySizeSilent(com.squareup.okhttp.Response response) {
        if (response.body() == null) {
            return 0;
        }

        try {
            return response.body().contentLength();
        } catch (IOException ex) {
            return 0;
        }
    }

    private URLStreamHandler getStreamHandler(String url) {
        // The URL field holding the stream handler is named "handler" from Android N on (OpenJDK's
        // java.net.URL), "streamHandler" before.
        String handlerFieldName = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
                "handler" : "streamHandler";

        try {
            URL templateUrl = new URL(url);
            Field streamHandlerField = templateUrl.getClass().getDeclaredField(handlerFieldName);
            streamHandlerField.setAccessible(true);
            // Reads the handler the platform assigned when the template URL was constructed.
            return (URLStreamHandler) streamHandlerField.get(templateUrl);
        } catch (Exception e) {
            // Any reflection failure, such as a missing field, is logged and yields null, which
            // makes initialize skip installing the factory.
            LogWrapper.logException(sLogTag,
                    "Failed to get standard URLStreamHandler for " + url, e, Scope.Generation);
            return null;
        }
    }
 }
