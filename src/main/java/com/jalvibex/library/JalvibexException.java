package com.jalvibex.library;

/**
 * Library failure with a reason that the sending logic acts on.
 */
public class JalvibexException extends Exception {

    public enum Reason {
        None,
        NetworkUnavailable,
        SessionNotInitialized,
        InvalidAppToken
    }

    private Reason mReason = Reason.None;

    public JalvibexException(String message) {
        super(message);
    }

    /**
     * Sets the reason on this exception (callers may ignore the returned value).
     */
    public JalvibexException withReason(Reason reason) {
        mReason = reason;
        return this;
    }

    public Reason getReason() {
        return mReason;
    }
}
