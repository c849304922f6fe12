package com.uzmap.pkg.uzapp;

import android.app.Application;

/**
 * Stand-in for the APICloud engine's application class: the app's Application, named in the
 * manifest, reachable from anywhere through instance().
 */
public class UZApplication extends Application {

    private static UZApplication sInstance;

    public static UZApplication instance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }
}
