/*
 * Prepares one new download off the UI thread. It looks up the link's length and type, returns
 * HTML links to the listener, creates the target file, builds the DownloadItem and gives it to the
 * service. setDownloadListner and waitForDownloadListner share mDownloadListner under this
 * thread's own monitor, and run blocks until another thread sets it.
 */
package com.zenbera.videodownloader.threads;

import com.zenbera.videodownloader.entity.DownloadItem;
import com.zenbera.videodownloader.entity.MediaMetaInfo;
import com.zenbera.videodownloader.services.DownloaderService;
import com.zenbera.videodownloader.utils.HtmlLinkListner;
import com.zenbera.videodownloader.utils.Utility;
import com.zenbera.videodownloader.utils.VolleyUtils;

import java.io.IOException;

/**
 * Sizes the link, creates the file and hands the new DownloadItem to the service. The service
 * may be bound only after this thread starts, so it waits for setDownloadListner.
 */
public class DownloadInitializerThread extends Thread {
    private final String mLocation;
    private final String mFileName;
    private final String mUrl;
    private final HtmlLinkListner mHtmlLinkListner;
    private final int mThreads;
    private DownloaderService mDownloadListner;

    public DownloadInitializerThread(String inLocation, String inFileName, String inUrl, HtmlLinkListner inHtmlLinkListner, int inThreads) {
        mLocation = inLocation;
        mFileName = inFileName;
        mUrl = inUrl;
        mHtmlLinkListner = inHtmlLinkListner;
        mThreads = inThreads;
    }

    public synchronized void setDownloadListner(DownloaderService inDownloadListner) {
        mDownloadListner = inDownloadListner;
        // Wakes run if it is already waiting in waitForDownloadListner.
        notifyAll();
    }

    private synchronized DownloaderService waitForDownloadListner() throws InterruptedException {
        // The loop rechecks after each wakeup, since wait can return without a notify.
        while (mDownloadListner == null) {
            wait();
        }
        return mDownloadListner;
    }

    @Override
    public void run() {
        MediaMetaInfo info = Utility.getMediaMetaInfo(mUrl);
        if (info != null && info.isHtml()) {
            mHtmlLinkListner.onHtmlLink(mUrl);
        } else if (info == null || info.getmLength() <= 0) {
            mHtmlLinkListner.onDownloadError();
        } else {
            try {
                // The item keeps the name this returns, not mFileName.
                String name = VolleyUtils.createNewRandomAcessFile(mLocation, mFileName, info.getmLength(), true, mUrl);
                // The id is the creation time, which gives SQLliteUtils its read order.
                DownloadItem item = new DownloadItem(System.currentTimeMillis(), mUrl, name, mLocation, info.getmLength(), info.getmContentType(), mThreads);
                waitForDownloadListner().addDownloadItem(item);
                mHtmlLinkListner.onDownloadBgDownloadStarted();
            } catch (IOException | InterruptedException e) {
                mHtmlLinkListner.onDownloadError();
            }
        }
    }
}
