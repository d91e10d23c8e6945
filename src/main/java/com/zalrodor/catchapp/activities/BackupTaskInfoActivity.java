/*
 * Shows the details of one backup task, named by three intent extras, and lets the user start it
 * at once. onCreate looks the task up through the connection library handler, registers this
 * activity as the progress handler under the task's job tag, and renders the task with
 * PrepareTaskInfo. onDestroy undoes the registration using the same tag. Pressing start-now hides
 * the details behind a spinner. The next started or finished callback for this task then
 * re-fetches the task and renders it again on the main thread.
 */
package com.zalrodor.catchapp.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.base.BaseActivity;
import com.zalrodor.catchapp.tools.BackupTasksHelper;
import com.zalrodor.catchapp.tools.Utils;
import com.zalrodor.common.network.receivers.NetworkStateReceiver;
import com.zalrodor.common.tools.UtilsCommon;
import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.interfaces.IBackupProgressHandler;
import com.zalrodor.connectionlib.models.BackupTaskBaseInfo;
import com.zalrodor.connectionlib.models.BackupTaskInfo;
import com.zalrodor.connectionlib.models.FSBaseItem;
import com.zalrodor.connectionlib.models.TaskProgressInfo;

import java.util.Calendar;

/**
 * Only the started and finished callbacks do anything here; the two progress callbacks are empty.
 */
public class BackupTaskInfoActivity extends BaseActivity implements IBackupProgressHandler {

    /**
     * Built once in onCreate from the intent extras; its job tag keys the callback registration
     * and filters the incoming callbacks.
     */
    private BackupTaskBaseInfo info;
    private ProgressBar progressBar;
    /**
     * Shown and hidden opposite to progressBar by SetStartNowEnabled.
     */
    private ScrollView taskInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // These extra keys must match the ones BackupTasksListActivity.ShowBackupTaskInfo puts.
        String destinationDeviceId = intent.getStringExtra("destinationDeviceId");
        String sourceDeviceId = intent.getStringExtra("sourceDeviceId");
        String taskId = intent.getStringExtra("taskId");

        info = new BackupTaskBaseInfo(destinationDeviceId, sourceDeviceId, taskId);
        BackupTaskInfo task = CatchApplication.getConnectionLibHandler().GetBackupTaskById(info);

