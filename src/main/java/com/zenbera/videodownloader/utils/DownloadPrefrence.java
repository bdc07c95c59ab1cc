/*
 * Reads and writes the user's download settings in the app's default SharedPreferences, which it
 * looks up through the application context on every call. Each getter returns a built-in default
 * when its key is absent. The numeric settings are stored as strings and parsed with
 * Utility.getInt.
 */
package com.zenbera.videodownloader.utils;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.zenbera.videodownloader.DownloadApplication;

public class DownloadPrefrence {
    private static final String DOWNLOAD_LOCATION = "download_location";
    private static final String VIDEO_DOWNLOADER = "/VideoDownloader";

    /**
     * When no location has been saved, the result is the external storage root plus
     * "/VideoDownloader", so a root of "/sdcard" gives "/sdcard/VideoDownloader".
     */
    public static String getDownloadLocation(){
        return getDefaultPref().getString(DOWNLOAD_LOCATION, Environment.getExternalStorageDirectory().getAbsolutePath()+VIDEO_DOWNLOADER);
    }

    /**
     * A null location is ignored and any earlier value stays. apply() writes to disk
     * asynchronously.
     */
    public static void setDownloadLocation(String inLocation){
        if(inLocation != null){
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(DownloadApplication.getContext());
            pref.edit().putString(DOWNLOAD_LOCATION, inLocation).apply();
        }
    }

    /**
     * List preferences keep their value as a string, so it is parsed here. The value 4 serves as
     * the default for a missing key and as getInt's fallback argument.
     */
    public static int getMaxSimultaneousDownloads(){
        return Utility.getInt(getDefaultPref().getString("list_pref_max_simultaneous_downloads", "4"), 4);
    }

    public static boolean isAutoResumeDownload(){
        return getDefaultPref().getBoolean("switch_pref_auto_resume", true);
    }

    public static boolean isNotificationEnabled(){
        return getDefaultPref().getBoolean("switch_pref_show_notification", true);
    }

    public static boolean isJavascriptEnabled(){
        return getDefaultPref().getBoolean("switch_pref_javascript_enabled", true);
    }

    public static String getBrowserUserAgent(){
        return getDefaultPref().getString("list_pref_browser_useragent", "Default");
    }

    private static SharedPreferences getDefaultPref(){
        return PreferenceManager.getDefaultSharedPreferences(DownloadApplication.getContext());
    }

    public static int getThreadCount(){
        return Utility.getInt(getDefaultPref().getString("list_downloading_thread_count", "4"), 4);
    }
}
