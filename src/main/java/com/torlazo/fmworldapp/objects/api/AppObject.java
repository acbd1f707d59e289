package com.torlazo.fmworldapp.objects.api;

/** Reply of the paged app request: {"results": {"app": {...}}}. */
public class AppObject {

    private ResultObject results;

    public ResultObject getResults() {
        return results;
    }
}