        // A null lookup means no task matches the three ids, so the activity closes before any
        // layout is inflated.
        if (task == null) {
            Toast.makeText(this, R.string.err_backup_task_invalid, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        String jobTag = BackupTaskBaseInfo.GetJobTag(info);

        // Registration is keyed by the job tag, so onDestroy must remove it with a tag computed
        // from the same info.
        CatchApplication.getCallbackHandler().addBackupProgressHandler(jobTag, this);

        setContentView(R.layout.activity_backup_task_info);

        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setTitle(task.getName());

        // The start-now button is inside the toolbar layout, so it is looked up through the
        // toolbar.
        ImageButton btnStartNow = toolbar.findViewById(R.id.btnStartNow);

        btnStartNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = BackupTaskInfoActivity.this;

                // While offline the click does nothing and shows no message.
                if (NetworkStateReceiver.getInstance().isConnected(context)) {
                    BackupTasksHelper.StartExistingJobNow(info);
                    // Keeps the details hidden and the button disabled until onBackupTaskStarted
                    // or onBackupTaskFinished re-enables them.
                    SetStartNowEnabled(false);
                }
            }
        });

        progressBar = findViewById(R.id.loading);
        progressBar.setVisibility(View.GONE);
        taskInfo = findViewById(R.id.info);

        PrepareTaskInfo(task);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        String jobTag = BackupTaskBaseInfo.GetJobTag(info);

        CatchApplication.getCallbackHandler().removeBackupProgressHandler(jobTag, this);
    }

    /**
     * Called from onCreate and again with a freshly fetched task after each start or finish
     * callback. A null task or an empty source list shows an error and finishes the activity, and
     * views filled before that check keep their values.
     */
    public void PrepareTaskInfo(BackupTaskInfo task) {
        if (task == null) {
            Toast.makeText(this, R.string.err_backup_task_invalid, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Both offsets are taken for the present moment, not for the date a run happens on.
        int currentOffset = Calendar.getInstance().getTimeZone().getRawOffset();
        int dstOffset     = Calendar.getInstance().get(Calendar.DST_OFFSET);

        // daily start time shifted by the local time zone and DST offsets
        long dailyAt               = task.getDailyAt   ();
        // DST savings are added only while DST is in effect now. For example, with a raw
        // offset of 7,200,000 and DST of 3,600,000, a dailyAt of 0 becomes 10,800,000 (03:00).
        long dailyAtModifiedMillis = dailyAt + currentOffset + dstOffset;

        ((TextView) findViewById(R.id.deviceName)).setText(String.format("%s (%s)", task.getConnDeviceInfo().getName(), task.getConnDeviceInfo().getIp()));

        TextView source = findViewById(R.id.source);

        StringBuilder stringBuilder = new StringBuilder();

        FSBaseItem[] sources = task.getSources();

        // A task needs at least one source.
        if (sources == null || sources.length == 0) {
            Toast.makeText(this, R.string.err_backup_task_invalid, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // One source name per line; the trim below drops the final newline.
        for (FSBaseItem sourceItem : sources) {
            stringBuilder.append(sourceItem.getName()).append("\n");
        }

        source.setText(stringBuilder.toString().trim());
        ((TextView) findViewById(R.id.destination)).setText(task.getDestination().getPath());

        long every = task.getEvery();

        // An every of 0 means no repeat period, so that row is hidden.
        if (every == 0) {
            findViewById(R.id.periodGroup).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.period)).setText(Utils.Convertor.MsToEvery(this, every));
        }

        // The daily-at row appears only for a task with no weekday bitmask and a non-negative
        // dailyAt. With a bitmask, the time is shown together with the days instead.
        if (task.getDays() > 0 || dailyAt < 0) {
            findViewById(R.id.dailyAtGroup).setVisibility(View.GONE);
        } else {
            String dailyAtConverted = UtilsCommon.Convertor.msToReadableTime(dailyAtModifiedMillis, false);
            ((TextView) findViewById(R.id.dailyAt)).setText(dailyAtConverted);
        }

        if (task.getDays() == 0) {
            findViewById(R.id.daysGroup).setVisibility(View.GONE);
        } else {
            // The days bitmask becomes short day names in the current locale, followed by the same
            // shifted time.
            String selectedDays = UtilsCommon.getShortNameForDaysBitmask(UtilsCommon.getCurrentLocale(this), task.getDays());
            String converted = UtilsCommon.Convertor.msToReadableTime(dailyAtModifiedMillis, false);

            ((TextView) findViewById(R.id.days)).setText(getString(R.string.info_selected_days_at_time, selectedDays, converted));
        }


        TextView nextStart = findViewById(R.id.nextStart);

        long baseTime;
        long delay;

        // A last successful time of 0 means the task never completed, so the creation time is the
        // base. Example: base 1,000,000 and delay 600,000 give a next start of 1,600,000; if the
        // clock is already past that, the ASAP text is shown instead.
        if (task.getLastSucessfulBackupTime() == 0){
            baseTime = task.getCreationTime();
            delay = BackupTasksHelper.GetStartDelay(task.getCreationTime(), task.getDays(), task.getEvery(), task.getDailyAt());
        } else {
            baseTime = task.getLastSucessfulBackupTime();
            delay = BackupTasksHelper.GetStartDelay(task.getLastSucessfulBackupTime(), task.getDays(), task.getEvery(), task.getDailyAt());
        }

        long nextStartTime = baseTime + delay;

        if (nextStartTime < System.currentTimeMillis()) {
            nextStart.setText(R.string.info_asap);
        } else {
            nextStart.setText(UtilsCommon.Convertor.msToReadableDate(nextStartTime));
        }

        ((TextView) findViewById(R.id.deleteOnSync)).setText(task.getIsDeleteOnSync() ? getString(R.string.yes) : getString(R.string.no));
        ((TextView) findViewById(R.id.overwriteOnSync)).setText(task.getIsOverrideOnSync() ? getString(R.string.yes) : getString(R.string.no));
        ((TextView) findViewById(R.id.ifCharging)).setText(task.getIfCharging() ? getString(R.string.yes) : getString(R.string.no));
        ((TextView) findViewById(R.id.doNotResendWhenDeleted)).setText(task.getIsDoNotResendWhenDeleted() ? getString(R.string.yes) : getString(R.string.no));

        ((TextView) findViewById(R.id.lastStatus)).setText(BackupTasksHelper.getStatusTextFromLastStatus(this, task.getLastStatus(), task.getLastError()));

        TextView sucessfulBackupTime = findViewById(R.id.sucessfulBackupTime);

        // 0 means no successful backup yet, shown as a dash.
        if (task.getLastSucessfulBackupTime() == 0) {
            sucessfulBackupTime.setText("-");
        } else {
            sucessfulBackupTime.setText(UtilsCommon.Convertor.msToReadableDate(task.getLastSucessfulBackupTime()));
        }
    }

    @Override
    public void onBackupTaskStarted(BackupTaskBaseInfo info) {
        // Callbacks for other tasks reach this handler too and are ignored by comparing job tags.
        if (!this.info.getBackupJobTag().equals(info.getBackupJobTag()))
            return;

        // Posting to the main looper keeps the view updates on the main thread, whichever thread
        // delivers the callback.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                SetStartNowEnabled(true);

                // The task is fetched again so the status and times are current; if it no longer
                // exists, PrepareTaskInfo closes the activity.
                BackupTaskInfo readyTask = CatchApplication.getConnectionLibHandler().GetBackupTaskById(info);

                PrepareTaskInfo(readyTask);
            }
        });
    }

    @Override
    public void onBackupTaskFinished(BackupTaskBaseInfo info, DTError error) {
        // The error argument is not used; the last status shown comes from the re-fetched task.
        if (!this.info.getBackupJobTag().equals(info.getBackupJobTag()))
            return;

        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                SetStartNowEnabled(true);

                BackupTaskInfo readyTask = CatchApplication.getConnectionLibHandler().GetBackupTaskById(info);

                PrepareTaskInfo(readyTask);
            }
        });
    }

    /**
     * Passing false shows the spinner instead of the details and dims and disables the button at
     * alpha 0.3. Passing true reverses all three.
     */
    private void SetStartNowEnabled(boolean isEnabled) {
        if (!isEnabled) {
            taskInfo.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            taskInfo.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            ImageButton btnStartNow = (ImageButton) toolbar.findViewById(R.id.btnStartNow);
            if (btnStartNow != null) {
                if (isEnabled) {
                    btnStartNow.setAlpha(1f);
                } else {
                    btnStartNow.setAlpha(0.3f);
                }
                btnStartNow.setEnabled(isEnabled);
            }
        }
    }

    /**
     * Transfer progress is not shown on this screen.
     */
    @Override
    public void onSendingBackupProgress(BackupTaskBaseInfo info, TaskProgressInfo progressInfo) {

    }

    @Override
    public void onReceivingBackupProgress(BackupTaskBaseInfo info, TaskProgressInfo progressInfo) {

    }
}
