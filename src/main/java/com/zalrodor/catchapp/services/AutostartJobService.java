package com.zalrodor.catchapp.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.zalrodor.catchapp.tools.AutostartHelper;

/**
 * {@link JobService} is called by {@link android.app.job.JobScheduler}
 * and it starts {@link AutostartService}
 */
public class AutostartJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i("BG_MODE", "Job started by system. Conditions: isValidNetwork=" + AutostartHelper.isValidCurrentNetwork() + ", isValidTime=" + AutostartHelper.isValidTime(this));

        // Returning false ends the job once the service is started; the service then runs on its own.
        if (AutostartHelper.isValidCurrentNetwork() && AutostartHelper.isValidTime(this)) {
            Log.i("BG_MODE", "All conditions are matched. Starting AutostartService");
            // We should start our service only if both conditions are matched (Wi-Fi network and time interval)
            startAutostartService();

            return false;
        } else {
            Log.i("BG_MODE", "Some conditions do not match! Rescheduling job...");
            // false asks the scheduler for no retry; the next run is scheduled by
            // AutostartHelper.enable instead.
            jobFinished(params, false);                             // Job is finished since conditions do not match
            AutostartHelper.enable(this, false);   // Reschedule job for next cycle
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        boolean isValidNetwork = AutostartHelper.isValidCurrentNetwork();
        boolean isValidTime = AutostartHelper.isValidTime(this);
        if (!isValidNetwork || !isValidTime) {
            Log.i("BG_MODE", "Job stopped by system. Conditions: isValidNetwork=" + isValidNetwork + ", isValidTime=" + isValidTime + ". Service should be terminated");
        } else {
            Log.i("BG_MODE", "Job stopped by system. Conditions: isValidNetwork=" + true + ", isValidTime=" + true);
        }
        // Only logs; false means the system does not reschedule this job after stopping it.
        return false;
    }

    void startAutostartService() {
        Intent serviceIntent = new Intent(this, AutostartService.class);
        serviceIntent.setAction(AutostartService.START_ACTION);
        // A foreground start is used because the job may run in the background; AutostartService
        // then has to call startForeground.
        ContextCompat.startForegroundService(getBaseContext(), serviceIntent);
    }

}
