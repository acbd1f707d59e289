/*
 * Parsed from a failed reply's body; CreateSessionTask checks error.code.
 */
package com.jalvibex.library.serverapi.data;

/**
 * Class represents error response.
 */
@SuppressWarnings({"WeakerAccess", "NullableProblems"})
public class ErrorResponse {

    public Error error;
}
