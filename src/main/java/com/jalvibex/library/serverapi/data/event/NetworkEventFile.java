/*
 * Top-level shape of a network file: a version and its events.
 */
package com.jalvibex.library.serverapi.data.event;

import java.util.List;

public class NetworkEventFile {

    public int version;
    public List<NetworkEvent> events;
}
