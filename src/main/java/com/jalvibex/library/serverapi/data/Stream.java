package com.jalvibex.library.serverapi.data;

/**
 * One file of a bundle as listed in its manifest.
 */
public class Stream {

    public enum Type {
        Video,
        Touch,
        Traces,
        Events,
        Log,
        InternalLog,
        Network,
        Crash
    }

    public String name;
    public String type;
    public String filename;
    public VideoAttrs video_attrs;
    public LogAttrs log_attrs;
}
