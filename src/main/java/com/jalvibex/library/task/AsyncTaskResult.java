package com.jalvibex.library.task;

/**
 * Result of a background task: a value or the exception that stopped it.
 */
public class AsyncTaskResult<T> {

    private T mResult;
    private Exception mError;

    public AsyncTaskResult(T result) {
        mResult = result;
    }

    public AsyncTaskResult(Exception error) {
        mError = error;
    }

    public T getResult() {
        return mResult;
    }

    public boolean hasError() {
        return mError != null;
    }

    public Exception getError() {
        return mError;
    }
}
