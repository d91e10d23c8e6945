/*
 * Keeps at most one BaseCatchNotification as the service's foreground notification.
 * setNotification stores a notification and calls startForeground with its id. removeNotification
 * leaves foreground and stops the service, either removing the shown notification or leaving it
 * detached, depending on shouldStayOnFinish. cancelAllNotifications clears the app's notifications
 * before a replacement.
 */
package com.zalrodor.catchapp.services.base;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.zalrodor.catchapp.notifications.base.BaseCatchNotification;

public abstract class BaseForegroundSingleNotificationService extends Service
{

    private boolean isDefaultNotificationShown = false;
    private BaseCatchNotification notification;
    private Handler showDefaultNotificationHandler = new Handler();
    private Runnable showDefaultNotificationRunnable = new Runnable() {
        @Override
        public void run() {
            showDefaultNotification();
        }
    };
    public static final String CANCEL_DEFAULT_NOTIF_ACTION = "CatchAppCancelDefaultNotifAction";

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        stopSelf();
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate()
    {
    }

    @Override
    public void onDestroy()
    {
        Log.i("BaseForegroundService", "onDestroy: " + BaseForegroundSingleNotificationService.this.getClass().getSimpleName());
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.v("BaseForegroundService", "onStartCommand: " + BaseForegroundSingleNotificationService.this.getClass().getSimpleName());
        if (intent != null && intent.getAction() != null)
        {
            if (intent.getAction().equals(CANCEL_DEFAULT_NOTIF_ACTION))
            {
                // nothing is done for this action
            }
        }
        // Subclasses call this and return their own value, so only the logging matters to them.
        return Service.START_NOT_STICKY;
    }

    private void showDefaultNotification()
    {
        cancelAllNotifications();
        if (shouldShowDefaultNotification() && notification == null && !isDefaultNotificationShown)
        {
            isDefaultNotificationShown = true;

            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (isDefaultNotificationShown)
                    {
                        Log.e("!!!!!!!!!!", "Service timeout: 15 seconds. Default notification not hidden.");
                        removeNotification();
                    }
                }
            }, 15 * 1000L);
        }
    }

    protected BaseCatchNotification getNotification()
    {
        return notification;
    }
    protected void setNotification(BaseCatchNotification n)
    {
        if (notification != null)
        {
            // Before replacing, clearable notifications are cleared, and the new one is then
            // posted through startForeground under its own id.
            cancelAllNotifications();
        }
        notification = n;

        // n must be non-null, since getId() is called on it directly.
        startForeground(notification.getId(), notification.getNotification());
    }
    protected void removeNotification()
    {
        if (notification != null)
        {
            if (!notification.shouldStayOnFinish())
            {
                // The system ignores a cancel of the foreground notification, so
                // stopForeground(true) removes it.
                notification.cancel();
                stopForeground(true);
                // The service is stopped once its notification is gone.
                stopSelf();
            }
            else
            {
                // From API 24, STOP_FOREGROUND_DETACH keeps the notification on screen, no longer
                // tied to the service, so stopping the service does not remove it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    stopForeground(STOP_FOREGROUND_DETACH);
                    stopSelf();
                }
                else
                {
                    stopSelf();
                    // Before API 24, stopForeground(false) also leaves the notification shown
                    // after foreground ends.
                    stopForeground(false);
                }
            }
            // The field is cleared in every branch, so the next setNotification skips the cancel
            // step and getNotification returns null.
            notification = null;
        }
    }
    protected void cancelAllNotifications()
    {
        NotificationManager manager = ((NotificationManager)getSystemService(NOTIFICATION_SERVICE));

        if (manager != null)
        {
            // getActiveNotifications needs API 23. Only clearable notifications are cancelled, so
            // ongoing ones such as the foreground notification stay.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                StatusBarNotification[] activeNotifications = manager.getActiveNotifications();

                for (StatusBarNotification activeNotification : activeNotifications)
                {
                    if (activeNotification.isClearable())
                    {
                        manager.cancel(activeNotification.getId());
                    }
                }
            }
            else
            {
                // Before API 23 there is no active list, so every notification of the app is
                // cancelled, clearable or not.
                manager.cancelAll();
            }
        }
    }

    protected boolean shouldShowDefaultNotification()
    {
        return true;
    }
}
