package com.zenbera.videodownloader.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zenbera.videodownloader.entity.DownloadItem;
import com.zenbera.videodownloader.sqlite.DownloadDBHelper;
import com.zenbera.videodownloader.sqlite.SQLliteUtils;
import com.zenbera.videodownloader.threads.IDownloadProgressListner;
import com.zenbera.videodownloader.utils.DownloadPrefrence;
import com.zenbera.videodownloader.utils.NotificationUtils;
import com.zenbera.videodownloader.utils.VolleyUtils;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Holds the downloads, runs at most "max simultaneous downloads" of them at once and starts a
 * waiting one whenever a running one stops. Hears of every item's changes as its progress listener.
 */
public class DownloaderService extends Service implements IDownloadProgressListner {
    public static final int ACTION_PAUSE = 1112;
    private final MyBinder mBinder = new MyBinder(this);
    private final ArrayList<DownloadItem> mDownloadItems = new ArrayList<>();
    private final LinkedList<DownloadItem> mWaitingItems = new LinkedList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        for (DownloadItem item : SQLliteUtils.getObjectsFromDB(DownloadDBHelper.getInstance().getReadableDatabase())) {
            keepDownloadItem(item, !item.ismIsFinished() && DownloadPrefrence.isAutoResumeDownload());
        }
        startWaitingDownloads();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getIntExtra("ACTION_NOTIFICATION_BTN", 0) == ACTION_PAUSE) {
            long id = intent.getLongExtra("download_item_id", -1);
            for (DownloadItem item : getDownloadItems()) {
                if (item.getmId() == id) {
                    item.setPauseDownloadFromUI();
                }
            }
            NotificationUtils.cancel((int) id);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public synchronized ArrayList<DownloadItem> getDownloadItems() {
        return new ArrayList<>(mDownloadItems);
    }

    /**
     * Keeps and stores the item, then starts it once fewer than the maximum run.
     */
    public synchronized void addDownloadItem(DownloadItem inItem) {
        keepDownloadItem(inItem, true);
        VolleyUtils.storeObjectInDB(inItem);
        startWaitingDownloads();
    }

    /**
     * Holds the item and hears of its changes; a queued one waits for a free place.
     */
    private void keepDownloadItem(DownloadItem inItem, boolean inQueue) {
        mDownloadItems.add(inItem);
        inItem.setProgressListner(this);
        if (inQueue) {
            inItem.setWaiting();
            mWaitingItems.add(inItem);
        }
    }

    /**
     * Stops the item and takes it out of the list and the store.
     */
    public synchronized void removeDownloadItem(DownloadItem inItem) {
        inItem.setDeleted();
        inItem.removeProgressListner(this);
        mDownloadItems.remove(inItem);
        mWaitingItems.remove(inItem);
        SQLliteUtils.deleteObjectFromDB(inItem, DownloadDBHelper.getInstance().getWritableDatabase());
    }

    @Override
    public void onDownloadProgress() {
        startWaitingDownloads();
    }

    private synchronized void startWaitingDownloads() {
        int running = 0;
        for (DownloadItem item : mDownloadItems) {
            if (!item.isStopped()) {
                running++;
            }
        }
        for (; running < DownloadPrefrence.getMaxSimultaneousDownloads() && !mWaitingItems.isEmpty(); running++) {
            mWaitingItems.poll().startDownload();
        }
    }
}
