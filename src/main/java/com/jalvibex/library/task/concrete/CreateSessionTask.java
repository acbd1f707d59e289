/*
 * Runs the create-session server call on a background thread and stores the result in the library
 * preferences. doInBackground reuses the access token of any stored session and sends it with the
 * app token and environment through the shared Retrofit client. It then records either the
 * successful session or, when the app token is rejected, a session flagged invalid. Every failure
 * is returned inside AsyncTaskResult rather than thrown, and onPostExecute on the main thread only
 * logs it.
 */
package com.jalvibex.library.task.concrete;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.JalvibexException;
import com.jalvibex.library.SendBundleManager;
import com.jalvibex.library.serverapi.JalvibexService;
import com.jalvibex.library.serverapi.data.CreateSessionRequest;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.ErrorResponse;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.task.AsyncTaskResult;
import com.jalvibex.library.util.LogWrapper;
import com.jalvibex.library.util.StringUtils;

import retrofit2.Response;

/**
 * Provides 'create session' API call.
 */
public class CreateSessionTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>> {

    private static final String sLogTag = CreateSessionTask.class.getSimpleName();
    /**
     * Error code in a failed reply's body that marks the app token as rejected.
     */
    private static final int INVALID_APP_TOKEN_CODE = 1001;

    private Context mContext;
    private String mAppToken;

    public CreateSessionTask(Context context, String appToken) {
        mContext = context;
        mAppToken = appToken;
    }

    @Override
    protected AsyncTaskResult<Boolean> doInBackground(Void... params) {

        try {
            CreateSessionResponse serverSession = JalvibexEnvironment.getInstance().getPreferences().getServerSession();
            // With no stored session an empty token is sent; any stored session, even one flagged
            // invalid, contributes its access_token.
            String accessToken = serverSession == null ? "" : serverSession.access_token;

            CreateSessionRequest createSessionRequest = new CreateSessionRequest();
            createSessionRequest.app_token = mAppToken;
            createSessionRequest.access_token = accessToken;
            createSessionRequest.environment = JalvibexEnvironment.getInstance().getServerApiEnvironment(mContext);

            // execute() blocks until the reply arrives, which is allowed because doInBackground
            // runs off the main thread.
            Response<CreateSessionResponse> createSessionResponse = SendBundleManager.getInstance()
                    .getJalvibexRetrofit()
                    .create(JalvibexService.class)
                    .createSession(createSessionRequest)
                    .execute();

            if (!createSessionResponse.isSuccessful()) {
                // The error body is read into a string once and reused for both the message and
                // the JSON parse, because a response body stream can be consumed only once.
                final String errorText = createSessionResponse.errorBody() != null ? createSessionResponse.errorBody().string() : "";
                JalvibexException ex = new JalvibexException("CreateSessionTask failed with error: [" + errorText + "]");

                if (!StringUtils.isNullOrEmpty(errorText)) {
                    ErrorResponse errorResponse = JalvibexEnvironment.getInstance().getGson().fromJson(errorText, ErrorResponse.class);
                    // Only code 1001 sets a reason and stores the invalid session; any other error
                    // code just returns the exception.
                    if (errorResponse.error != null && errorResponse.error.code == INVALID_APP_TOKEN_CODE) {
                        ex.withReason(JalvibexException.Reason.InvalidAppToken);

                        // Save invalid session.
                        JalvibexEnvironment.getInstance().getPreferences().putServerSession(new CreateSessionResponse().withIsInvalid(true));
                    }
                }

                return new AsyncTaskResult<>(ex);
            }

            // Successful response: save session.
            JalvibexEnvironment.getInstance().getPreferences().putServerSession(createSessionResponse.body());

        } catch (Exception e) {

            // Unknown error.
            return new AsyncTaskResult<>(e);
        }

        // Reached only after a successful session has been saved.
        return new AsyncTaskResult<>(true);
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Boolean> result) {
        super.onPostExecute(result);

        // A successful result needs no action here, because the session was already saved in
        // doInBackground.
        if (result.hasError()) {
            LogWrapper.logException(sLogTag, "CreateSessionTask failed", result.getError(), Scope.Generation);
        }
    }
}
