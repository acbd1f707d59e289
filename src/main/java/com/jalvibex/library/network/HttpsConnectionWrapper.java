/*
 * Delegates every HttpsURLConnection call to a wrapped connection while reporting two network
 * events to NetworkEventsCollector, a 'before' event and a 'complete' event, which share one
 * lazily generated id. Calls that start the request (connect, getOutputStream) report only the
 * 'before' event. Calls that read the response report 'before' if it is still pending, run the
 * wrapped call, then report 'complete'. The mState field only moves forward, from Before to
 * Complete to Finished, so each event is posted at most once per wrapper however many response
 * getters the caller uses. Configuration getters and setters pass straight through without events.
 */
package com.jalvibex.library.network;

import com.jalvibex.library.util.LogWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/** Wraps an HttpsURLConnection and reports 'before' and 'complete' network events for it. */
@SuppressWarnings("deprecation")
public class HttpsConnectionWrapper extends HttpsURLConnection {
    private static final String sLogTag = HttpsConnectionWrapper.class.getSimpleName();
    private static final boolean sIsVerbose = false;

    /**
     * The connection every override delegates to; the superclass is constructed with a null URL
     * and carries none of the request's settings.
     */
    private HttpsURLConnection mWrappedConnection;
    /**
     * Which event is due next: Before means nothing has been posted yet, Complete means 'before'
     * went out and 'complete' is still owed, and Finished means both are done.
     */
    private ConnectionStateToReport mState = ConnectionStateToReport.Before;
    /**
     * Shared by both events so the collector can pair them; it stays null until getEventId first
     * runs.
     */
    private String mEventId;

    public HttpsConnectionWrapper(HttpsURLConnection connectionToWrap) {
        // The URLConnection constructor only stores the URL it is given, so null is accepted;
        // getURL is overridden to answer from the wrapped connection instead.
        super(null);
        mWrappedConnection = connectionToWrap;
    }

