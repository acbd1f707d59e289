package com.jalvibex.library.serverapi.data;

/**
 * The created issue and the storage endpoint its bundle is uploaded to.
 */
public class CreateIssueResponse {

    public String endpoint;
    public String issue_id;
    public String recording_id;
}
