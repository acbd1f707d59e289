/*
 * Top-level shape of a touch file: a version and its events.
 */
package com.jalvibex.library.serverapi.data.event;

import java.util.List;

public class TouchFile {

    public int version;
    public List<TouchEvent> events;
}
