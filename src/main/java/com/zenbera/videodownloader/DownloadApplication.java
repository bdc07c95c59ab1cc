package com.zenbera.videodownloader;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the helpers that have no other context to hand.
 */
public class DownloadApplication extends Application {
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
