package com.zenbera.videodownloader.threads;

/**
 * Told when a download item's progress or state changes. It may be called on any thread.
 */
public interface IDownloadProgressListner {
    void onDownloadProgress();
}
