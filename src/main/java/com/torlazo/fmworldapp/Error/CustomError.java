package com.torlazo.fmworldapp.Error;

/** One entry of ErrorManager's table: the raw key of a failure, its Italian description, its HTTP code. */
public class CustomError {

    public String key;
    public String description;
    public int status_code;
    public ServerError serverError;

    public CustomError(String key, String description, int status_code, ServerError serverError) {
        this.key = key;
        this.description = description;
        this.status_code = status_code;
        this.serverError = serverError;
    }

    public CustomError(String key, String description, ServerError serverError) {
        this(key, description, 0, serverError);
    }

    public ServerError getServerError() {
        return serverError;
    }

    public String getDescription() {
        return description;
    }
}
