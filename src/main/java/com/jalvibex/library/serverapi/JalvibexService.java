/*
 * Declares the server calls as a Retrofit interface: create a session, create an issue, and update
 * the status of an issue's recording. Each method returns a Call that the caller executes or
 * enqueues.
 */
package com.jalvibex.library.serverapi;

import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.serverapi.data.CreateSessionRequest;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.SetRecordingStatusRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * The library's server API.
 */
public interface JalvibexService {

    @POST("v1/sessions")
    Call<CreateSessionResponse> createSession(@Body CreateSessionRequest request);

    @POST("v1/issues")
    Call<CreateIssueResponse> createIssue(@Body CreateIssueRequest request);

    /**
     * The body is sent with PUT, issueId and recordingId fill the path placeholders, and the reply
     * has no body (Void).
     */
    @PUT("v1/issues/{issue_id}/recordings/{recording_id}/status")
    Call<Void> setRecordingStatus(@Body SetRecordingStatusRequest request,
                                  @Path("issue_id") String issueId,
                                  @Path("recording_id") String recordingId);
}
