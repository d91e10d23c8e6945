/*
 * Walks background mode end to end from the settings drawer. The phone is first set up on a Wi-Fi
 * network, with location on and granted and battery optimisation ignored; then the test uses the
 * autostart screen's switch and its start and finish times, and checks the JobScheduler job,
 * alarm, notification and service that follow. The single test runs its steps in a fixed order,
 * and each step builds on the last. Switching on saves the current network and schedules the job.
 * A window around now starts the service and sets an alarm at the window's end, and firing that
 * alarm stops the service but keeps the job. The job then restarts the service and the library. A
 * window across midnight keeps the service going, and switching off cancels the job and stops the
 * service.
 */
package com.zalrodor.catchapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.TimePickerDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.AutostartActivity;
import com.zalrodor.catchapp.services.AutostartJobService;
import com.zalrodor.catchapp.tools.AutostartHelper;
import com.zalrodor.catchapp.tools.ConnectionLibStatus;
import com.zalrodor.catchapp.view.PermissionItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Calendar;
import java.util.Locale;

import testsupport.App;

@RunWith(RobolectricTestRunner.class)
public class BackgroundModeJobsTest {

    /** Picks hours:minutes in the time dialog that the button opens. */
    private static void pickTime(Activity screen, int buttonId, int minutesOfDay) {
        // The button opens a TimePickerDialog that is then taken as the latest dialog, so no other
        // dialog may open between the click and this lookup.
        screen.findViewById(buttonId).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Splits minutes of the day into hour and minute, e.g. 605 gives 10:05.
        dialog.updateTime(minutesOfDay / 60, minutesOfDay % 60);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive button's callbacks run before the caller reads the button labels or
        // checks the service.
        App.idle();
    }

    private static String hhmm(int minutesOfDay) {
        // Locale.US keeps the digits ASCII; e.g. 65 formats as 01:05, the form the From and Until
        // labels are compared against.
        return String.format(Locale.US, "%02d:%02d", minutesOfDay / 60, minutesOfDay % 60);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void backgroundModeOnForTheCurrentWifiAndAWindowThenOff() throws Exception {
        // The phone: on the Wi-Fi "Home", location on and allowed all the time, no battery optimisation.
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Home");
        shadowOf(wifi).setBSSID("aa:bb:cc:dd:ee:ff");
        // A COMPLETED supplicant state makes the connection info read as associated with Home,
        // along with the SSID and BSSID set above.
        shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        App.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);

        Activity settings = App.drawer(App.startToMain(), R.id.settings);
        settings.findViewById(R.id.backgroundMode).findViewById(R.id.root).performClick();
        Activity screen = App.next();
        assertEquals(AutostartActivity.class, screen.getClass());
        // A requirement made in code, not in the layout, shows its state too.
        PermissionItemView made = new PermissionItemView(screen);
        made.setup(() -> true, () -> { });
        made.refreshPermissionState();
        assertEquals(View.VISIBLE, made.findViewById(R.id.checkmark).getVisibility());
        // No network is saved before switching on, so the empty note shows.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noNetworks).getVisibility());

        // On: the current Wi-Fi is added, the job is scheduled.
        CompoundButton on = screen.findViewById(R.id.enabledSwitch);
        on.setChecked(true);
        App.idle();
        assertTrue(on.isChecked());
        // The first row of the networks list holds the checkbox as its first child; its label is
        // the quoted SSID, a newline and the BSSID.
        CheckBox network = (CheckBox) ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.networks)).getChildAt(0)).getChildAt(0);
        assertEquals("\"Home\"\naa:bb:cc:dd:ee:ff", network.getText().toString());
        assertTrue(network.isChecked());
        // getPendingJob returns null when nothing is scheduled under that id, so the next line
        // also proves the job exists.
        JobInfo job = jobs.getPendingJob(AutostartHelper.AUTOSTART_JOB_ID);
        assertEquals(AutostartJobService.class.getName(), job.getService().getClassName());

        // A window around now: the service starts at once and will be stopped at its end.
        Calendar now = Calendar.getInstance();
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // Start is one hour before now, clamped at 00:00, and finish is one hour after, wrapped
        // past midnight; at 23:30 (1410) this gives 1350 and 30, and at 00:20 (20) it gives 0 and
        // 80.
        int start = Math.max(0, minutes - 60), finish = (minutes + 60) % 1440;
        pickTime(screen, R.id.startAt, start);
        pickTime(screen, R.id.finishAt, finish);
        assertEquals("From " + hhmm(start), text(screen, R.id.startAt));
        assertEquals("Until " + hhmm(finish), text(screen, R.id.finishAt));
        App.services();
        assertTrue(AutostartHelper.isRunning());
        // The service's notification is looked up by id 1.
        Notification shown = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(1);
        assertEquals("Background mode is on", shown.extras.getString(Notification.EXTRA_TITLE));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The next scheduled alarm is taken to be the window's end, so its trigger time must fall
        // on the finish minute.
        ShadowAlarmManager.ScheduledAlarm end = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(end.getTriggerAtMs());
        assertEquals(hhmm(finish), hhmm(at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE)));

        // The window's end: the service stops and the job waits for the next start.
        alarms.fireAlarm(end);
        App.services();
        assertFalse(AutostartHelper.isRunning());
        assertTrue(jobs.getPendingJob(AutostartHelper.AUTOSTART_JOB_ID) != null);

        // Later the app is closed, its process and library gone; the job starts the service, which starts the library.
        ConnectionLibStatus.getInstance().setInited(false);
        // onStartJob returning false tells the scheduler that no work stays pending for the job;
        // null parameters are passed, and only the return value and its side effects are checked.
        assertFalse(Robolectric.buildService(AutostartJobService.class).create().get().onStartJob(null));
        App.services();
        assertTrue(AutostartHelper.isRunning());
        assertTrue(ConnectionLibStatus.getInstance().isInited());

        // A window across midnight that began yesterday, from two minutes after now until one minute after now: the service goes on.
        pickTime(screen, R.id.finishAt, (minutes + 1) % 1440);
        pickTime(screen, R.id.startAt, (minutes + 2) % 1440);
        App.services();
        assertTrue(AutostartHelper.isRunning());

        // Off: the job is cancelled and the service stops.
        on.setChecked(false);
        // Runs the switch's callbacks before the job and the service are checked.
        App.idle();
        assertFalse(on.isChecked());
        assertNull(jobs.getPendingJob(AutostartHelper.AUTOSTART_JOB_ID));
        assertFalse(AutostartHelper.isRunning());
    }
}
