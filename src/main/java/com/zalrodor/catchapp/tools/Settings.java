/*
 * Reads and writes persistent app settings through static getter and setter pairs over
 * SharedPreferences. Most values live in the default preferences file under keys taken from string
 * resources. The background mode switch and the per-trust-group flags live in a separate private
 * "autostartPrefs" file, so each getter must use the same file as its setter. Setters use apply(),
 * which updates memory at once and writes to disk in the background. Each getter supplies its own
 * default for a missing key.
 */
package com.zalrodor.catchapp.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.enums.UserStatusLevel;
import com.zalrodor.catchapp.enums.UserStatusRole;
import com.zalrodor.catchapp.enums.UserStatusType;
import com.zalrodor.catchapp.models.UserStatus;
import com.zalrodor.catchapp.models.VersionNumber;
import com.zalrodor.connectionlib.ConnectionLibHandler;

public class Settings {

	private static SharedPreferences getSharedPrefs(Context context){
	    return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static SharedPreferences getAutostartSharedPrefs(Context context){
	    // Trust group names are used directly as keys in this file, beside the background-mode
	    // key.
	    return context.getSharedPreferences("autostartPrefs", Context.MODE_PRIVATE);
    }

    public static String getDeviceName(Context context){
		SharedPreferences sp = getSharedPrefs(context);
		String res = sp.getString(context.getString( R.string.preferences_key_device_name), Build.MODEL);
		// Only the value read back is trimmed: setDeviceName stores its argument as given, so "
		// Tab " reads back as "Tab". With no stored name, the device model is returned.
		return res != null ? res.trim() : res;
	}

	public static void setDeviceName(Context context, String deviceName){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( context );
		SharedPreferences.Editor ed = sp.edit();
		ed.putString(context.getString( R.string.preferences_key_device_name),  deviceName );
		ed.apply();
	}

	public static String getDeviceId(Context context){
		SharedPreferences sp = getSharedPrefs(context);
		// A missing ID comes back as an empty string rather than null.
		return sp.getString(context.getString( R.string.preferences_key_device_id), "").trim();
	}

	public static void setDeviceId(Context context, String deviceId){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( context );
		SharedPreferences.Editor ed = sp.edit();
		ed.putString(context.getString( R.string.preferences_key_device_id),  deviceId );
		ed.apply();
	}

	public static int getPort(Context context){
		SharedPreferences sp = getSharedPrefs(context);
		try {
			// The port is kept as text. A stored "8080" returns 8080, while a non-numeric value
			// such as "abc" falls back to the library default, which is also the default string
			// for a missing key.
			return Integer.parseInt(sp.getString(
					context.getString(R.string.preferences_key_port), String.valueOf(ConnectionLibHandler.DEFAULT_PORT)));
		} catch (NumberFormatException e) {
			return ConnectionLibHandler.DEFAULT_PORT;
		}
	}

	public static void setPort(Context context, int port){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( context );
		SharedPreferences.Editor ed = sp.edit();
		// Written as text so that getPort can parse it back.
		ed.putString(context.getString( R.string.preferences_key_port),  String.valueOf(port) );
		ed.apply();
	}

	public static VersionNumber getSavedVersionName(Context context){
		SharedPreferences sp = getSharedPrefs(context);
		String name = sp.getString(context.getString( R.string.preferences_key_application_saved_version_name), null);
		// If no version was saved, null is passed to VersionNumber.
		return new VersionNumber(name);
	}

	public static void setVersionName(Context context, String versionName){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( context );
		SharedPreferences.Editor ed = sp.edit();
		ed.putString(context.getString( R.string.preferences_key_application_saved_version_name),  versionName );
		ed.apply();
	}

    public static String getUpdateId(Context context){
        SharedPreferences sp = getSharedPrefs(context);
        // Returns null when no update ID has been stored.
        return sp.getString(context.getString( R.string.preferences_key_update_id), null);
    }

    public static void setUpdateId(Context context, String id){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( context );
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(context.getString( R.string.preferences_key_update_id), id );
        ed.apply();
    }

	public static boolean isFirstLaunch( Context context ) {
		SharedPreferences sp = getSharedPrefs(context);
		// Defaults to true, so a fresh install counts as a first launch until
		// setIsFirstLaunch(false) is called.
		return( sp.getBoolean( context.getString( R.string.preferences_key_is_first_launch ), true ) );
	}

	public static void setIsFirstLaunch( Context context, boolean isFirstLaunch ) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( context );
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean( context.getString( R.string.preferences_key_is_first_launch ),  isFirstLaunch );
		ed.apply();
	}

    public static boolean isDoNotRemindAboutNotificationPermission( Context context ) {
        SharedPreferences sp = getSharedPrefs(context);
        return( sp.getBoolean( context.getString( R.string.preferences_key_do_not_remind_about_notification_permission ), false ) );
    }

