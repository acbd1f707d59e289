package com.jalvibex.library;

import android.app.Application;

/**
 * A host app as the README shows it: the library starts in Application.onCreate with the app token.
 */
public class ExampleHostApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Jalvibex.start(this, "fmworld-demo-token");
    }
}
