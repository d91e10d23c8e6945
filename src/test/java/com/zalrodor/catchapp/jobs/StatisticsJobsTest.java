/*
 * Checks user statistics and the rating prompt. sendToMyself shares an image through ShareActivity
 * to this device and waits until the received count rises and every event is finished. One test
 * seeds the sent count, does two such transfers, and reads the stored counts, the derived user
 * status and the number of rating dialogs. The other drives app launches with the Launcher and
 * backdates the stored first-launch time to bring up the launch prompt, then dismisses it.
 * prompts() counts rating dialogs by their message text.
 */
package com.zalrodor.catchapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.database.SQLiteController;
import com.zalrodor.catchapp.enums.UserStatusLevel;
import com.zalrodor.catchapp.enums.UserStatusRole;
import com.zalrodor.catchapp.enums.UserStatusType;
import com.zalrodor.catchapp.enums.events.EventState;
import com.zalrodor.catchapp.activities.ShareActivity;
import com.zalrodor.catchapp.models.UserStatus;
import com.zalrodor.catchapp.tools.Settings;
import com.zalrodor.common.filehelper.enums.FileType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.TimeUnit;

import host.Launcher;
import testsupport.App;
import testsupport.FakeMediaStore;

@RunWith(RobolectricTestRunner.class)
public class StatisticsJobsTest {

    /**
     * Rating dialogs are told apart from other dialogs only by this message text, so it must match
     * the app's string exactly.
     */
    private static final String RATE = "Do you like the app? Please rate it.";

    /** The rating prompts shown so far. */
    private static List<Dialog> prompts() {
        // Idling first lets dialogs posted to the main looper appear before counting. The shown
        // list keeps dismissed dialogs too, which is why the count in the launch test stays 1
        // after the negative button.
        App.idle();
        return ShadowDialog.getShownDialogs().stream().filter(d -> {
            TextView message = d.findViewById(android.R.id.message);
            // Dialogs without a standard message view are skipped instead of failing the filter.
            return message != null && RATE.contentEquals(message.getText());
        }).toList();
    }

    /** Shares the image to this device, as a person does, and waits until it has arrived (the received count says so) and both events are over. */
    private static void sendToMyself(Uri image, int receivedBefore) throws Exception {
        Robolectric.buildActivity(ShareActivity.class, new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, image)).setup();
        App.waitUntil("device search", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ListView found = App.next().findViewById(R.id.list);
        // The adapter can be unset at first, so both it and a non-empty list are awaited before
        // clicking row 0.
        App.waitUntil("this device found", () -> found.getAdapter() != null && found.getCount() > 0);
        found.performItemClick(null, 0, 0);
        // The received count must rise above receivedBefore, and every event, sending and
        // receiving alike, must be FINISHED before the caller reads the statistics.
        App.waitUntil("the image received", () -> App.services() && SQLiteController.getInstance().GetStatReceived(FileType.IMAGE) > receivedBefore
                && CatchApplication.getEventsHelper().getEvents(null).stream().allMatch(e -> e.getState() == EventState.FINISHED));
    }

    @Test
    public void sentAndReceivedFilesRaiseTheLevelAndTheThirdTransferEventAsksForARating() throws Exception {
        App.grantMedia();
        FakeMediaStore store = App.mediaStore();
        Uri image = App.addImage(store, "sun.jpg", new byte[]{1, 2, 3}, 1000);
        App.startToMain();
        App.trustThisDevice();
        Context app = RuntimeEnvironment.getApplication();
        // 49 photos sent before: the next one reaches the second level.
        SQLiteController.getInstance().SetStatSent(FileType.IMAGE, 49);

        // One transfer to this device: a sending and a receiving event.
        sendToMyself(image, 0);
        // 49 seeded plus the one sent gives 50, and the same image arriving here gives 1 received.
        assertEquals(50, SQLiteController.getInstance().GetStatSent(FileType.IMAGE));
        assertEquals(1, SQLiteController.getInstance().GetStatReceived(FileType.IMAGE));
        UserStatus status = Settings.getUserStatus(app);
        // Level, type and role are compared together as one list, so a mismatch in any of them
        // fails the check.
        assertEquals(List.of(UserStatusLevel.LVL_1, UserStatusType.PHOTO, UserStatusRole.SENDER), List.of(status.level, status.type, status.role));
        // After the first transfer's two events no prompt has shown yet.
        assertEquals(0, prompts().size());

        // The second transfer's events are the third and fourth: a prompt for each, as none was answered in between.
        sendToMyself(image, 1);
        assertEquals(2, prompts().size());
    }

    @Test
    public void theLaunchRatingPromptComesAfterFiveLaunchesAndThreeDays() throws Exception {
        App.startToMain();
        // App.startToMain is launch one, so the loop makes launches two to five; no prompt yet, as
        // the first launch is still recent.
        for (int launch = 2; launch <= 5; launch++) Launcher.launch();
        assertEquals(0, prompts().size());
        // The first launch was three days ago.
        Context app = RuntimeEnvironment.getApplication();
        // Backdates the first launch by three days plus a second, so it is past the three-day mark
        // rather than exactly on it. commit writes synchronously, so the next launch reads the new
        // value.
        app.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit()
                .putLong("date_firstlaunch", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3) - 1000).commit();
        Launcher.launch();
        assertEquals(1, prompts().size());
        ((AlertDialog) prompts().get(0)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Launcher.launch();
        assertEquals(1, prompts().size());
    }
}