    public static void setDoNotRemindAboutNotificationPermission( Context context, boolean isDoNotRemind ) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( context );
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean( context.getString( R.string.preferences_key_do_not_remind_about_notification_permission ),  isDoNotRemind );
        ed.apply();
    }

	public static void setUserStatus( Context context, UserStatus status )
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( context );
		SharedPreferences.Editor ed = sp.edit();
		// The enums are saved as their integer values and read back with getById, so those values
		// must stay stable or stored statuses will map to other members.
		ed.putInt( context.getString( R.string.preferences_key_user_status_type ), status.type.getValue() );
		ed.putInt( context.getString( R.string.preferences_key_user_status_role ), status.role.getValue() );
		ed.putInt( context.getString( R.string.preferences_key_user_status_level ), status.level.getValue() );
		ed.apply();
	}

	public static UserStatus getUserStatus( Context context )
	{
		UserStatus userStatus = new UserStatus();

		SharedPreferences sp = getSharedPrefs(context);
		// With nothing stored, the status is ROOKIE, RECEIVER and UNDEFINED.
		userStatus.type = UserStatusType.getById( sp.getInt( context.getString( R.string.preferences_key_user_status_type ), UserStatusType.ROOKIE.getValue() ) );
		userStatus.role = UserStatusRole.getById( sp.getInt( context.getString( R.string.preferences_key_user_status_role ), UserStatusRole.RECEIVER.getValue() ) );
		userStatus.level = UserStatusLevel.getById( sp.getInt( context.getString( R.string.preferences_key_user_status_level ), UserStatusLevel.UNDEFINED.getValue() ) );

		return( userStatus );
	}

	public static Uri getOtherFormatsSavingPath( Context context ) {
        try {
            Uri defaultUri = FileManager.GetSandboxDir();
            SharedPreferences sp = getSharedPrefs(context);
            // The default is the sandbox directory's URI as a string, so an unset path parses back
            // to that same URI.
            String res = sp.getString(
                    context.getString(R.string.preferences_key_other_formats_saving_path),
                    defaultUri.toString() );
            return Uri.parse( res );
        } catch( Exception ex ) {
            return( FileManager.GetSandboxDir() );
        }
    }

    public static void setOtherFormatsSavingPath( Context context, String path ) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        // Stored as given and read back with Uri.parse, so it should be a full URI string; a bare
        // path parses into a URI with no scheme.
        ed.putString(context.getString( R.string.preferences_key_other_formats_saving_path), path );
        ed.apply();
    }

	public static boolean isBatteryOptimizationDlgShown( Context context ) {
		SharedPreferences sp = getSharedPrefs(context);
		return( sp.getBoolean( context.getString( R.string.preferences_key_battery_optimization_shown ), false ) );
	}

	public static void setIsBatteryOptimizationDlgShown( Context context, boolean isDlgShown ) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean( context.getString( R.string.preferences_key_battery_optimization_shown ),  isDlgShown );
		ed.apply();
	}

	public static boolean isSelectDefaultAppDirectoryDlgShown( Context context ) {
        SharedPreferences sp = getSharedPrefs(context);
        return( sp.getBoolean( context.getString( R.string.preferences_key_select_default_app_dir_shown ), false ) );
    }

    public static void setIsSelectDefaultAppDirectoryDlgShown( Context context, boolean isDlgShown ) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean( context.getString( R.string.preferences_key_select_default_app_dir_shown ),  isDlgShown );
        ed.apply();
    }

	public static void setTheme(Context context, int theme){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt(context.getString( R.string.preferences_key_select_theme),  theme);
		ed.apply();
	}

	// Defaults: 3 is the night mode "auto battery", -1 is "follow system"
	public static int getTheme(Context context){
		// Only the default depends on the platform version; a stored theme is returned unchanged
		// on every version.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			return getSharedPrefs(context).getInt(context.getString( R.string.preferences_key_select_theme), AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
		else
			return getSharedPrefs(context).getInt(context.getString( R.string.preferences_key_select_theme), AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
	}

	public static long getBackgroundModeStartAt(Context context){
		try {
			// The default for a missing key is 36000000 minus 10800000, which is 25200000. A
			// NumberFormatException instead returns the fixed 45769, not this default.
			return getSharedPrefs(context).getLong(context.getString(R.string.preferences_key_background_mode_start_at), 36000000 - 10800000);
		} catch (NumberFormatException e) {
			return 45769L;
		}
	}

	public static void setBackgroundModeStartAt(Context context, long time){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = sp.edit();
		ed.putLong(context.getString(R.string.preferences_key_background_mode_start_at),  time);
		ed.apply();
	}

	public static long getBackgroundModeFinishAt(Context context){
		try {
			// This follows the same pattern as the start time: 82800000 for a missing key, or
			// 45769 on NumberFormatException.
			return getSharedPrefs(context).getLong(context.getString(R.string.preferences_key_background_mode_finish_at), 82800000L);
		} catch (NumberFormatException e) {
			return 45769L;
		}
	}

	public static void setBackgroundModeFinishAt(Context context, long time){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = sp.edit();
		ed.putLong(context.getString(R.string.preferences_key_background_mode_finish_at),  time);
		ed.apply();
	}

	public static boolean shouldDisplayAddToBgForNetwork(Context context, String trustGroup){
		SharedPreferences sp = getAutostartSharedPrefs(context);
		// A trust group with no entry defaults to true.
		return sp.getBoolean(trustGroup,true);
	}

	public static void setShouldDisplayAddToBgForNetwork(Context context, String trustGroup, boolean res){
		SharedPreferences sp = getAutostartSharedPrefs(context);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean(trustGroup,  res);
		ed.apply();
	}

	public static boolean isBackgroundModeEnabled(Context context){
		// Off by default, and read from the autostart file rather than the default preferences.
		return getAutostartSharedPrefs(context).getBoolean( context.getString( R.string.preferences_key_background_mode_enabled ),false);
	}

	public static void setIsBackgroundModeEnabled(Context context, boolean mode){
		SharedPreferences sp = getAutostartSharedPrefs(context);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean(context.getString(R.string.preferences_key_background_mode_enabled),  mode);
		ed.apply();
	}

}
