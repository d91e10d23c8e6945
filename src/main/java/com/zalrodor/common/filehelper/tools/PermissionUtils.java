/*
 * Decides whether a runtime permission still has to be requested, and sorts the caller's case into
 * one of four PermissionAskListener callbacks. Below API 23 every permission counts as granted.
 * Otherwise checkPermission combines the system grant check, the rationale flag and a
 * per-permission first-time flag read and set through Settings. isNeverAskAgainChecked reuses the
 * same checks to report a denied permission whose dialog will no longer be shown.
 */
package com.zalrodor.common.filehelper.tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

public class PermissionUtils {

    public static boolean shouldAskPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Returns true only on API 23 or higher when the check result is not PERMISSION_GRANTED; on
     * older versions it returns false without checking.
     */
    public static boolean shouldAskPermission(Context context, String permission) {
        if (shouldAskPermission()) {
            int permissionResult = ActivityCompat.checkSelfPermission(context, permission);
            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }

        return false;
    }

    /**
     * Rationale is checked before the first-time flag, so a permission denied once with rationale
     * still available goes to onPermissionPreviouslyDenied. A not-granted permission with no
     * rationale goes to onPermissionAsk the first time, and to onPermissionDisabled after that.
     */
    public static void checkPermission(@NonNull Activity activity, @NonNull String permission, @NonNull PermissionAskListener listener) {
        if (shouldAskPermission(activity, permission)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                listener.onPermissionPreviouslyDenied();
            } else {
                if (Settings.isFirstTimeAskingPermission(activity, permission)) {
                    // The flag is set to false before onPermissionAsk runs, so the next call for a
                    // still-denied permission without rationale reaches onPermissionDisabled.
                    Settings.firstTimeAskingPermission(activity, permission, false);
                    listener.onPermissionAsk();
                } else {
                    listener.onPermissionDisabled();
                }
            }
        } else {
            listener.onPermissionGranted();
        }
    }

    public static boolean isNeverAskAgainChecked(@NonNull Activity activity, @NonNull String permission) {
        if (shouldAskPermission(activity, permission)) {
            if (Settings.isFirstTimeAskingPermission(activity, permission)) {
                return false;
            } else {
                // After the first request, a denied permission with no rationale means the system
                // will not show its dialog again; before the first request this would wrongly read
                // as true, hence the flag check.
                return !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        return false;
    }

    public interface PermissionAskListener {
        void onPermissionAsk();
        void onPermissionPreviouslyDenied();
        void onPermissionDisabled();
        void onPermissionGranted();
    }
}
