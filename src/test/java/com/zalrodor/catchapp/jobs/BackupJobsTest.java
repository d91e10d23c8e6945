/*
 * Exercises backup tasks that another device commits to this one through the connection library
 * handler: scheduling, the task list and info screens, runs, a cancel, a failure and deletion. The
 * commit helpers build a task with an hourly period and commit it. They then wait for its
 * JobScheduler job and check that the background restriction dialog's action was started. Each
 * test reads its results from the job's minimum latency, the destination folder's file count, the
 * list rows, the info screen and the events card. A scheduled, successful or cancelled run leaves
 * a one-hour latency, and a failed run leaves 15 minutes.
 */
package com.zalrodor.catchapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.BackupTaskInfoActivity;
import com.zalrodor.catchapp.activities.BackupTasksListActivity;
import com.zalrodor.catchapp.activities.MainActivity;
import com.zalrodor.catchapp.services.BackupExecuteService;
import com.zalrodor.catchapp.tools.Utils;
import com.zalrodor.catchapp.view.events.EventBackupExecuteView;
import com.zalrodor.connectionlib.enums.DeviceType;
import com.zalrodor.connectionlib.models.BackupTaskInfo;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;
import com.zalrodor.connectionlib.models.FSBaseItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Date;

import testsupport.App;
import testsupport.FakeMediaStore;

