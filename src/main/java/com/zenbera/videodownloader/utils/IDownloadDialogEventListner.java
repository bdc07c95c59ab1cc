/*
 * Callback that receives the chosen save folder, file name, URL and thread count so a download can
 * begin.
 */
package com.zenbera.videodownloader.utils;

public interface IDownloadDialogEventListner {
        void startDownloadInitializer(String location, String fileName, String url, int threadCount);
}
