package com.zenbera.videodownloader.entity;

import android.text.format.Formatter;

import com.zenbera.videodownloader.DownloadApplication;

/**
 * What the server tells of a link without its body: length in bytes (-1 when unknown) and content type.
 */
public class MediaMetaInfo {
    private final long mLength;
    private final String mContentType;

    public MediaMetaInfo(long inLength, String inContentType) {
        mLength = inLength;
        mContentType = inContentType;
    }

    public long getmLength() {
        return mLength;
    }

    public String getmContentType() {
        return mContentType;
    }

    public boolean isHtml() {
        return mContentType != null && mContentType.startsWith("text/html");
    }

    /**
     * A readable size such as "12 MB", or null when the length is unknown.
     */
    public String getmSizeStr() {
        return mLength < 0 ? null : Formatter.formatShortFileSize(DownloadApplication.getContext(), mLength);
    }
}