@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {
    /**
     * One hour in milliseconds (60 × 60 × 1000), used both as the task period and as the expected
     * job latency.
     */
    private static final long HOUR = 3600000;
    /**
     * Used as the path of the Images source item.
     */
    private static final String IMAGES = "{0f4caff2-9e3c-4070-a5e6-f0615b00c63d}";

    @Test
    public void aTaskFromAnotherDeviceIsScheduledShownAndRun() throws Exception {
        App.grantMedia();
        FakeMediaStore store = App.mediaStore();
        App.addImage(store, "a.jpg", new byte[]{1, 2, 3}, 1000);
        // Two images, so a full run leaves two files in dest.
        App.addImage(store, "b.jpg", new byte[]{4, 5}, 1001);
        Activity main = App.startToMain();
        ListView list = App.drawer(main, R.id.backupTasks).findViewById(R.id.list);
        File dest = new File(main.getExternalFilesDir(null), "Backup");
        BackupTaskInfo task = commit("t1", "Photos", new FSBaseItem("Images", IMAGES), dest);
        JobInfo job = jobs().getPendingJob(task.getBackupJobId());
        // A new task's first run waits one full period after the commit.
        assertEquals(HOUR, job.getMinLatencyMillis());
        App.waitUntil("the new task's row", () -> list.getChildCount() == 1);
        assertEquals("Photos", text(list.getChildAt(0), R.id.taskName));
        assertEquals("Last success: not yet", text(list.getChildAt(0), R.id.state));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity info = App.next();
        assertEquals("Photos", ((Toolbar) info.findViewById(R.id.toolbar)).getTitle());
        // The device line shows the committing device's name with its IP in brackets, from the
        // ConnDeviceInfo built in commit.
        assertEquals("Office PC (127.0.0.1)", text(info, R.id.deviceName));
        assertEquals("Images", text(info, R.id.source));
        // Next start is creation time plus one period in the screen's date format; a task created
        // at 10:00 shows 11:00.
        assertEquals(date(task.getCreationTime() + HOUR), text(info, R.id.nextStart));

        BackupExecuteService service = Robolectric.buildService(BackupExecuteService.class).create().get();
        // Builds JobParameters by hand from the pending job's id and extras, so the service runs
        // the task the job was scheduled for; the remaining arguments are null or false.
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        // Three conditions must hold together: services have run, the shadow reports that the
        // service finished the job, and the info screen shows Finished.
        App.waitUntil("the scheduled run", () -> App.services() && shadowOf(service).getIsJobFinished() && "Finished".equals(text(info, R.id.lastStatus)));
        // Both images are now in dest.
        assertEquals(2, dest.list().length);
        long done = CatchApplication.getConnectionLibHandler().GetBackupTaskById(task).getLastSucessfulBackupTime();
        // After a success, the next start moves to the last success time plus one period.
        assertEquals(date(done + HOUR), text(info, R.id.nextStart));
        // The job is scheduled again with the same one-hour latency.
        assertEquals(HOUR, jobs().getPendingJob(job.getId()).getMinLatencyMillis());

        Activity events = App.drawer(main, R.id.events);
        View card = ((RecyclerView) events.findViewById(R.id.recyclerView)).getChildAt(0);
        assertEquals(EventBackupExecuteView.class, card.getClass());
        assertEquals("Backup Photos done", text(card, R.id.taskSummary));
        card.findViewById(R.id.btnDetails).performClick();
        // Details on the card opens the task's info screen.
        assertEquals(BackupTaskInfoActivity.class, App.next().getClass());

        info.findViewById(R.id.btnStartNow).performClick();
        // Start now runs the task at once; the count rising from 2 to 4 shows that the second run
        // added two more entries instead of replacing the first two.
        App.waitUntil("the run started now", () -> App.services() && dest.list().length == 4);
    }

    @Test
    public void cancelARunningBackup() throws Exception {
        Activity main = App.startToMain();
        ListView list = App.drawer(main, R.id.backupTasks).findViewById(R.id.list);
        File camera = new File(main.getExternalFilesDir(null), "Camera");
        camera.mkdirs();
        File slow = new File(camera, "slow.jpg");
        // A pipe: reading it waits until something writes, so the run is still going when cancelled.
        new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor();
        // The source is a plain folder given as a file URI rather than a media item, and the
        // destination is a Backup folder beside it.
        BackupTaskInfo task = commit("t2", "Camera", new FSBaseItem("Camera", Uri.fromFile(camera).toString()), new File(camera.getParentFile(), "Backup"));
        App.waitUntil("the task's row", () -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity info = App.next();
        Activity events = App.drawer(main, R.id.events);
        RecyclerView cards = events.findViewById(R.id.recyclerView);
        info.findViewById(R.id.btnStartNow).performClick();
        // The running card appears once the run has started and is blocked reading the pipe.
        App.waitUntil("the running card", () -> App.services() && cards.getChildCount() == 1);
        cards.getChildAt(0).findViewById(R.id.btnCancel).performClick();
        // After the cancel tap, a write to the pipe releases the blocked read so the run can end
        // with the cancel recorded; as a daemon thread it cannot keep the JVM alive if opening the
        // pipe blocks.
        Thread writer = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(slow)) {
                out.write(1);
            } catch (Exception ignored) {
            }
        });
        writer.setDaemon(true);
        writer.start();
        // A cancel shows on the card through the failed wording, while the info screen reads
        // Cancelled rather than Failed.
        App.waitUntil("the cancelled card", () -> "Backup Camera failed: Cancelled.".equals(text(cards.getChildAt(0), R.id.taskSummary)));
        App.waitUntil("the info reloaded", () -> "Cancelled".equals(text(info, R.id.lastStatus)));
        // A cancel is no error: the next start follows the schedule, not the 15 minutes after a failure.
        assertEquals(HOUR, jobs().getPendingJob(task.getBackupJobId()).getMinLatencyMillis());
    }

    @Test
    public void aFailedRunIsRetriedSoon() throws Exception {
        App.grantMedia();
        App.addImage(App.mediaStore(), "a.jpg", new byte[]{1, 2, 3}, 1000);
        Activity main = App.startToMain();
        ListView list = App.drawer(main, R.id.backupTasks).findViewById(R.id.list);
        File notAFolder = new File(main.getExternalFilesDir(null), "file");
        notAFolder.createNewFile();
        // The destination sits under a plain file, so its folder cannot be created and the run
        // fails.
        BackupTaskInfo task = commit("t5", "Photos", new FSBaseItem("Images", IMAGES), new File(notAFolder, "Backup"));
        App.waitUntil("the task's row", () -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity info = App.next();
        info.findViewById(R.id.btnStartNow).performClick();
        App.waitUntil("the failed run", () -> App.services() && "Failed".equals(text(info, R.id.lastStatus)));
        // 15 × 60000 ms is 15 minutes, well under the one-hour period, so a failure is tried again
        // long before the next scheduled run would be.
        assertEquals(15 * 60000, jobs().getPendingJob(task.getBackupJobId()).getMinLatencyMillis());
    }

    @Test
    public void deleteOneThenClearAll() throws Exception {
        Activity main = App.startToMain();
        Activity tasks = App.drawer(main, R.id.backupTasks);
        ListView list = tasks.findViewById(R.id.list);
        File dest = new File(main.getExternalFilesDir(null), "Backup");
        BackupTaskInfo first = commit("t3", "Photos", new FSBaseItem("Images", IMAGES), dest);
        // Both tasks share dest and differ only in their source.
        BackupTaskInfo second = commit("t4", "Videos", new FSBaseItem("Videos", "{980606bb-4c3f-4802-ad79-651ec5838ec8}"), dest);
        App.waitUntil("both rows", () -> list.getChildCount() == 2);

        // Row 0 is the first task committed, Photos, as the Videos row that remains confirms.
        list.getChildAt(0).findViewById(R.id.remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.waitUntil("one row left", () -> list.getChildCount() == 1);
        assertEquals("Videos", text(list.getChildAt(0), R.id.taskName));
        // Deleting a task also cancels its job.
        assertNull(jobs().getPendingJob(first.getBackupJobId()));

        // Clearing the list of one device's tasks, as its device screen opens it, leaves the other device's task.
        BackupTaskInfo laptops = commit("laptop", "t6", "Music", new FSBaseItem("Music", "{67fcf91b-8a00-4ec0-8189-91bb425c0b3b}"), dest);
        // The filter action together with a devId extra limits the list to tasks whose destination
        // device is laptop.
        Activity filtered = Robolectric.buildActivity(BackupTasksListActivity.class,
                new Intent(BackupTasksListActivity.FILTER_TASKS_BY_DEVICE_ID).putExtra("devId", "laptop")).setup().get();
        filtered.findViewById(R.id.btnClear).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.waitUntil("the laptop's task gone", () -> jobs().getPendingJob(laptops.getBackupJobId()) == null);
        // One task is left: Videos, which belongs to office-pc.
        assertEquals(1, CatchApplication.getConnectionLibHandler().GetBackupTasks().length);

        tasks.findViewById(R.id.btnClear).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs queued main-thread work so the empty view is up to date before it is checked.
        App.idle();
        assertEquals(View.VISIBLE, tasks.findViewById(R.id.empty).getVisibility());
        // Waited for, because the job may still be pending while the list already shows empty.
        App.waitUntil("no task left", () -> jobs().getPendingJob(second.getBackupJobId()) == null);
        assertEquals(0, CatchApplication.getConnectionLibHandler().GetBackupTasks().length);
    }

    /** Another device sets up a backup of this one, every hour, into dest; waits for its job and the battery question it raises. */
    private static BackupTaskInfo commit(String id, String name, FSBaseItem source, File dest) {
        // Tasks without a device argument belong to office-pc.
        return commit("office-pc", id, name, source, dest);
    }

    private static BackupTaskInfo commit(String device, String id, String name, FSBaseItem source, File dest) {
        ConnDeviceInfo pc = new ConnDeviceInfo();
        pc.setName("Office PC");
        pc.setIp("127.0.0.1");
        pc.setDeviceType(DeviceType.eWindowsDevType);
        BackupTaskInfo task = new BackupTaskInfo();
        // The devId filter of the task list matches this destination id, while the source is
        // always this device.
        task.setDestinationDeviceId(device);
        task.setSourceDeviceId(Utils.GetDeviceId(RuntimeEnvironment.getApplication()));
        task.setTaskId(id);
        task.setName(name);
        task.setSources(new FSBaseItem[]{source});
        task.setDestination(new FSBaseItem("Backup", Uri.fromFile(dest).toString()));
        // Creation time now plus an hourly period puts the first run one hour ahead.
        task.setCreationTime(System.currentTimeMillis());
        task.setEvery(HOUR);
        task.setConnDeviceInfo(pc);
        CatchApplication.getConnectionLibHandler().CommitBackupTask(task);
        // Waiting for the job under the task's job id confirms the commit has been handled.
        App.waitUntil("the task's job", () -> jobs().getPendingJob(task.getBackupJobId()) != null);
        // Every commit also starts MainActivity's background restriction dialog action;
        // getNextStartedActivity takes that entry off the queue, so each commit checks its own
        // start.
        assertEquals(MainActivity.SHOW_BACKGROUND_RESTRICTION_DLG, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        return task;
    }

    private static JobScheduler jobs() {
        return RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
    }

    private static String date(long ms) {
        // Medium date and short time in the default locale, the format the asserts expect on the
        // info screen's next start.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(ms));
    }

    private static String text(View in, int id) {
        // A null view gives null, so a wait that reads a row not yet laid out evaluates to false
        // instead of throwing.
        return in == null ? null : ((TextView) in.findViewById(id)).getText().toString();
    }

    private static String text(Activity in, int id) {
        // Searches from the decor view, so any view in the activity's window can be found.
        return text(in.getWindow().getDecorView(), id);
    }
}
