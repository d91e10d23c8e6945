/*
 * Turns a backup task's schedule settings into a start delay, registers the task with the Android
 * JobScheduler, cancels that job, or starts a backup at once through MightyService, and maps a
 * task's last status event to display text. GetStartDelay does the date arithmetic from an
 * explicit current time, and GetStartDelayFromNow feeds it the clock. ScheduleJob chooses between
 * a fixed 15-minute delay, a 2-second first run and that computed delay before it builds the
 * persisted job. All methods are static and keep no state of their own; jobs are identified by
 * integer ids taken from the task info.
 */
package com.zalrodor.catchapp.tools;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.services.BackupExecuteService;
import com.zalrodor.catchapp.services.MightyService;
import com.zalrodor.catchcore.tools.CoreUtils;
import com.zalrodor.common.tools.UtilsCommon;
import com.zalrodor.connectionlib.enums.BackupTaskChangingEvent;
import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.models.BackupTaskBaseInfo;
import com.zalrodor.connectionlib.models.BackupTaskInfo;

import java.util.Calendar;

public class BackupTasksHelper {

    private static final String TAG = "BackupTasksHelper";

    //region Business logic
    public static long GetStartDelay(long lNowTime, int iDays, long lEveryMilliseconds, long lDailyAtMilliseconds)
    {
        // Returns the milliseconds from lNowTime to the next start. A positive lEveryMilliseconds
        // is a fixed interval that overrides the other settings, so the delay is exactly that
        // value. Otherwise the start is lDailyAtMilliseconds past local midnight: on the next such
        // moment when iDays is 0, or else on the next weekday whose bit is set in iDays.
        long lRes=0;//whole days added to the start day
        long lStartDate;//absolute time of the next backup start

        if(lEveryMilliseconds > 0) {
            lStartDate=lNowTime+lEveryMilliseconds;
        }
        else{
            Calendar calNowDate=Calendar.getInstance();
            calNowDate.setTimeInMillis(lNowTime);
            //clear time part of current date
            calNowDate.set(Calendar.HOUR_OF_DAY,0);
            calNowDate.set(Calendar.MINUTE,0);
            calNowDate.set(Calendar.SECOND,0);
            calNowDate.set(Calendar.MILLISECOND,0);
            //lDailyAtMilliseconds (UTC) shifted to local time
            long msDailyAtLocal = lDailyAtMilliseconds+calNowDate.getTimeZone().getOffset(calNowDate.getTimeInMillis());

            if (iDays==0){//every day
                // With 03:00 local: at 10:00 the time has passed, so the start moves to tomorrow
                // at 03:00 (delay 17 h). At 02:00 it stays today (delay 1 h). At exactly 03:00 the
                // time counts as not passed and the delay is 0.
                if (lNowTime>calNowDate.getTimeInMillis()+msDailyAtLocal)
                    calNowDate.add(Calendar.DATE,1);
                lStartDate=calNowDate.getTimeInMillis()+msDailyAtLocal;
            }
            else{//at day of week
                long lStartTime= calNowDate.getTimeInMillis();


                calNowDate.setTimeInMillis(lNowTime);
                // Weekday to bit index: Monday is 0 through Saturday 5, and Sunday wraps to 6. Bit
                // n of iDays selects weekday n.
                int iTempDay=calNowDate.get(Calendar.DAY_OF_WEEK)-2;//-2 (because in Java Calendar weekdays shifted by 1)
                if (iTempDay==-1)//because Calendar.DAY_OF_WEEK starts from 1 (Sunday)
                    iTempDay=6;
                // Walks forward one day at a time from today, in fixed 86,400,000 ms steps. Today
                // never qualifies, because its midnight is not after now. Example: on Wednesday
                // (index 2) with iDays = 16 (Friday, bit 4), Wednesday and Thursday each add a
                // day, and the loop stops with lRes = 2 days. If no set bit is found, including
                // when only today's bit is set, all seven passes run and lRes is 7 days.
                for (int i=1;i<=7;i++){
                    if ((iDays>>iTempDay & 1) == 1)
                        if (lStartTime+lRes>lNowTime)//selected day starts after now
                            break;

                    lRes+=(1000*60*60*24);
                    //calc next temp day
                    iTempDay++;
                    if (iTempDay>=7)//because week always has 7 days
                        iTempDay=iTempDay%7;
                }

                lStartDate=lRes+msDailyAtLocal+lStartTime;

            }

        }
        return lStartDate-lNowTime;
    }

    public static long GetStartDelayFromNow(int iDays, long lEveryMilliseconds, long lDailyAtMilliseconds)
    {
        return  GetStartDelay(System.currentTimeMillis(),iDays,lEveryMilliseconds,lDailyAtMilliseconds);
    }

