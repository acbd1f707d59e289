/*
 * Holds a report's type, source, description, email, fragments and optional crash details.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.serverapi.data.CreateIssueRequest;

/**
 * What the user reported for a generation, saved as bundleInfo.json until the bundle is formed.
 */
public class SendBundleInfo {

    public static class CrashInfo {
        public long timestamp;
        public String stacktrace;
    }

    public CreateIssueRequest.Type Type;
    public String Source;
    public String Description;
    public String Email;
    public CompositeVideoInfo VideoInfo;
    public CrashInfo CrashInfo;

    /**
     * Copies only the four text fields; VideoInfo and CrashInfo stay out of the request, and Type
     * is sent as its toString text.
     */
    public CreateIssueRequest toCreateIssueRequest() {
        CreateIssueRequest request = new CreateIssueRequest();
        request.type = Type.toString();
        request.source = Source;
        request.description = Description;
        request.reporter_email = Email;
        return request;
    }
}
