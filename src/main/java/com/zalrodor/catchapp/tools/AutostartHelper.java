/*
 * Runs "background mode": a daily time window, stored in Settings as milliseconds from midnight,
 * during which AutostartService runs on chosen Wi-Fi networks. enable schedules a persisted
 * JobScheduler job for AutostartJobService that needs an unmetered network, with a delay computed
 * from that window. validate is the decision point. It turns the mode off when permissions or
 * checked networks are missing, stops a running service that is outside the window or on another
 * network, and starts the service when both match. The static service field is the shared state
 * that tells whether the service is running.
 */
package com.zalrodor.catchapp.tools;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.database.SQLiteController;
import com.zalrodor.catchapp.interfaces.IAutostartLifecycleEventsListener;
import com.zalrodor.catchapp.models.AutostartNetworkInfo;
import com.zalrodor.catchapp.services.AutostartJobService;
import com.zalrodor.catchapp.services.AutostartService;
import com.zalrodor.common.tools.UtilsCommon;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AutostartHelper
{
	public static final String BACKGROUND_MODE_TAG = "BG_MODE";
	public static final int AUTOSTART_JOB_ID = 1;

	/**
	 * Non-null while a service listener is registered. isRunning reports on this field, and
	 * disable and validate call stop on it.
	 */
	public static IAutostartLifecycleEventsListener service;

	/**
	 * Returns false without touching Settings if there is no JobScheduler. Scheduling with the
	 * fixed AUTOSTART_JOB_ID replaces any job already scheduled under that id, so calling this
	 * again reschedules rather than adding a second job.
	 */
	public static boolean enable(Context context, boolean runNow)
	{
		PersistableBundle pBundle = new PersistableBundle();
		JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if (jobScheduler == null)
		{
			return false;
		}
		ComponentName jobService = new ComponentName(context, AutostartJobService.class);

		JobInfo.Builder builder = new JobInfo.Builder(AUTOSTART_JOB_ID, jobService);
		long delay = getStartDelayFromNow(context, runNow);
		Log.i(BACKGROUND_MODE_TAG, "Scheduling job... Start delay from now: " + UtilsCommon.Convertor.getReadableTime(context, delay));
		int result = jobScheduler.schedule(builder.setPersisted(true)
				.setExtras(pBundle)
				.setMinimumLatency(delay)
				.setOverrideDeadline(3600000L * 24 * 365 * 10) // try run anyway within 10years
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
				.build());

		if (result == JobScheduler.RESULT_SUCCESS)
		{
			Log.i(BACKGROUND_MODE_TAG, "Job scheduled!");
			// The stored enabled flag follows the scheduling result, so a failed schedule also
			// turns the setting off.
			Settings.setIsBackgroundModeEnabled(context, true);
		}
		else
		{
			Log.e(BACKGROUND_MODE_TAG, "Job not scheduled!");
			Settings.setIsBackgroundModeEnabled(context, false);
		}
		return result == JobScheduler.RESULT_SUCCESS;
	}

	public static boolean isEnabled(Context context)
	{
		return Settings.isBackgroundModeEnabled(context);
	}

	public static void disable(Context context)
	{
		// If the flag is already off, the job is not cancelled and the service is not stopped.
		if (!isEnabled(context))
			return;

		// The flag is cleared before the scheduler lookup, so the setting reads disabled even when
		// the job cannot be cancelled.
		Settings.setIsBackgroundModeEnabled(context, false);
		Log.i(BACKGROUND_MODE_TAG, "Disabling job...");
		JobScheduler jobScheduler = (JobScheduler)CatchApplication.getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if(jobScheduler == null)
		{
			Log.e(BACKGROUND_MODE_TAG, "Job as not disabled. JOB_SCHEDULER_SERVICE is null!");
		}
		else
		{
			jobScheduler.cancel(AUTOSTART_JOB_ID);
			Log.i(BACKGROUND_MODE_TAG, "Job disabled");
			if (service != null)
				service.stop(false);
		}
	}

	/**
	 * Requires every permission check to pass and at least one saved network that is checked. An
	 * empty list returns false.
	 */
	public static boolean canEnable(Context context)
	{
		if (!isAllPermissionsGranted(context))
			return false;

		List<AutostartNetworkInfo> autostartNetworks = SQLiteController.getInstance().GetAllAutostartNetworks();
		if (autostartNetworks.size() == 0)
			return false;

		boolean hasCheckedNetwork = false;
		for (AutostartNetworkInfo ni : autostartNetworks)
		{
			if (ni.isChecked())
			{
				hasCheckedNetwork = true;
				break;
			}
		}
		return hasCheckedNetwork;
	}

	public static boolean isRunning()
	{
		return service != null;
	}

	public static void validate(Context context)
	{
		// When enabling is impossible, background mode is switched off and the disable is logged
		// with the "manually" key set to true.
		if (!canEnable(context))
		{
			disable(context);
			Bundle bundle = new Bundle();
			bundle.putBoolean(AnalyticsHelper.KEY_BACKGROUND_MODE_DISABLE_MANUALLY, true);
			CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_BACKGROUND_MODE_DISABLED, bundle);
		}
		else
		{
			// Outside the window or on an unmatched network, a running service is stopped with
			// argument true, while disable stops it with false.
			if (!isValidTime(context) || !isValidCurrentNetwork())
			{
				if (isRunning())
					service.stop(true);
			}

			if (!isRunning())
			{
				if (isValidTime(context) && isValidCurrentNetwork())
				{
					startAutostartService(context);
				}
			}
		}
	}

	public static void startAutostartService(Context context)
	{
		Intent serviceIntent = new Intent(context, AutostartService.class);
		serviceIntent.setAction("StartAction");
		// Android requires a service started this way to call startForeground soon after it
		// starts.
		ContextCompat.startForegroundService(context, serviceIntent);
	}

	public static long getStartAtMillisFromMidnight(Context context)
	{
		return Settings.getBackgroundModeStartAt(context);
	}

	public static void setStartAtMillisFromMidnight(Context context, long millis)
	{
		Settings.setBackgroundModeStartAt(context, millis);
		// validate() may stop the running service first. The job is then rescheduled at once if
		// background mode is enabled and the new window and the current network both match.
		validate(context);
		if (isEnabled(context) && isValidTime(context) && isValidCurrentNetwork() && !isRunning())
			enable(context, true);
	}

	public static int getStartHour(Context context)
	{
		long millis = Settings.getBackgroundModeStartAt(context);
		return (int)TimeUnit.MILLISECONDS.toHours(millis);
	}

	public static int getStartMinute(Context context)
	{
		long millis = Settings.getBackgroundModeStartAt(context);
		// Example: 30,600,000 ms (08:30) gives 510 minutes minus 8 * 60 = 480, so the result is
		// 30.
		return (int)(TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)));
	}

	public static long getFinishAtMillisFromMidnight(Context context)
	{
		return Settings.getBackgroundModeFinishAt(context);
	}

	public static void setFinishAtMillisFromMidnight(Context context, long millis)
	{
		Settings.setBackgroundModeFinishAt(context, millis);
		validate(context);
		if (isEnabled(context) && isValidTime(context) && isValidCurrentNetwork() && !isRunning())
			enable(context, true);
	}

	public static int getFinishHour(Context context)
	{
		long millis = Settings.getBackgroundModeFinishAt(context);
		return (int)TimeUnit.MILLISECONDS.toHours(millis);
	}

	public static int getFinishMinute(Context context)
	{
		long millis = Settings.getBackgroundModeFinishAt(context);
		return (int)(TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)));
	}

	/**
	 * The window is half-open, including the start and excluding the finish. Equal start and
	 * finish mean the whole day is valid. Example for 22:00–06:00: start is 79,200,000 and end
	 * becomes 21,600,000 + 86,400,000 = 108,000,000. At 02:00 the elapsed 7,200,000 is below
	 * start, so it becomes 93,600,000, which is inside the window. At 12:00 it becomes
	 * 129,600,000, which is outside.
	 */
	public static boolean isValidTime(Context context)
	{
		long start = getStartAtMillisFromMidnight(context);
		long end = getFinishAtMillisFromMidnight(context);

		if (start == end)
			return true;

		long currentDayElapsedMillis = getCurrentDayElapsedMillis();

		if (end < start)
		{
			end += getCurrentDayTotalMillis();
			if (currentDayElapsedMillis < start)
				currentDayElapsedMillis += getCurrentDayTotalMillis();
		}

		return start <= currentDayElapsedMillis && currentDayElapsedMillis < end;
	}

	public static boolean isValidCurrentNetwork()
	{
		WifiInfo currentNetworkInfo = UtilsCommon.WiFi.getCurrentWifiInfo(CatchApplication.getAppContext());
		if (currentNetworkInfo == null)
			return false;

		// Android reports this fixed BSSID when the app may not read the real one, so the network
		// cannot match a saved entry.
		if ("02:00:00:00:00:00".equals(currentNetworkInfo.getBSSID()))
			return false;

		List<AutostartNetworkInfo> autostarts = SQLiteController.getInstance().GetAllAutostartNetworks();
		if (autostarts.size() == 0)
			return false;

		boolean hasValidCurrentNetwork = false;

		for (AutostartNetworkInfo autostart : autostarts)
		{
			// Only the BSSID and the checked flag are compared. The SSID plays no part in the
			// match.
			if (autostart.getBssid().equals(currentNetworkInfo.getBSSID()) && autostart.isChecked())
			{
				hasValidCurrentNetwork = true;
				break;
			}
		}

		return hasValidCurrentNetwork;
	}

	/**
	 * The network is saved as checked. If background mode is enabled, the job is rescheduled to
	 * run at once so the new network is picked up.
	 */
	public static boolean addNetworkToAutostart(Context context, WifiInfo networkInfo)
	{
		if (networkInfo == null)
			return false;

		AutostartNetworkInfo autostartNetworkInfo = new AutostartNetworkInfo(networkInfo.getSSID(), networkInfo.getBSSID(), true);

		SQLiteController.getInstance().AddAutostartNetwork(autostartNetworkInfo);

		if (isEnabled(context))
			enable(context, true);

		return true;
	}

	/**
	 * The delay in ms before the job should next run. Outside the window it is the time until the
	 * next start. Inside the window it polls every 15 minutes while more than 15 minutes remain.
	 * Example for 08:00–18:00: at 07:00 it returns 3,600,000. At 10:00 it returns 900,000. At
	 * 17:50 (64,200,000) it is past end minus 15 minutes (63,900,000), so it returns 86,400,000 -
	 * 64,200,000 + 28,800,000 = 51,000,000, which is tomorrow at 08:00.
	 */
	public static long getStartDelayFromNow(Context context, boolean runNow)
	{
		if (runNow)
		{
			return 1;
		}
		long start = getStartAtMillisFromMidnight(context);
		long end = getFinishAtMillisFromMidnight(context);

		// With equal start and finish the whole day counts, so the job simply polls every 15
		// minutes.
		if (start == end)
			return 15 * 1000 * 60;

		long currentDayTotalMillis = getCurrentDayTotalMillis();
		long currentDayElapsedMillis = getCurrentDayElapsedMillis();

		if (end < start)
		{
			end += getCurrentDayTotalMillis();
			// end - currentDayTotalMillis is the original finish time. Example for 22:00–06:00 at
			// 02:00: 7,200,000 < 21,600,000, so elapsed becomes 93,600,000, lands inside the
			// window and yields 15 minutes. At 12:00 it stays 43,200,000 and returns 36,000,000
			// until 22:00.
			if (currentDayElapsedMillis < end - currentDayTotalMillis)
				currentDayElapsedMillis += currentDayTotalMillis;
		}

		if (currentDayElapsedMillis >= 0 && currentDayElapsedMillis < start)
		{
			return start - currentDayElapsedMillis;
		}

		if (currentDayElapsedMillis >= start && currentDayElapsedMillis < end - (15 * 60 * 1000))
		{
			return (15 * 60 * 1000);
		}

		return (currentDayTotalMillis - currentDayElapsedMillis) + start;
	}

	/**
	 * Time until the next occurrence of the finish time. A finish at or before now is moved to
	 * tomorrow. Example: finish 18:00 at 20:00 gives 64,800,000 + 86,400,000 - 72,000,000 =
	 * 79,200,000, which is 22 hours.
	 */
	public static long getFinishDelayFromNow(Context context)
	{
		long end = getFinishAtMillisFromMidnight(context);
		long currentDayElapsedMillis = getCurrentDayElapsedMillis();
		if (end <= currentDayElapsedMillis)
			end += getCurrentDayTotalMillis();

		return end - currentDayElapsedMillis;
	}

	private static long getCurrentDayTotalMillis()
	{
		// A fixed 86,400,000 ms is used for every day.
		return 3600000L * 24;
	}

	/**
	 * Measured from local midnight in the default time zone, using the system clock.
	 */
	private static long getCurrentDayElapsedMillis()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long timeInMillis = calendar.getTimeInMillis();
		return System.currentTimeMillis() - timeInMillis;
	}

	/**
	 * All three conditions must hold, and evaluation stops at the first one that fails.
	 */
	public static boolean isAllPermissionsGranted(Context context)
	{
		return isLocationOn(context) && hasBackgroundLocationPermission(context) && isBatteryOptimizationOff(context);
	}

	public static boolean isLocationOn(Context context)
	{
		LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null)
			return false;
		// Only the GPS provider is checked, so a device with only network location on counts as
		// off.
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static boolean hasBackgroundLocationPermission(Context context)
	{
		// Fine location is required first. From Android Q on, background location is a separate
		// permission that must also be granted, while older versions need only the fine
		// permission.
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				return (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
			}
			else
			{
				return true;
			}
		}
		return false;
	}

	public static boolean isBatteryOptimizationOff(Context context)
	{
		// Battery optimization does not exist before Android M, so older versions pass this check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Utils.IsIgnoringBatteryOptimization(context.getApplicationContext());
		}
		else
		{
			return true;
		}
	}
}
