/*
 * Top-level shape of a log file: a version and its lines.
 */
package com.jalvibex.library.serverapi.data.event;

import java.util.List;

public class LogFile {

    public int version;
    public List<LogEvent> logs;
}
