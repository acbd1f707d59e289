/*
 * Pairs the current track and program objects for a station; reached through CoverObject.getNow.
 */
package com.torlazo.fmworldapp.objects.api;

public class InfoCover {
    Track_object track;
    Program_object program;

    public Program_object getProgram() {
        return program;
    }

    public void setProgram(Program_object program) {
        this.program = program;
    }

    public Track_object getTrack() {
        return track;
    }

    public void setTrack(Track_object track) {
        this.track = track;
    }
}
