package com.jalvibex.library.serverapi.data;

/**
 * The error inside a failed reply's body ({@link ErrorResponse#error}); code 1001 marks an invalid app token.
 */
public class Error {

    public int code;
    public String message;
}
