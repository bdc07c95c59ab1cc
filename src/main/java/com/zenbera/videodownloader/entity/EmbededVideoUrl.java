package com.zenbera.videodownloader.entity;

/**
 * A video link found in a page, with the name shown for it and, once fetched, its size.
 */
public class EmbededVideoUrl {
    private final String mUrl;
    private final String mName;
    private String mSizeStr;

    public EmbededVideoUrl(String inUrl, String inName) {
        mUrl = inUrl;
        mName = inName;
    }

    public String getmUrl() {
        return mUrl;
    }

    public String getmName() {
        return mName;
    }

    /**
     * Null until the media info is known.
     */
    public String getmSizeStr() {
        return mSizeStr;
    }

    public void setMediaInfo(MediaMetaInfo inMediaInfo) {
        if (inMediaInfo != null) {
            mSizeStr = inMediaInfo.getmSizeStr();
        }
    }
}
