/*
 * Stores, per permission name, whether the app is still asking for it for the first time, in a
 * private SharedPreferences file.
 */
package com.zalrodor.common.filehelper.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers per permission whether the app has asked for it yet.
 */
public class Settings {
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("filehelper_permissions", Context.MODE_PRIVATE);
    }

    public static boolean isFirstTimeAskingPermission(Context context, String permission) {
        // A permission that was never stored reads as true, so the first call reports a first-time
        // ask.
        return getPreferences(context).getBoolean(permission, true);
    }

    public static void firstTimeAskingPermission(Context context, String permission, boolean isFirstTime) {
        getPreferences(context).edit().putBoolean(permission, isFirstTime).apply();
    }
}
