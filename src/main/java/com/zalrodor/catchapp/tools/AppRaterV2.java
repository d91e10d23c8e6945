/*
 * Asks for a rating after a number of app-defined events rather than after launches. It shares the
 * "apprater" SharedPreferences file with AppRater. registerEvent counts events and, from the third
 * event on, shows the dialog once the stored next-prompt time has passed. The dialog is shown on
 * the current activity. "Now" and "No" both stop all future prompts. "Later" postpones the prompt
 * by one day and resets the count, so the prompt needs three more events and at least a day.
 */
package com.zalrodor.catchapp.tools;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;

/**
 * Class for app rating prompt
 */
public class AppRaterV2
{
	private static final String PREF_NAME = "apprater";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, computed as an int and widened to long.
	 */
	private static final long MILLISECONDS_TILL_NEXT_PROMPT = 24 * 60 * 60 * 1000; // 1 Day
	private static final String PREF_KEY__EVENTS_COUNT = "events_count";
	private static final String PREF_KEY_NEXT_PROMPT = "nextPrompt";
	private static final String PREF_KEY_DONT_SHOW_AGAIN = "dontshowagain";
	private static final int EVENTS_UNTIL_PROMPT = 3; // 3 event occurrences...
	private static final boolean IS_DEBUG = false;

	public static void registerEvent()
	{
		SharedPreferences prefs = CatchApplication.getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if(prefs.getBoolean(PREF_KEY_DONT_SHOW_AGAIN, false))
		{ return; }

		SharedPreferences.Editor editor = prefs.edit();

		int eventsCount = prefs.getInt(PREF_KEY__EVENTS_COUNT, 0);
		eventsCount++;
		editor.putInt(PREF_KEY__EVENTS_COUNT, eventsCount);

		if(eventsCount >= EVENTS_UNTIL_PROMPT)
		{
			long nextPrompt = prefs.getLong(PREF_KEY_NEXT_PROMPT, 0);
			// A missing next-prompt time defaults to 0, so the first time the threshold is reached
			// the dialog appears at once.
			if(nextPrompt <= System.currentTimeMillis())
			{
				showRateDialog(editor);
			}
		}

		// Stores the incremented count. Any button handler later commits its own changes through
		// this same editor.
		editor.apply();
	}

	public static void showRateDialog(final SharedPreferences.Editor editor)
	{
		Context mContext = CatchApplication.getCurrentActivity();
		// Without a current activity no dialog is shown, but the raised count is still applied, so
		// the next registerEvent tries again.
		if (mContext == null)
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getString(R.string.app_name));
		builder.setMessage(R.string.dlg_rateapp_body);

		builder.setPositiveButton(R.string.dlg_rateapp_btn_now, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Opening the store page also sets dontshowagain, so a user who chose "Now" is not
				// prompted again.
				mContext.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zalrodor.catchapp")));

				if(editor != null)
				{
					editor.putBoolean(PREF_KEY_DONT_SHOW_AGAIN, true);
					editor.commit();
				}
			}
		});
		builder.setNeutralButton(R.string.dlg_rateapp_btn_later, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if(editor != null)
				{
					// Example: pressing Later at time T stores T + 86,400,000 and a count of 0, so
					// the next prompt needs three new events and a time after T plus one day.
					editor.putLong(PREF_KEY_NEXT_PROMPT, System.currentTimeMillis() + MILLISECONDS_TILL_NEXT_PROMPT);
					editor.putInt(PREF_KEY__EVENTS_COUNT, 0);
					editor.commit();
				}
			}
		});
		builder.setNegativeButton(R.string.dlg_rateapp_btn_no, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if(editor != null)
				{
					editor.putBoolean(PREF_KEY_DONT_SHOW_AGAIN, true);
					editor.commit();
				}
			}
		});
		builder.show();
	}
}
