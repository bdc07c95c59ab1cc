package com.zenbera.videodownloader.entity;

import java.io.Serializable;

/**
 * One piece of a download: the bytes from mStart to mEnd, both included.
 */
public class DownloadInfo implements Serializable {
    private final long mStart;
    private final long mEnd;
    public long mDownloadedSize;

    public DownloadInfo(long inStart, long inEnd) {
        mStart = inStart;
        mEnd = inEnd;
    }

    public long getmStart() {
        return mStart;
    }

    public long getmEnd() {
        return mEnd;
    }

    public void setProgress(int inLength) {
        mDownloadedSize += inLength;
    }
}
