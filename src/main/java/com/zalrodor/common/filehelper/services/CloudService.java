/*
 * A started, unbound service that tracks cloud downloads by URI through three intent actions.
 * DOWNLOAD records the URI and, if the URI is still tracked one second later, posts a notification
 * and moves the service to the foreground. UPDATE_PROGRESS forwards a percentage to the first
 * notification created. DISPOSE forgets the URI, and once the list is empty it leaves the
 * foreground state and cancels that notification. downloadingUris and foregroundNotification are
 * the state shared between these actions and the delayed runnable.
 */
package com.zalrodor.common.filehelper.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.zalrodor.common.R;
import com.zalrodor.common.filehelper.notifications.NotificationCloudDownload;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class CloudService extends Service {
    public static final String DOWNLOAD_ACTION = "download", UPDATE_PROGRESS_ACTION = "update_progress", DISPOSE_ACTION = "dispose";

    /**
     * Holds the first notification shown since the list last emptied; only this one receives
     * progress and is cancelled on dispose.
     */
    NotificationCloudDownload foregroundNotification;

    /**
     * A URI sent twice is stored twice; remove deletes one occurrence per DISPOSE.
     */
    List<String> downloadingUris = new LinkedList<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (action.equals(DOWNLOAD_ACTION)) {
                final String uri = intent.getStringExtra("uri");
                downloadingUris.add(uri);
                final String fileName = intent.getStringExtra("fileName");
                // -1 marks a length that was not supplied.
                final long length = intent.getLongExtra("length", -1);
                if (!uri.isEmpty()) {
                    // Show the notification only if the download is still running after a short delay
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A DISPOSE that arrives within the second removes the URI, so
                            // downloads that finish quickly never show a notification.
                            if (downloadingUris.contains(uri)) {
                                // Ids are drawn from 0 to Integer.MAX_VALUE − 1, so two downloads
                                // can rarely get the same id.
                                int notificationId = new Random().nextInt(Integer.MAX_VALUE);
                                NotificationCloudDownload notification = PrepareNotification(notificationId, uri, fileName, length);
                                if (foregroundNotification == null) {
                                    foregroundNotification = notification;
                                }
                                foregroundNotification.Start(null);
                                startForeground(notificationId, notification.getNotification());
                            }
                        }
                    }, 1000);
                    Toast.makeText(getApplicationContext(), getString(R.string.info_downloading_3dots), Toast.LENGTH_SHORT).show();
                }
            } else if (action.equals(UPDATE_PROGRESS_ACTION)) {
                String uri = intent.getStringExtra("uri");
                int progress = intent.getIntExtra("progress", 0);
                if (!uri.isEmpty()) {
                    if (foregroundNotification != null) {
                        // A progress of 0, also the default when the extra is missing, shows the
                        // indeterminate bar; any other value is drawn as a percentage.
                        if (progress == 0) {
                            foregroundNotification.Update(true);
                        } else {
                            foregroundNotification.Update(progress);
                        }
                    }
                }
            } else if (action.equals(DISPOSE_ACTION)) {
                String uri = intent.getStringExtra("uri");
                // A URI that is not tracked is ignored, so repeated DISPOSE intents have no
                // effect.
                if (downloadingUris.contains(uri)) {
                    downloadingUris.remove(uri);
                    if (downloadingUris.size() == 0) {
                        // true also removes the notification. The first one, which got the
                        // progress, stops being the foreground one once a second is shown.
                        stopForeground(true);
                        if (foregroundNotification != null) {
                            foregroundNotification.Cancel();
                        }
                        foregroundNotification = null;
                    }
                }
            }
        }
        // After the system kills the service it may restart it with a null intent, which the check
        // at the top ignores.
        return Service.START_STICKY;
    }

    /**
     * Building the object already posts a notification under notificationId.
     */
    NotificationCloudDownload PrepareNotification(int notificationId, String uri, String fileName, long length) {
        return new NotificationCloudDownload(getApplicationContext(), notificationId, getString(R.string.info_downloading_3dots), uri, fileName, length);
    }
}
