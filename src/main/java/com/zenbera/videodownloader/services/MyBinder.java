package com.zenbera.videodownloader.services;

import android.os.Binder;

/**
 * Hands the bound screens the running DownloaderService itself.
 */
public class MyBinder extends Binder {
    private final DownloaderService mService;

    public MyBinder(DownloaderService inService) {
        mService = inService;
    }

    public DownloaderService getService() {
        return mService;
    }
}
