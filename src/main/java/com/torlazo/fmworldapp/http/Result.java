/*
 * Plain holder for an HTTP call's outcome: status code, error message and response body as text,
 * all publicly mutable.
 */
package com.torlazo.fmworldapp.http;

public class Result {
    public String errorMessage;
    public int responseCode;
    public String stringResult;

    public Result(int responseCode, String errorMessage, String stringResult) {
        this.responseCode = responseCode;
        this.errorMessage = errorMessage;
        this.stringResult = stringResult;
    }
}
