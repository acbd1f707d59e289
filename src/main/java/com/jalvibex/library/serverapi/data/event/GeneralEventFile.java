/*
 * Top-level shape of an events file: a version and its general events.
 */
package com.jalvibex.library.serverapi.data.event;

import java.util.List;

public class GeneralEventFile {

    public int version;
    public List<GeneralEvent> events;
}
