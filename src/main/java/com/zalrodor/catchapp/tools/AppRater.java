/*
 * Decides at each app launch whether to ask the user to rate the app, keeping its state in the
 * "apprater" SharedPreferences file. app_launched increments a launch counter and records the time
 * of the first launch. Once there have been at least five launches and three days have passed
 * since the first one, it shows the dialog. The dialog's editor is the same one app_launched
 * applies afterwards, so the counters are saved whether or not a button is pressed. AppRaterV2
 * uses the same file and "dontshowagain" key, so declining in either class stops both.
 */
package com.zalrodor.catchapp.tools;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.zalrodor.catchapp.R;

/**
 * Class for app rating prompt
 */
public class AppRater
{
	private final static int DAYS_UNTIL_PROMPT = 3; // 3 DAYS
	private final static int LAUNCHES_UNTIL_PROMPT = 5; // 5 STARTS
	private static final boolean IS_DEBUG = false;

	public static void app_launched(final Context mContext)
	{
		// The debug path shows the dialog on every launch and never touches the counters.
		if(IS_DEBUG)
		{
			SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			showRateDialog(mContext, editor);
			return;
		}

		SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		if(prefs.getBoolean("dontshowagain", false))
		{ return; }

		SharedPreferences.Editor editor = prefs.edit();

		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// Zero means no first-launch time has been stored yet, so this launch becomes the
		// reference point.
		if(date_firstLaunch == 0)
		{
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Wait at least n days before opening
		if(launch_count >= LAUNCHES_UNTIL_PROMPT)
		{
			// 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, which fits in an int before being added to
			// the long timestamp. Each launch from the fifth onward, three or more days after the
			// first launch, shows the dialog again until the user declines.
			if(System.currentTimeMillis() >= (date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)))
			{ showRateDialog(mContext, editor); }
		}

		// show does not block, so this apply runs before any button is pressed and stores the new
		// count and date.
		editor.apply();
	}

	public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getString(R.string.app_name));
		builder.setMessage(R.string.dlg_rateapp_body);

		builder.setPositiveButton(R.string.dlg_rateapp_btn_now, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				mContext.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zalrodor.catchapp")));
			}
		});
		// Later stores nothing, so the count stays at five or more and the dialog returns on the
		// next launch.
		builder.setNeutralButton(R.string.dlg_rateapp_btn_later, null);
		builder.setNegativeButton(R.string.dlg_rateapp_btn_no, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if(editor != null)
				{
					editor.putBoolean("dontshowagain", true);
					// The flag is written synchronously through the editor that app_launched
					// already applied.
					editor.commit();
				}
			}
		});
		builder.show();
	}
}
