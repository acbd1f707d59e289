/*
 * Holds the fields of a CreateIssue request body as public strings; Type names the two issue
 * kinds, Bug and Crash.
 */
package com.jalvibex.library.serverapi.data;

/**
 * Represents request for the API call CreateIssue.
 */
public class CreateIssueRequest {

    public enum Type {
        Bug,
        Crash
    }

    public String app_token;
    public String access_token;
    public String environment;
    public String created_on;
    public String type;
    public String source;
    public String description;
    public String reporter_email;
}
