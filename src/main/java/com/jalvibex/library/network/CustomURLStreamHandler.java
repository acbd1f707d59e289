/*
 * Acts as a URL stream handler that delegates to the two handlers it is given, choosing one by the
 * URL's protocol, and wraps the HTTPS connections that come back. Both openConnection overloads
 * first rebuild the URL against the chosen handler, then open it, then pass the connection through
 * wrap.
 */
package com.jalvibex.library.network;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.net.ssl.HttpsURLConnection;

/**
 * Opens connections with the platform's default handlers and wraps HTTPS connections in
 * {@link HttpsConnectionWrapper}, which reports them as network events (plain HTTP has no wrapper).
 */
public class CustomURLStreamHandler extends URLStreamHandler {

    private final URLStreamHandler mHttpsHandler;
    private final URLStreamHandler mHttpHandler;

    public CustomURLStreamHandler(URLStreamHandler httpsHandler, URLStreamHandler httpHandler) {
        mHttpsHandler = httpsHandler;
        mHttpHandler = httpHandler;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return wrap(toDefaultUrl(url).openConnection());
    }

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        return wrap(toDefaultUrl(url).openConnection(proxy));
    }

    private URL toDefaultUrl(URL url) throws IOException {
        URLStreamHandler handler = "https".equalsIgnoreCase(url.getProtocol()) ? mHttpsHandler : mHttpHandler;
        // Rebuilding the URL with an explicit handler makes openConnection run the delegate's code
        // rather than this handler's again.
        return new URL(null, url.toExternalForm(), handler);
    }

    private static URLConnection wrap(URLConnection connection) {
        if (connection instanceof HttpsURLConnection) {
            return new HttpsConnectionWrapper((HttpsURLConnection) connection);
        }
        return connection;
    }
}
