package com.zenbera.videodownloader.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.view.View;
import android.widget.TextView;

import com.zenbera.videodownloader.DownloadApplication;
import com.zenbera.videodownloader.SettingsActivity;
import com.zenbera.videodownloader.entity.MediaMetaInfo;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;

public class Utility {

    public static void showSettings(Activity inActivity) {
        inActivity.startActivity(new Intent(inActivity, SettingsActivity.class));
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewById(Activity inActivity, int inId) {
        return (T) inActivity.findViewById(inId);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewById(View inView, int inId) {
        return (T) inView.findViewById(inId);
    }

    /**
     * Asks the server for the link's length and content type with a HEAD request, so no body is
     * read. Null when the request fails.
     */
    public static MediaMetaInfo getMediaMetaInfo(String inUrl) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(inUrl).openConnection();
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(VolleyUtils.CONN_TIMEOUT);
            conn.setReadTimeout(VolleyUtils.CONN_TIMEOUT);
            try {
                return conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? new MediaMetaInfo(conn.getContentLength(), conn.getContentType()) : null;
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    public static void setText(TextView inView, String inText) {
        inView.setText(inText);
    }

    /**
     * Shows the view with the text, or hides it when the text is null.
     */
    public static void setTextWithVisibility(TextView inView, String inText) {
        inView.setText(inText);
        inView.setVisibility(inText == null ? View.GONE : View.VISIBLE);
    }

    /**
     * The number in inValue, or inDefault when it holds none.
     */
    public static int getInt(String inValue, int inDefault) {
        try {
            return Integer.parseInt(inValue.trim());
        } catch (Exception e) {
            return inDefault;
        }
    }

    /**
     * The roots of removable storage other than the primary one; empty when there is none.
     */
    public static HashSet<String> getExternalSdCardPath() {
        HashSet<String> paths = new HashSet<>();
        File[] dirs = ContextCompat.getExternalFilesDirs(DownloadApplication.getContext(), null);
        // The first is the primary storage; each other one is an app folder under a drive's root.
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null && dirs[i].getAbsolutePath().contains("/Android/")) {
                String path = dirs[i].getAbsolutePath();
                paths.add(path.substring(0, path.indexOf("/Android/")));
            }
        }
        return paths;
    }

    /**
     * The extension of the file a path or link names, without the dot: "mp4" for
     * "http://host/clip.MP4?x=1" when inLowerCase is set.
     */
    public static String getFileExt(String inFileName, boolean inLowerCase) {
        String ext = VolleyUtils.getFileNameAndExstions(VolleyUtils.getFileName(inFileName))[1];
        return inLowerCase ? ext.toLowerCase(Locale.US) : ext;
    }

    public static Drawable getVectorDrawable(Context inContext, int inId) {
        return AppCompatResources.getDrawable(inContext, inId);
    }
}
