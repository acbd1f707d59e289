/*
 * Top-level shape of a trace file: a version and its traces.
 */
package com.jalvibex.library.serverapi.data.event;

public class TraceFile {

    public int version;
    public Trace[] traces;
}
