package com.zalrodor.catchapp.notifications.base;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Base abstract class for any notification used inside Catch
 */
public abstract class BaseCatchNotification {

    protected Context context;
    protected int    id;
    private long lastUpdateTime = 0;
    private NotificationManager notificationManager;
    private Handler             handler;

    /**
     * Posts whatever getNotification returns at run time under the same id, replacing the earlier
     * one; lastUpdateTime starts the next throttle window.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            notificationManager.notify(id, getNotification());
            lastUpdateTime = System.currentTimeMillis();
        }
    };
    private final Runnable cancelRunnable = new Runnable() {
        @Override
        public void run() {
            notificationManager.cancel(id);
        }
    };

    /**
     * The abstract getChannelId, getChannelDescription and isImportant are called from here,
     * before a subclass constructor body runs, so they must not rely on subclass fields.
     */
    public BaseCatchNotification(Context context, int id) {
        this.handler = new Handler(Looper.getMainLooper());
        this.context = context;
        this.id = id;

        notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Notification channels exist since Oreo
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = isImportant() ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(getChannelId(), getChannelDescription(context), importance);
            channel.enableVibration(true);
            channel.enableLights(isImportant());
            if (notificationManager != null) notificationManager.createNotificationChannel(channel);
        }
    }

    public int getId() {
        return id;
    }

    /**
     * Notification channel's id.
     * Once a channel is created, its characteristics (e.g. importance) cannot be changed,
     * so a different id is needed to get a channel with other characteristics.
     *
     * @return notification channel id
     */
    public abstract String getChannelId();

    /**
     * Notification channel's description.
     *
     * @return notification channel description
     * @param context {@link Context} used to build the description
     */
    public abstract String getChannelDescription(Context context);

    public abstract Notification getNotification();

    /**
     * Show light of the notification on device
     *
     * @return if true passed importance level to the channel is {@link NotificationManager#IMPORTANCE_HIGH}, else {@link NotificationManager#IMPORTANCE_DEFAULT}
     */
    public abstract boolean isImportant();

    /**
     * @return true if notification should be left on screen when the work is finished
     */
    public abstract boolean shouldStayOnFinish();

    /**
     * Only the newest state is shown, since getNotification is read when the runnable runs, not
     * when update is called.
     */
    protected void update() {
        // Throttle updates to at most one per MIN_UPDATE_INTERVAL, dropping any pending one
        handler.removeCallbacks(updateRunnable);
        if ((System.currentTimeMillis() - lastUpdateTime) < MIN_UPDATE_INTERVAL) {
            // Example: last update at 1000 ms, call at 1200 ms; 200 < 500, so the post is delayed
            // by 300 ms.
            long remainingDelay = MIN_UPDATE_INTERVAL - (System.currentTimeMillis() - lastUpdateTime);
            handler.postDelayed(updateRunnable, remainingDelay);
        } else {
            updateRunnable.run();
        }
    }

    /**
     * The pending update is removed first so a delayed post cannot re-show the notification after
     * it is cancelled.
     */
    public void cancel() {
        handler.removeCallbacks(updateRunnable);
        cancelRunnable.run();
    }

    /**
     * Milliseconds, compared with System.currentTimeMillis differences.
     */
    private static final long MIN_UPDATE_INTERVAL = 500;
}
