/*
 * Shows and updates one system notification for a cloud download, identified by the id given at
 * construction. The constructor creates the channel on Android 8+ and posts a first notification
 * at once. Start then turns it into an ongoing, indeterminate "downloading" entry with an optional
 * cancel button. The Update and SetTotalFilesCount calls rebuild it through a throttled Notify.
 * Finish replaces it with a dismissable result entry, and Cancel removes it. All these steps share
 * one builder, so each call changes what later builds show. Call Start before Finish so that
 * startTime is set for the delay check.
 */
package com.zalrodor.common.filehelper.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.zalrodor.common.R;

public class NotificationCloudDownload {
    public static final String NOTIF_GROUP = "CatchAuthorizationNotif";
    public static final String CHANNELL_ID = "CatchAppAuthorizationNotification";
    /**
     * Milliseconds; used both as the progress throttle and as the minimum gap before the final
     * notification.
     */
    private static final long MIN_UPDATE_INTERVAL = 500;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private String uri, fileName;
    /**
     * lastUpdateTime starts at 0, so the first Notify always posts; startTime stays 0 until Start
     * runs.
     */
    private long length, lastUpdateTime = 0, startTime = 0;
    private Notification notification;
    private Context context;
    private int id;

    int totalFilesCount = 0, curFileIndex = 0;

    public NotificationCloudDownload(Context context, int notificationId, String title, String uri, String fileName, long length) {
        this.uri = uri;
        this.fileName = fileName;
        this.length = length;
        this.context = context;
        this.id = notificationId;

        // Always 1 here; only SetTotalFilesCount changes totalFilesCount afterwards.
        totalFilesCount = 1;
        curFileIndex = 1;

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(context, CHANNELL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setOnlyAlertOnce(true)
                .setGroup(NOTIF_GROUP);

        // Channels exist only from API 26, and a notification posted there without its channel is
        // not shown; creating an existing channel again does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.notif_cloud_download_desc);
            NotificationChannel mChannel = new NotificationChannel(CHANNELL_ID, name, NotificationManager.IMPORTANCE_LOW);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        notification = notificationBuilder.build();
        notificationManager.notify(notificationId, notification);
    }

    public void Start(PendingIntent cancelAction) {
        startTime = System.currentTimeMillis();
        // Progress (100, 0, true) shows an animated bar with no value until the first Update.
        notificationBuilder.setContentTitle(context.getString(R.string.info_downloading_3dots))
                .setPriority(Notification.PRIORITY_MAX)
                .setContentText(fileName)
                .setOngoing(true)
                .setProgress(100, 0, true)
                .setTicker(context.getString(R.string.info_downloading_3dots));

        // The action stays in the builder until Finish clears mActions.
        if (cancelAction != null) {
            notificationBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, context.getString(R.string.cancel), cancelAction);
        }

        notification = notificationBuilder.build();
        notificationManager.notify(id, notification);
    }

    /**
     * Bar value is reset to 0; true shows an animated bar, false an empty one.
     */
    public void Update(boolean indeterminate) {
        notificationBuilder.setProgress(100, 0, indeterminate);
        Notify();
    }

    /**
     * Progress is a percentage of 100, for example 40 draws the bar 40% full.
     */
    public void Update(int progress) {
        notificationBuilder.setProgress(100, progress, false);
        Notify();
    }

    /**
     * The count is only stored; no shown code puts it into the notification text.
     */
    public void SetTotalFilesCount(int partsCount) {
        totalFilesCount = partsCount;
        Notify();
    }

    public void Finish(String title, String summary, int icon, PendingIntent clickAction, PendingIntent cancelAction, int cancelActionIcon, String cancelActionTitle, PendingIntent dismissAction) {
        notificationBuilder.setSmallIcon(icon);
        // setProgress(0, 0, false) removes the progress bar from the result entry.
        notificationBuilder.setContentTitle(title).setStyle(new NotificationCompat.BigTextStyle().bigText(summary))
                .setContentText(summary)
                .setContentIntent(clickAction)
                .setProgress(0, 0, false);
        // Drops the cancel button that Start may have added, so only the cancel action passed here
        // can appear.
        notificationBuilder.mActions.clear();
        if (cancelAction != null) {
            notificationBuilder.addAction(cancelActionIcon, cancelActionTitle, cancelAction);
        }
        if (dismissAction != null) {
            notificationBuilder.setDeleteIntent(dismissAction);
        }
        notificationBuilder.setOngoing(false);
        // With ongoing off and auto-cancel on, the user can swipe the entry away, and tapping it
        // also removes it.
        notificationBuilder.setAutoCancel(true);
        notification = notificationBuilder.build();
        // Delay the final notification if it comes too soon after the start
        if (System.currentTimeMillis() - startTime < MIN_UPDATE_INTERVAL) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    notificationManager.notify(id, notification);
                }
            }, MIN_UPDATE_INTERVAL);
        } else {
            notificationManager.notify(id, notification);
        }
    }

    public void Cancel() {
        notificationManager.cancel(id);
    }

    // Throttles progress updates to at most one per MIN_UPDATE_INTERVAL
    private void Notify() {
        // Skipped updates are dropped, not queued. Last post at 1000 and now 1300 gives 300 < 500,
        // so nothing is posted and the latest builder state waits for a later call.
        if (System.currentTimeMillis() - lastUpdateTime < MIN_UPDATE_INTERVAL) return;
        notification = notificationBuilder.build();
        notificationManager.notify(id, notification);
        lastUpdateTime = System.currentTimeMillis();
    }

    public String GetUri() {
        return uri;
    }

    /**
     * Returns the last built Notification, which may lag the builder when Notify was throttled.
     */
    public Notification getNotification() {
        return notification;
    }
}
