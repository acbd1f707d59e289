/*
 * Format of a log stream listed in a bundle manifest.
 */
package com.jalvibex.library.serverapi.data;

public class LogAttrs {

    public String format;

    public LogAttrs withFormat(String format) {
        this.format = format;
        return this;
    }
}
