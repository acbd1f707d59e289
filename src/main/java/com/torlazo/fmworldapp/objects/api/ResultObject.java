/*
 * Wraps a single App value behind a plain getter and setter.
 */
package com.torlazo.fmworldapp.objects.api;

public class ResultObject {
    App app;

    public App getApp() {
        return app;
    }

    public void setApp(App app) {
        this.app = app;
    }
}
