/*
 * Top-level shape of an internal log file: a version and its entries.
 */
package com.jalvibex.library.serverapi.data.event;

import java.util.List;

public class InternalLogFile {

    public int version;
    public List<InternalLogEvent> logs;
}
