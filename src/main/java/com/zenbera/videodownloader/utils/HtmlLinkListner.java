/*
 * Callback interface that reports how a page fetch ended: an error, a background download started,
 * or an HTML link.
 */
package com.zenbera.videodownloader.utils;

public interface HtmlLinkListner {

    abstract void onDownloadError();

    abstract void onDownloadBgDownloadStarted();

    abstract void onHtmlLink(String inLink);
}
