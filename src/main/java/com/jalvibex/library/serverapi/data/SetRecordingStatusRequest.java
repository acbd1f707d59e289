/*
 * Request body for setting a recording status, identified by the app and session tokens; the
 * nested enum supplies the allowed status words.
 */
package com.jalvibex.library.serverapi.data;

/**
 * Represents request for the API call SetRecordingStatus
 */
@SuppressWarnings({"WeakerAccess", "NullableProblems"})
public class SetRecordingStatusRequest {

    public enum LoadStatus {
        Completed("completed"),
        Failed("failed"),
        Aborted("aborted");

        private String mStringValue;

        LoadStatus(String stringValue) {
            mStringValue = stringValue;
        }

        /**
         * Returns the lowercase word rather than the constant name, so Completed gives
         * "completed".
         */
        @Override
        public String toString() {
            return mStringValue;
        }
    }

    /**
     * App token to send status for.
     */
    public String app_token;
    /**
     * Access token of the session.
     */
    public String access_token;
    /**
     * Recording status.
     */
    public String status;

}