    /**
     * Submits the job that later runs BackupExecuteService for this task, keyed by
     * getBackupJobId(). JobScheduler replaces a pending job with the same id, so rescheduling does
     * not create a duplicate. Returns DTERR_FAILED when the scheduler is unavailable or does not
     * report RESULT_SUCCESS.
     */
    public static DTError ScheduleJob(Context context, BackupTaskInfo TaskInfo, boolean bSetFastStart){
        ComponentName jobComponentName;
        PersistableBundle persistableBundle;
        JobScheduler jobScheduler;
        long lDelay;
        int res;

        persistableBundle = new PersistableBundle();
        persistableBundle.putString("taskId", TaskInfo.getTaskId());
        persistableBundle.putString("destinationDeviceId", TaskInfo.getDestinationDeviceId());
        persistableBundle.putString("sourceDeviceId", TaskInfo.getSourceDeviceId());


        jobScheduler=(JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler==null)
            return DTError.DTERR_FAILED;
        // Delay priority: a fast start forces 900,000 ms (15 min). Otherwise a start-after-save
        // task that has never been tried (last try time 0) waits 2 s. Every other case uses the
        // schedule settings.
        if (bSetFastStart)
            lDelay=1000*60*15;//run task after 15 minutes
        else{
            if (TaskInfo.getIsStartAfterSave() && TaskInfo.getLastTryBackupTime()==0){
                lDelay=2000;//Run backup task after 2 seconds.
            }else{
                lDelay=GetStartDelayFromNow(TaskInfo.getDays(), TaskInfo.getEvery(), TaskInfo.getDailyAt());//run task from calculated delay (selected in settings)
            }

        }
        Log.w(TAG, "REAL START DATE: "+ UtilsCommon.Convertor.msToReadableDate(System.currentTimeMillis()+lDelay)
                +"  delayFromNow: "+UtilsCommon.Convertor.msToReadableTime(lDelay));
        jobComponentName= new ComponentName(context, BackupExecuteService.class);
        // Persisted jobs survive reboots. The deadline is 10*365*24*60*60 = 315,360,000 computed
        // as int, then *1000L as long, giving 315,360,000,000 ms; for that long the
        // unmetered-network constraint and the optional charging constraint stay in force.
        JobInfo jobInfo=new JobInfo.Builder(TaskInfo.getBackupJobId(),jobComponentName)
                .setPersisted(true)
                .setExtras(persistableBundle)
                .setMinimumLatency(lDelay)
                .setOverrideDeadline(10 * 365 * 24 * 60 * 60 * 1000L)//10 years in milliseconds

                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                .setRequiresCharging(TaskInfo.getIfCharging())
                .build();

        res=jobScheduler.schedule(jobInfo);

        if (res == JobScheduler.RESULT_SUCCESS) {
            Log.d(TAG, "Job scheduled! " + LogHelper.Format(TaskInfo));
            return DTError.DTERR_SUCCESS;
        } else {
            Log.e(TAG, "Job not scheduled");
            return DTError.DTERR_FAILED;
        }

    }

    /**
     * Cancels the job whose id is BackupTaskBaseInfo.GetHashCode(taskBaseInfo). That matches a job
     * from ScheduleJob only when the value equals the task's getBackupJobId(). An id with no
     * pending job is a no-op for JobScheduler, and DTERR_SUCCESS is still returned.
     */
    public static DTError CancelJob (BackupTaskBaseInfo taskBaseInfo){
        Log.v(TAG,"CancelJob: " + BackupTaskBaseInfo.GetHashCode(taskBaseInfo));

        Context context= CatchApplication.getAppContext();
        JobScheduler jobScheduler;
        jobScheduler=(JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler==null)
            return DTError.DTERR_FAILED;

        jobScheduler.cancel(BackupTaskBaseInfo.GetHashCode(taskBaseInfo));


        return DTError.DTERR_SUCCESS;
    }

    /**
     * Does not use JobScheduler. It posts a 2-second delayed start of MightyService in the
     * foreground, with the action string and the three ids, and returns DTERR_SUCCESS before that
     * start happens, so later failures are not reported to the caller.
     */
    public static DTError StartExistingJobNow(final BackupTaskBaseInfo info){
        Log.v(TAG,"StartExistingJobNow: " + BackupTaskBaseInfo.GetHashCode(info));

        //region Run JobService
        //start the backup through MightyService after a 2 second pause
        final Handler handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("BackupStartExecutingAction", null, CatchApplication.getAppContext(), MightyService.class);
                intent.putExtra("destinationDeviceId", info.getDestinationDeviceId());
                intent.putExtra("sourceDeviceId", info.getSourceDeviceId());
                intent.putExtra("taskId", info.getTaskId());

                ContextCompat.startForegroundService(CatchApplication.getAppContext(), intent);
            }
        }, 2000);
        //endregion

        return DTError.DTERR_SUCCESS;
    }

    /*
        return status as text by last status code and dt error
     **/
    public static String getStatusTextFromLastStatus (Context context, BackupTaskChangingEvent lastStatus, DTError error)
    {
        String res = "";

        if(lastStatus == null)
            return context.getString(R.string.status_backup_task_not_finished_yet);

        // ebcFailedCantMount and ebcFailedBackupProcess share the generic failure text. Only
        // ebcOtherStatus reads the error argument. A status with no case here returns the empty
        // initial value.
        switch(lastStatus){
            case ebcStarted :
                res = context.getString(R.string.status_backup_task_started);
                break;

            case ebcSuccessFinish :
                res = context.getString(R.string.status_backup_task_sucess_finished);
                break;

            case ebcPercentChanges :
                res = context.getString(R.string.status_backup_task_percent_changes);
                break;

            case ebcOtherStatus :
                res = CoreUtils.getStringFromDTError(context,error);
                break;

            case ebcFailedCantMount:
                res = context.getString(R.string.status_backup_task_failed);
                break;

            case ebcFailedSourceUnreachable :
                res = context.getString(R.string.status_backup_task_source_unreachable);
                break;

            case ebcFailedDestinationUnreachable :
                res = context.getString(R.string.status_backup_task_destination_unreachable);
                break;

            case ebcFailedNoFreeSpace :
                res = context.getString(R.string.status_backup_task_no_free_space);
                break;

            case ebcFailedBackupProcess :
                res = context.getString(R.string.status_backup_task_failed);
                break;

            case ebcFailedInvalidPassword:
                res = context.getString(R.string.status_backup_task_invalid_password);
                break;

            case ebcCanceled :
                res = context.getString(R.string.status_backup_task_canceled);
                break;
        }

        return res;
    }

    //endregion

}
