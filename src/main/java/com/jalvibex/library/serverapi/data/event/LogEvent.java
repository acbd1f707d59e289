/*
 * A log line with an int level and a message; each with-setter returns this, so they can be
 * chained.
 */
package com.jalvibex.library.serverapi.data.event;

public class LogEvent extends Event {

    private static final long serialVersionUID = 1L;

    public int level;
    public String message;

    public LogEvent withLevel(int level) {
        this.level = level;
        return this;
    }

    public LogEvent withMessage(String message) {
        this.message = message;
        return this;
    }
}
