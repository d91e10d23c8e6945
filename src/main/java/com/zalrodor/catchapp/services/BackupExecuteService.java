package com.zalrodor.catchapp.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.tools.LogHelper;
import com.zalrodor.connectionlib.interfaces.IBackupExecutionEvents;
import com.zalrodor.connectionlib.models.BackupTaskBaseInfo;

/**
 * BackupExecuteService - это сервис, который получает информацию о резервном копировании от
 * JobScheduler и затем выполняет процесс резервного копирования. Процесс резервного копирования
 * выполняется через сервис {@link MightyService}. Затем он ждет получения
 * уведомления об окончании процесса резервного копирования, после чего завершает работу.
 *
 * Методы:
 * - onStartCommand(Intent intent, int flags, int startId): Запускает службу и возвращает флаг START_NOT_STICKY.
 * - onStartJob(JobParameters params): Обрабатывает начало операции резервного копирования.
 * - onStopJob(JobParameters params): Обрабатывает остановку задачи системой.
 * - onBackupFinished(BackupTaskBaseInfo taskInfo): Обрабатывает завершение операции резервного копирования.
 */
public class BackupExecuteService extends JobService implements IBackupExecutionEvents {

    /**
     * Kept from onStartJob so onBackupFinished can read the same extras and pass them to
     * jobFinished.
     */
    private JobParameters params;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        this.params = params;

        PersistableBundle persistableBundle = params.getExtras();
        // Each id comes from the job extras and is null if absent.
        String  destinationDeviceId = persistableBundle.getString("destinationDeviceId", null),
                sourceDeviceId      = persistableBundle.getString("sourceDeviceId", null),
                taskId              = persistableBundle.getString("taskId", null);
        if (taskId == null) {
            return false;
        }

        // The listener is registered before MightyService starts, so a finish event cannot come
        // before there is someone to receive it.
        CatchApplication.getCallbackHandler().addBackupExecutionHandler(this);
        // The action string and extra names must match what MightyService reads.
        Intent serviceIntent = new Intent("BackupStartExecutingAction", null, getApplicationContext(), MightyService.class);
        serviceIntent.putExtra("destinationDeviceId", destinationDeviceId);
        serviceIntent.putExtra("sourceDeviceId", sourceDeviceId);
        serviceIntent.putExtra("taskId", taskId);
        // The backup itself runs in MightyService
        ContextCompat.startForegroundService(getApplicationContext(), serviceIntent);

        // Return true
        // because the work continues asynchronously in MightyService
        // and jobFinished() is called from onBackupFinished()
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Only logs; the backup running in MightyService is not stopped here, and this listener
        // stays registered.
        Log.d("BackupExecuteService", "onStopJob: " + params.getJobId());

        // The job is not rescheduled
        return false;
    }

    @Override
    public void onBackupFinished(BackupTaskBaseInfo taskInfo) {
        Log.i("BackupExecuteService", "onBackupFinished: " + LogHelper.Format(taskInfo));
        PersistableBundle persistableBundle = params.getExtras();
        String  destinationDeviceId = persistableBundle.getString("destinationDeviceId", null),
                sourceDeviceId      = persistableBundle.getString("sourceDeviceId", null),
                taskId              = persistableBundle.getString("taskId", null);
        // The finish event is compared with an info built from this job's own three ids; events
        // for other tasks leave the job running.
        if (new BackupTaskBaseInfo(destinationDeviceId, sourceDeviceId, taskId).equals(taskInfo)) {
            // Removal is posted to the main looper, so it runs after this callback returns, not
            // during it.
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            CatchApplication.getCallbackHandler().removeBackupExecutionHandler(BackupExecuteService.this);
                        }
                    });

            // Our backup is done, so the job is finished
            jobFinished(params, false);

        }
    }
}
