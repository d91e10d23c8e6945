/*
 * Static one-line wrappers that forward to Android framework calls on specific app components:
 * creating a NotificationChannel, registering a receiver with flags, fetching a system service by
 * class, and stopping foreground state with flags.
 */
package com.zalrodor.catchapp.tools;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalrodor.catchapp.activities.AutostartActivity;
import com.zalrodor.catchapp.activities.FindDeviceActivity;
import com.zalrodor.catchapp.services.AutostartService;
import com.zalrodor.catchapp.services.base.BaseForegroundSingleNotificationService;

public final class ApiModelOutlineHelper {
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * Returns whatever the activity's registerReceiver returns: the current Intent of a matching
     * sticky broadcast, otherwise null.
     */
    public static Intent registerReceiver(FindDeviceActivity findDeviceActivity, BroadcastReceiver broadcastReceiver, IntentFilter filter, int flags) {
        return findDeviceActivity.registerReceiver(broadcastReceiver, filter, flags);
    }

    public static Object getSystemServiceFromActivity(AutostartActivity activity, Class apiClass) {
        return activity.getSystemService(apiClass);
    }

    public static Object getSystemServiceFromService(AutostartService autostartService, Class apiClass) {
        return autostartService.getSystemService(apiClass);
    }

    public static void noOp() {
    }

    /**
     * Passes the flags straight to stopForeground(int), where they decide, for instance, whether
     * the service's notification is removed.
     */
    public static void stopForegroundNotification(BaseForegroundSingleNotificationService baseForegroundSingleNotificationService, int flags) {
        baseForegroundSingleNotificationService.stopForeground(flags);
    }
}
