/*
 * Splits a file into byte ranges and fetches them on the item's own worker threads, counting
 * written bytes toward a percentage. startDownload, downloadPieces and nextPiece share mRunning,
 * mActiveThreads and the two deques under the item's lock. The last worker to leave decides
 * whether the item is finished, stores it and updates the notification. Listeners such as
 * DownloaderService hear of each start, end, pause and percentage change. Only non-transient
 * fields are stored, so an item read back starts stopped with no threads.
 */
package com.zenbera.videodownloader.entity;

import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.text.format.Formatter;

import com.zenbera.videodownloader.DownloadApplication;
import com.zenbera.videodownloader.R;
import com.zenbera.videodownloader.threads.IDownloadProgressListner;
import com.zenbera.videodownloader.utils.DownloadPrefrence;
import com.zenbera.videodownloader.utils.NotificationUtils;
import com.zenbera.videodownloader.utils.VolleyUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One file to download: its pieces wait in mDownloadQueue, move to mDownloading while a thread
 * fetches them, and leave both once written. The whole object is what the store keeps.
 */
public class DownloadItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long mId;
    private final String mUrl;
    private final String mFileName;
    private final String mLocation;
    private final long mLength;
    private final String mContentType;
    private final int mThreadCount;
    private final Deque<DownloadInfo> mDownloadQueue = new ConcurrentLinkedDeque<>();
    private final Deque<DownloadInfo> mDownloading = new ConcurrentLinkedDeque<>();
    /**
     * All worker threads add to this count at once, so it is atomic.
     */
    private final AtomicLong mDownloadedSize = new AtomicLong();
    private volatile boolean mIsFinished, mError, mDeleted;

    /**
     * These transient fields read back as false, 0 or null, so a stored item starts stopped. A
     * zero mActiveThreads lets startDownload requeue its half-done pieces.
     */
    private transient volatile boolean mRunning, mWaiting;
    private transient int mActiveThreads, mLastPercent;
    private transient long mRunStartTime, mRunStartSize;
    private transient NotificationCompat.Builder mNotificationBuilder;
    private transient CopyOnWriteArrayList<IDownloadProgressListner> mProgressListners = new CopyOnWriteArrayList<>();

    public DownloadItem(long inId, String inUrl, String inFileName, String inLocation, long inLength, String inContentType, int inThreadCount) {
        mId = inId;
        mUrl = inUrl;
        mFileName = inFileName;
        mLocation = inLocation;
        mLength = inLength;
        mContentType = inContentType;
        mThreadCount = inThreadCount;
        // End offsets are inclusive, hence the -1. For example, with a block size of 100, a length
        // of 250 and three blocks counted, the pieces are 0–99, 100–199 and 200–249.
        long blockCount = VolleyUtils.getBlockCount(inLength);
        for (long i = 0; i < blockCount; i++) {
            mDownloadQueue.add(new DownloadInfo(i * VolleyUtils.BLOCK_SIZE, Math.min((i + 1) * VolleyUtils.BLOCK_SIZE, inLength) - 1));
        }
    }

    /**
     * Runs up to mThreadCount threads that take pieces until none is left, the item is paused or
     * deleted, or a piece fails. Does nothing while it runs, or once it is finished or deleted.
     */
    public void startDownload() {
        synchronized (this) {
            if (mRunning || mIsFinished || mDeleted) {
                return;
            }
            mRunning = true;
            mError = false;
            mWaiting = false;
            // Pieces in mDownloading may still be held by live threads from a paused run.
            // Requeueing them then would fetch them twice, so this happens only when no thread
            // remains.
            if (mActiveThreads == 0) {
                // Pieces that a stopped run, or the stored copy, left half done are fetched again.
                DownloadInfo info;
                // pollLast with addFirst keeps the order: from [A, B] the queue front becomes B,
                // then A, B.
                while ((info = mDownloading.pollLast()) != null) {
                    mDownloadQueue.addFirst(info);
                }
            }
            mRunStartTime = System.currentTimeMillis();
            mRunStartSize = mDownloadedSize.get();
            // A null builder makes notifyProgess skip the notification for this run.
            mNotificationBuilder = DownloadPrefrence.isNotificationEnabled() ? NotificationUtils.getNotificationBuilder(getmIconFileResource(), mId) : null;
            // Only the missing threads are started. For example, with mThreadCount 3 and one
            // thread left from a paused run, two new ones start.
            for (; mActiveThreads < mThreadCount; mActiveThreads++) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        downloadPieces();
                    }
                }).start();
            }
        }
        // Listeners are called after the lock is released; the service's listener may start other
        // items from here.
        notifyListners();
    }

    private void downloadPieces() {
        DownloadInfo info;
        // The flags are checked before nextPiece, so after a pause or delete no new piece enters
        // mDownloading; the current piece still completes.
        while (mRunning && !mDeleted && (info = nextPiece()) != null) {
            try {
                VolleyUtils.downloadNetworkData(mUrl, info.getmStart(), info.getmEnd(), mLocation, mFileName, this, info);
            } catch (IOException e) {
                // Under the lock, no other thread sees the piece in neither deque. Clearing
                // mRunning stops every worker after its current piece.
                synchronized (this) {
                    removeDownloading(info);
                    mDownloadQueue.addFirst(info);
                    mError = true;
                    mRunning = false;
                }
            }
        }
        synchronized (this) {
            // Only the last worker to leave does the wrap-up below; the earlier ones just
            // decrement and return.
            if (--mActiveThreads > 0) {
                return;
            }
            mRunning = false;
            // A failed piece goes back to the queue, and a pause leaves pieces queued, so either
            // case stays unfinished.
            mIsFinished = !mDeleted && mDownloadQueue.isEmpty() && mDownloading.isEmpty();
        }
        // A deleted item is not stored, which would write back the row that removeDownloadItem
        // deleted.
        if (!mDeleted) {
            VolleyUtils.storeObjectInDB(this);
        }
        if (mIsFinished) {
            NotificationUtils.notifyFinished(this);
        } else {
            NotificationUtils.cancel((int) mId);
        }
        notifyListners();
    }

    /**
     * The poll and the add happen under one lock, so startDownload's requeue never finds a piece
     * between the two deques.
     */
    private synchronized DownloadInfo nextPiece() {
        DownloadInfo info = mDownloadQueue.pollFirst();
        if (info != null) {
            mDownloading.add(info);
        }
        return info;
    }

    public synchronized void removeDownloading(DownloadInfo inInfo) {
        mDownloading.remove(inInfo);
    }

    public Deque<DownloadInfo> getmDownloadQueue() {
        return mDownloadQueue;
    }

    /**
     * Counts bytes written; listeners and the notification hear of it when the percentage changes.
     */
    public void notifyProgess(long inLength) {
        // The mLength must be above zero. For example, 250 of 1000 bytes gives 25; listeners are
        // told only when this differs from the last percentage.
        int percent = (int) (mDownloadedSize.addAndGet(inLength) * 100 / mLength);
        if (percent != mLastPercent) {
            mLastPercent = percent;
            if (mNotificationBuilder != null) {
                NotificationUtils.notify(mFileName, getmSizeInfoDisplay(), "Downloading " + mFileName, percent, (int) mId, mNotificationBuilder);
            }
            notifyListners();
        }
    }

    public void subtractProgess(long inLength) {
        // The negative length lowers the count, so the percentage can go down.
        notifyProgess(-inLength);
    }

    private void notifyListners() {
        for (IDownloadProgressListner listner : mProgressListners) {
            listner.onDownloadProgress();
        }
    }

    public void setProgressListner(IDownloadProgressListner inListner) {
        // addIfAbsent means that adding the same listener twice does not notify it twice.
        mProgressListners.addIfAbsent(inListner);
    }

    public void removeProgressListner(IDownloadProgressListner inListner) {
        mProgressListners.remove(inListner);
    }

    /**
     * The running pieces end first; the queue stays for a later startDownload.
     */
    public void setPauseDownloadFromUI() {
        // Only the flag changes here. The last worker to leave clears the notification and stores
        // the item.
        mRunning = false;
        notifyListners();
    }

    public void setWaiting() {
        mWaiting = true;
    }

    public void setDeleted() {
        mDeleted = true;
    }

    public boolean ismIsFinished() {
        return mIsFinished;
    }

    public boolean isStopped() {
        return !mRunning;
    }

    public boolean ismError() {
        return mError;
    }

    public boolean ismDeleted() {
        return mDeleted;
    }

    public long getmId() {
        return mId;
    }

    public String getmUrl() {
        return mUrl;
    }

    public String getmFileName() {
        return mFileName;
    }

    public String getmLocation() {
        return mLocation;
    }

    public String getmContentType() {
        return mContentType;
    }

    public int getmIconFileResource() {
        return R.drawable.ic_video_file;
    }

    public int getMiProgress() {
        return (int) (mDownloadedSize.get() * 100 / mLength);
    }

    public String getmUISizeStr() {
        return Formatter.formatShortFileSize(DownloadApplication.getContext(), mLength);
    }

    /**
     * Null once finished, which hides the percentage and the progress bar.
     */
    public String getmUIProgressStr() {
        return mIsFinished ? null : getMiProgress() + "%";
    }

    public String getmSizeInfoDisplay() {
        return mIsFinished ? getmUISizeStr() : Formatter.formatShortFileSize(DownloadApplication.getContext(), mDownloadedSize.get()) + " / " + getmUISizeStr();
    }

    public String getmStrStatus() {
        if (mIsFinished) {
            return "Completed";
        } else if (mRunning) {
            return "Downloading";
        } else if (mError) {
            return "Error";
        }
        // Finished outranks running, and running outranks error. "Waiting" or "Paused" shows only
        // when none of those apply.
        return mWaiting ? "Waiting" : "Paused";
    }

    /**
     * Estimated from this run's speed; null when not running or nothing has come yet.
     */
    public String getmStrTimeLeft() {
        long elapsed = System.currentTimeMillis() - mRunStartTime;
        long done = mDownloadedSize.get() - mRunStartSize;
        // The done <= 0 check keeps the division below off zero; subtractProgess can make done
        // negative.
        if (!mRunning || done <= 0) {
            return null;
        }
        // For example, 200 bytes in 10 000 ms with 800 left gives 800 × 10000 / 200 / 1000 = 40
        // seconds, shown as "00:40 left".
        return DateUtils.formatElapsedTime((mLength - mDownloadedSize.get()) * elapsed / done / 1000) + " left";
    }

    /**
     * The item's lock blocks nextPiece, removeDownloading and the failure requeue, so no piece
     * moves between the deques while they are written.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // A transient field's initializer does not run when the object is read back, so the list
        // must be rebuilt here.
        mProgressListners = new CopyOnWriteArrayList<>();
    }
}
