/*
 * Builds and posts download notifications through the system NotificationManager, always using the
 * application context. A caller gets a progress builder from getNotificationBuilder, calls notify
 * repeatedly with a progress value and an id to repost it, and calls cancel with the same id to
 * remove it. notifyFinished posts a separate notice when a download completes, keyed by the item's
 * id. On API 5 and later every post and cancel uses one fixed tag. Failures are swallowed, so
 * callers see a null builder or simply no notification rather than an exception.
 */
package com.zenbera.videodownloader.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.zenbera.videodownloader.DownloadApplication;
import com.zenbera.videodownloader.DownloaderMainNavActivity;
import com.zenbera.videodownloader.R;
import com.zenbera.videodownloader.entity.DownloadItem;
import com.zenbera.videodownloader.services.DownloaderService;

public class NotificationUtils {
    /**
     * On API 5 and later this tag is paired with the id, and cancel must use the same tag and id
     * to remove a notification posted here.
     */
    private static final String NOTIFICATION_TAG = "NewDownload";
    /**
     * Returns null if any setup step throws, so callers should check the result before passing it
     * to notify.
     */
    public static NotificationCompat.Builder getNotificationBuilder(int iconResource, long inItemId) {
        NotificationCompat.Builder builder;
        try {
            Context context = DownloadApplication.getContext();
            Resources res = context.getResources();
            Intent launcherIntent = new Intent(Intent.ACTION_VIEW);
            // CLEAR_TOP together with SINGLE_TOP brings an existing DownloaderMainNavActivity to
            // the front instead of stacking a new copy.
            launcherIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            launcherIntent.setClass(context, DownloaderMainNavActivity.class);

            builder = new NotificationCompat.Builder(context);

            builder.setSmallIcon(android.R.drawable.stat_sys_download);
            Bitmap picture = BitmapFactory.decodeResource(res, iconResource);
            builder.setLargeIcon(picture);
            builder.setNumber(0);
            // Request code 0 with FLAG_UPDATE_CURRENT means every notification built here shares
            // one content PendingIntent to the main screen.
            builder.setContentIntent(PendingIntent.getActivity(context, 0,launcherIntent,PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setPriority(Notification.PRIORITY_DEFAULT);

            Intent cancelIntent = new Intent();
            cancelIntent.setClass(context,DownloaderService.class);
            // DownloaderService reads these extras to find which item the Pause tap refers to. The
            // item's id as request code keeps one PendingIntent, with its own extras, per item.
            cancelIntent.putExtra("download_item_id", inItemId);
            cancelIntent.putExtra("ACTION_NOTIFICATION_BTN", DownloaderService.ACTION_PAUSE);
            builder.addAction(android.R.drawable.ic_media_pause, res.getString(R.string.action_pause), PendingIntent.getService(context, (int) inItemId,cancelIntent,PendingIntent.FLAG_UPDATE_CURRENT));
            // Ongoing stops the user from swiping the notification away during a download, and
            // auto-cancel removes it when its content is tapped.
            builder.setOngoing(true);
            builder.setAutoCancel(true);
        } catch(Exception e){
            builder = null;
        }
        return builder;
    }
    /**
     * Sets the texts and a 0–100 progress bar on the caller's builder and posts it. Repeated calls
     * with the same id update one notification in place. A null builder throws inside the try, so
     * nothing is shown.
     */
    public static void notify(String titleString, String contentString, String message, int inProgress, int inNotificationId, NotificationCompat.Builder inNotificationBuilder) {
        try {
            Context context = DownloadApplication.getContext();
            inNotificationBuilder.setContentTitle(titleString).setTicker(message).setContentText(contentString)
                    .setProgress(100, inProgress, false);
            notify(context,inNotificationBuilder.build(), inNotificationId);
        } catch (Exception e){

        }
    }
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private static void notify(Context context, Notification notification, int inNotificationId) {
        try {
            final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Below API 5 the tagged overload does not exist, so only the id is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
                nm.notify(inNotificationId, notification);
            } else {
                nm.notify(NOTIFICATION_TAG, inNotificationId, notification);
            }
        } catch (Exception e){

        }
    }

    /**
     * Removes the notification posted under the same id, using the shared tag on API 5 and later.
     * Errors are ignored.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public static void cancel(int inNotificationId) {
        try {
            final NotificationManager nm = (NotificationManager) DownloadApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
                nm.cancel(inNotificationId);
            } else {
                nm.cancel(NOTIFICATION_TAG, inNotificationId);
            }
        } catch (Exception e){

        }
    }

    /**
     * Show the notification for content that was downloaded.
     */
    public static void notifyFinished(DownloadItem downloadItem) {
        // A null item posts nothing.
        if(downloadItem != null) {
            try {
                Context context = DownloadApplication.getContext();
                Intent launcherIntent = new Intent(Intent.ACTION_VIEW);
                launcherIntent.setClass(context,DownloaderMainNavActivity.class);
                Resources res = context.getResources();
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setContentTitle(downloadItem.getmFileName());
                builder.setContentText("Finished Download.");
                // Uses the same request code 0 as the progress builder, so both notifications
                // share that PendingIntent.
                builder.setContentIntent(PendingIntent.getActivity(context, 0,launcherIntent,PendingIntent.FLAG_UPDATE_CURRENT));
                Bitmap picture = BitmapFactory.decodeResource(res, downloadItem.getmIconFileResource());
                builder.setLargeIcon(picture);
                builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                builder.setAutoCancel(true);
                // Posted under the item's id cast to int. If a progress notification used the same
                // id, this one replaces it instead of adding a second.
                notify(context, builder.build(), (int)downloadItem.getmId());
            }catch(Exception e){

            }
        }
    }
}