    @Override
    public String getCipherSuite() {
        return mWrappedConnection.getCipherSuite();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return mWrappedConnection.getLocalCertificates();
    }

    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        return mWrappedConnection.getServerCertificates();
    }

    @Override
    public void disconnect() {
        // No event is posted here, so a connection dropped before any response getter leaves its
        // 'complete' event unsent.
        mWrappedConnection.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return mWrappedConnection.usingProxy();
    }

    @Override
    public void connect() throws IOException {
        // Only the 'before' event is posted: connecting does not yet give a response to report.
        postBeforeEventIfNecessary();
        mWrappedConnection.connect();
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        return mWrappedConnection.getPeerPrincipal();
    }

    @Override
    public Principal getLocalPrincipal() {
        return mWrappedConnection.getLocalPrincipal();
    }

    @Override
    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        mWrappedConnection.setHostnameVerifier(hostnameVerifier);
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return mWrappedConnection.getHostnameVerifier();
    }

    @Override
    public void setSSLSocketFactory(SSLSocketFactory sf) {
        mWrappedConnection.setSSLSocketFactory(sf);
    }

    @Override
    public SSLSocketFactory getSSLSocketFactory() {
        return mWrappedConnection.getSSLSocketFactory();
    }

    @Override
    public InputStream getErrorStream() {
        // This is the same sequence as the other response getters. It posts 'before' if still
        // pending, lets the wrapped call do the work, posts 'complete', and returns the wrapped
        // result unchanged.
        postBeforeEventIfNecessary();
        InputStream result = mWrappedConnection.getErrorStream();
        postCompleteEventIfNecessary();
        return result;
    }

    @Override
    public Permission getPermission() throws IOException {
        return mWrappedConnection.getPermission();
    }

    @Override
    public String getRequestMethod() {
        return mWrappedConnection.getRequestMethod();
    }

    @Override
    public int getResponseCode() throws IOException {
        postBeforeEventIfNecessary();
        // If the wrapped call throws, the complete post below is skipped and mState stays
        // Complete, so the next response getter that succeeds posts the 'complete' event instead.
        int result = mWrappedConnection.getResponseCode();
        postCompleteEventIfNecessary();
        return result;
    }

    @Override
    public String getResponseMessage() throws IOException {
        postBeforeEventIfNecessary();
        String result = mWrappedConnection.getResponseMessage();
        postCompleteEventIfNecessary();
        return result;
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        mWrappedConnection.setRequestMethod(method);
    }

    @Override
    public String getContentEncoding() {
        postBeforeEventIfNecessary();
        String result = mWrappedConnection.getContentEncoding();
        postCompleteEventIfNecessary();
        return result;
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return mWrappedConnection.getInstanceFollowRedirects();
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        mWrappedConnection.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public long getHeaderFieldDate(String field, long defaultValue) {
        postBeforeEventIfNecessary();
        long result = mWrappedConnection.getHeaderFieldDate(field, defaultValue);
        postCompleteEventIfNecessary();
        return result;
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        mWrappedConnection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        mWrappedConnection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        mWrappedConnection.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public boolean getAllowUserInteraction() {
        return mWrappedConnection.getAllowUserInteraction();
    }

    @Override
    public Object getContent() throws IOException {
        postBeforeEventIfNecessary();
        // Both getContent overloads read the response body, so they report like the other response
        // getters.
        Object result = mWrappedConnection.getContent();
        postCompleteEventIfNecessary();
        return result;
    }

    @Override
    public Object getContent(Class[] types) throws IOException {
        postBeforeEventIfNecessary();
        Object result = mWrappedConnection.getContent(types);
        postCompleteEventIfNecessary();
        return result;
    }

    @Override
    public int getContentLength() {
        postBeforeEventIfNecessary();
        int result = mWrappedConnection.getContentLength();
        postCompleteEventIfNecessary();
        return result;
    }

    @Override
    public String getContentType() {
        postBeforeEventIfNecessary();
        String result = mWrappedConnection.getContentType();
        postCompleteEventIfNecessary();
        return result;
    }

    @Override
    public long getDate() {
        return mWrappedConnection.getDate();
    }

    @Override
    public boolean getDefaultUseCaches() {
        return mWrappedConnection.getDefaultUseCaches();
    }

    @Override
    public boolean getDoInput() {
        return mWrappedConnection.getDoInput();
    }

    @Override
    public boolean getDoOutput() {
        return mWrappedConnection.getDoOutput();
    }

    @Override
    public long getExpiration() {
        return mWrappedConnection.getExpiration();
    }

    @Override
    public String getHeaderField(int pos) {
        postBeforeEventIfNecessary();
        // Positional and named header getters report too, since reading any response header forces
        // the response to arrive.
        String result = mWrappedConnection.getHeaderField(pos);
        postCompleteEventIfNecessary();
        return result;
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        postBeforeEventIfNecessary();
        Map<String, List<String>> result = mWrappedConnection.getHeaderFields();
        postCompleteEventIfNecessary();
        return result;
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return mWrappedConnection.getRequestProperties();
    }

    @Override
    public void addRequestProperty(String field, String newValue) {
        mWrappedConnection.addRequestProperty(field, newValue);
    }

    @Override
    public String getHeaderField(String key) {
        postBeforeEventIfNecessary();
        String result = mWrappedConnection.getHeaderField(key);
        postCompleteEventIfNecessary();
        return result;
    }

    @Override
    public int getHeaderFieldInt(String field, int defaultValue) {
        postBeforeEventIfNecessary();
        int result = mWrappedConnection.getHeaderFieldInt(field, defaultValue);
        postCompleteEventIfNecessary();
        return result;
    }

    @Override
    public String getHeaderFieldKey(int posn) {
        postBeforeEventIfNecessary();
        String result = mWrappedConnection.getHeaderFieldKey(posn);
        postCompleteEventIfNecessary();
        return result;
    }

    @Override
    public long getIfModifiedSince() {
        return mWrappedConnection.getIfModifiedSince();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        postBeforeEventIfNecessary();
        InputStream result = mWrappedConnection.getInputStream();
        postCompleteEventIfNecessary();
        return result;
    }

    @Override
    public long getLastModified() {
        return mWrappedConnection.getLastModified();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Opening the output stream only prepares the request body, so no 'complete' event yet; a
        // later response getter posts it.
        postBeforeEventIfNecessary();
        return mWrappedConnection.getOutputStream();
    }

    @Override
    public String getRequestProperty(String field) {
        return mWrappedConnection.getRequestProperty(field);
    }

    @Override
    public URL getURL() {
        return mWrappedConnection.getURL();
    }

    @Override
    public boolean getUseCaches() {
        return mWrappedConnection.getUseCaches();
    }

    @Override
    public void setAllowUserInteraction(boolean allowuserinteraction) {
        mWrappedConnection.setAllowUserInteraction(allowuserinteraction);
    }

    @Override
    public void setDefaultUseCaches(boolean defaultusecaches) {
        mWrappedConnection.setDefaultUseCaches(defaultusecaches);
    }

    @Override
    public void setDoInput(boolean doinput) {
        mWrappedConnection.setDoInput(doinput);
    }

    @Override
    public void setDoOutput(boolean dooutput) {
        mWrappedConnection.setDoOutput(dooutput);
    }

    @Override
    public void setIfModifiedSince(long ifmodifiedsince) {
        mWrappedConnection.setIfModifiedSince(ifmodifiedsince);
    }

    @Override
    public void setRequestProperty(String field, String newValue) {
        mWrappedConnection.setRequestProperty(field, newValue);
    }

    @Override
    public void setUseCaches(boolean usecaches) {
        mWrappedConnection.setUseCaches(usecaches);
    }

    @Override
    public void setConnectTimeout(int timeout) {
        mWrappedConnection.setConnectTimeout(timeout);
    }

    @Override
    public int getConnectTimeout() {
        return mWrappedConnection.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeout) {
        mWrappedConnection.setReadTimeout(timeout);
    }

    @Override
    public int getReadTimeout() {
        return mWrappedConnection.getReadTimeout();
    }

    @Override
    public String toString() {
        return mWrappedConnection.toString();
    }

    /**
     * The id is created only when the first event is posted, and the same value is reused for the
     * 'complete' event.
     */
    private String getEventId() {
        if (mEventId == null) {
            mEventId = UUID.randomUUID().toString();
        }

        return mEventId;
    }

    private void postBeforeEventIfNecessary() {
        try {
            // The state advances before posting, so if posting throws, the 'before' event is not
            // retried on a later call.
            if (mState == ConnectionStateToReport.Before) {
                mState = ConnectionStateToReport.Complete;
                NetworkEventsCollector.postBeforeEvent(this, getEventId());
            }
        } catch (Exception ex) {
            LogWrapper.logException(sLogTag, "Failed to generate 'before' network event.", ex);
        }
    }

    private void postCompleteEventIfNecessary() {
        try {
            if (mState == ConnectionStateToReport.Complete) {
                // Finished must be set before posting, because postCompleteEvent calls
                // getResponseCode, getContentLength and getHeaderFields back on this wrapper.
                // Those overrides call this method again, and with the state already Finished they
                // skip posting instead of recursing without end.
                mState = ConnectionStateToReport.Finished;
                NetworkEventsCollector.postCompleteEvent(this, getEventId());
            }
        } catch (Exception ex) {
            LogWrapper.logException(sLogTag, "Failed to generate 'complete' network event.", ex);
        }
    }
}
