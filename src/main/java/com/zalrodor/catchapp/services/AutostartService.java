/*
 * Runs the background mode as a foreground service. start() posts a low-priority notification,
 * initializes the connection library and listens for network changes. It also sets an exact alarm
 * that sends KILLER_STOP_ACTION back to this service when the allowed time window ends. stop()
 * undoes this: it leaves the foreground, stops the service, cancels the alarm and can call
 * AutostartHelper.enable. isStarted prevents a second start, and AutostartHelper.service points to
 * this instance only while it is started. A network disconnect stops the service with the
 * callback.
 */
package com.zalrodor.catchapp.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.AutostartActivity;
import com.zalrodor.catchapp.interfaces.IAutostartLifecycleEventsListener;
import com.zalrodor.catchapp.tools.AnalyticsHelper;
import com.zalrodor.catchapp.tools.AutostartHelper;
import com.zalrodor.common.network.interfaces.INetworkConnectedListener;
import com.zalrodor.common.network.receivers.NetworkStateReceiver;
import com.zalrodor.common.tools.UtilsCommon;

/**
 * Required when we need to have long-running task with notification
 */
public class AutostartService extends Service implements IAutostartLifecycleEventsListener, INetworkConnectedListener {

    public static final String CHANNEL_ID = "ForegroundServiceChannel";
    public static final String START_ACTION = "StartAction";
    public static final String KILLER_STOP_ACTION = "StopAction";
    private boolean isStarted;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent can come from a restart by the system, and it is handled like
        // START_ACTION.
        if (intent == null) {
            Log.i("BG_MODE", "AutostartService initialized with NULL intent (possibly due to being killed by system)");
            start();
        } else {
            Log.i("BG_MODE", "AutostartService initialized with action: " + intent.getAction());
            if (intent.getAction() != null) {
                if (intent.getAction().equals(START_ACTION)) {
                    start();
                } else if (intent.getAction().equals(KILLER_STOP_ACTION)) {
                    stop(true);
                }
            }
        }
        // The system will not recreate the service after killing it, since the alarm or the job
        // brings it back.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NetworkStateReceiver.getInstance().removeListener(this);
        Log.i("BG_MODE", "AutostartService stopped");
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {
        Log.i("BG_MODE", "AutostartService lost Wi-Fi");
        stop(true);
    }

    @Override
    public void start() {
        Log.i("BG_MODE", "AutostartService starting...");

        // This guard keeps a repeated START_ACTION from initializing the library again, adding a
        // second network listener or arming a second alarm.
        if (isStarted) {
            Log.i("BG_MODE", "AutostartService already started. Ignoring call");
            return;
        }

        createNotificationChannel();

        Intent notificationIntent = new Intent(this, AutostartActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code is 0, and the notification only opens AutostartActivity in a new task.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(this.getString(R.string.notif_background_mode_title))
                .setContentText(this.getString(R.string.notif_background_mode_body))
                .setSmallIcon(R.drawable.ic_notification06)
                .setPriority(Notification.PRIORITY_MIN).setContentIntent(pendingIntent)
                .build();

        // The notification id is 1, so this notification replaces any earlier one with that id.
        startForeground(1, notification);
        CatchApplication.getCallbackHandler().InitLib(false);
        isStarted = true;
        AutostartHelper.service = this;
        NetworkStateReceiver.getInstance().addListener(this, this);

        setupMyKiller();
        CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_BACKGROUND_MODE_STARTED, null);
        Log.i("BG_MODE", "AutostartService started");
    }

    @Override
    public void stop(boolean withCallback) {
        Log.i("BG_MODE", "AutostartService is stopping...");
        // A stop on a service that was never started runs start() first. The notification, library
        // init and alarm therefore happen just before the teardown below.
        if (!isStarted) {
            Log.w("BG_MODE", "AutostartService was not started.. weird...");
            start();
        }
        stopForeground(true);
        stopSelf();
        isStarted = false;
        AutostartHelper.service = null;

        // Cancelling the alarm stops a later KILLER_STOP_ACTION from reaching a service that
        // already stopped by disconnect.
        killMyKiller();

        // The alarm path and onDisconnected pass true. stop(false) stops without calling
        // AutostartHelper.enable.
        if (withCallback) {
            AutostartHelper.enable(this, true);
        }
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(CHANNEL_ID, this.getString(R.string.item_background_mode_title), NotificationManager.IMPORTANCE_LOW);

            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(serviceChannel);
            }
        }
    }

    private void setupMyKiller() {
        Log.i("BG_MODE", "AutostartService setting up its killer...");

        // Equal start and finish times mean the window covers the whole day, so no end alarm is
        // set.
        if (AutostartHelper.getStartAtMillisFromMidnight(this) == AutostartHelper.getFinishAtMillisFromMidnight(this)) {
            Log.i("BG_MODE", "AutostartService is running for 24hrs. Killer is not needed");
            return;
        }

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent pendingKillerIntent = getKillerPendingIntent();
        if (pendingKillerIntent != null && alarmManager != null) {
            long delay = AutostartHelper.getFinishDelayFromNow(this);
            // The RTC alarm uses wall-clock time and does not wake the device. For example, a
            // delay of 3,600,000 ms fires one hour from now.
            alarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis() + delay, pendingKillerIntent);
            Log.i("BG_MODE", "AutostartService killer is ready. Will shoot in: " + UtilsCommon.Convertor.getReadableTime(this, delay));
        }
    }

    private void killMyKiller() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent pendingKillerIntent = getKillerPendingIntent();
        if (pendingKillerIntent != null && alarmManager != null) {
            alarmManager.cancel(pendingKillerIntent);
            Log.i("BG_MODE", "AutostartService killer has been eliminated!");
        }
    }

    private PendingIntent getKillerPendingIntent() {
        Intent stopIntent = new Intent(this, AutostartService.class);
        stopIntent.setAction(KILLER_STOP_ACTION);
        // The action, component and request code 0 are the same in setupMyKiller and killMyKiller,
        // so the cancel matches the alarm that was set. FLAG_CANCEL_CURRENT replaces any existing
        // matching PendingIntent with a new one.
        return PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
