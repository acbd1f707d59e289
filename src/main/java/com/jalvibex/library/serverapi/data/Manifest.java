package com.jalvibex.library.serverapi.data;

import java.util.List;

/**
 * manifest.json of a bundle: the files it holds and the time span it covers.
 */
public class Manifest {

    public static class Timestamps {
        public long start;
        public long end;
    }

    public int version;
    public String id;
    public List<Stream> files;
    public String no_video_reason;
    public Timestamps time;
}
