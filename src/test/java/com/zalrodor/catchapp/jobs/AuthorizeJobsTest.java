/*
 * Checks how this device answers authorization requests that reach it over the loopback: a file
 * transfer and a browse sent from itself. The first test answers from the event card on the events
 * screen with Not now, then a one-time allow, then a remembered block. After each answer it checks
 * the saved device record and the number of CATCH events. The second test answers from
 * notifications, first a summary covering two requests and then a single one, and checks the saved
 * transfer and browse states. The helpers turn the event list, the card's views and the posted
 * notifications into plain values that the asserts compare.
 */
package com.zalrodor.catchapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.EventsActivity;
import com.zalrodor.catchapp.database.SQLiteController;
import com.zalrodor.catchapp.enums.events.EventType;
import com.zalrodor.catchapp.models.NetworkDevice;
import com.zalrodor.catchapp.tools.Settings;
import com.zalrodor.catchapp.tools.Utils;
import com.zalrodor.connectionlib.enums.AuthState;
import com.zalrodor.connectionlib.enums.DeviceType;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;
import com.zalrodor.connectionlib.models.FSItem;
import com.zalrodor.connectionlib.models.SendingTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import testsupport.App;

@RunWith(RobolectricTestRunner.class)
public class AuthorizeJobsTest {

    /**
     * Raised before each send, so every transfer a test starts carries a new task id, starting at
     * 1.
     */
    private static int taskId;

    /** Another part of the app throws (no files) at this device: the loopback asks this device to allow the transfer. */
    private static void incomingTransfer() {
        ConnDeviceInfo to = new ConnDeviceInfo();
        to.setName("Peer");
        to.setIp("127.0.0.1");
        to.setDeviceType(DeviceType.eAndroidDevType);
        SendingTask task = new SendingTask();
        task.setTaskId(++taskId);
        task.setFiles(new FSItem[0]);
        CatchApplication.getConnectionLibHandler().SendFiles(null, "peer", task, to, false);
    }

    private static String me() {
        // Sender and receiver are the same device, so any device record an answer saves is keyed
        // by this id.
        return Utils.GetDeviceId(RuntimeEnvironment.getApplication());
    }

    private static long count(EventType type) {
        // Counts matching events in the whole list the helper returns for null, whatever the
        // screen happens to show.
        return CatchApplication.getEventsHelper().getEvents(null).stream().filter(e -> e.getType() == type).count();
    }

    private static String text(Activity screen, int id) {
        View v = screen.findViewById(id);
        // A hidden view reads as "-", so card() can compare which buttons show, together with
        // their labels, in one list.
        return v.getVisibility() == View.VISIBLE ? String.valueOf(((TextView) v).getText()) : "-";
    }

    /** The request's card as a person reads it: its question, then the buttons showing. */
    private static List<String> card(Activity events) {
        // Polls until the allow button exists, because the card shows up only after the request
        // has arrived.
        App.waitUntil("the request's card", () -> events.findViewById(R.id.btnAllow) != null);
        return List.of(text(events, R.id.infoShort), text(events, R.id.btnDeny), text(events, R.id.btnNotNow), text(events, R.id.btnAllow));
    }

    private static void answered(Activity events) {
        // the card leaves with the list's animation
        App.waitUntil("the card gone", () -> {
            // Each poll advances the main looper by half a second so the removal animation can
            // finish; without this the view stays attached and the wait times out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return events.findViewById(R.id.btnAllow) == null;
        });
    }

    @Test
    public void answerATransferFromItsEventCard() throws Exception {
        Activity events = App.drawer(App.startToMain(), R.id.events);
        assertEquals(EventsActivity.class, events.getClass());
        String question = events.getString(R.string.event_authorization_request_modify);

        incomingTransfer();
        // Collapsed card: the question, no block button, then Not now and Always allow; once
        // expanded, the same slots read block, hidden and allow.
        assertEquals(List.of(question, "-", "Not now", "Always allow"), card(events));
        events.findViewById(R.id.btnNotNow).performClick();
        App.services();
        answered(events);
        // Not now saves nothing about the sender, so no device record exists.
        assertNull(SQLiteController.getInstance().GetDevice(me()));

        incomingTransfer();
        card(events);
        events.findViewById(R.id.btnExpand).performClick();
        assertEquals(List.of(question, "block", "-", "allow"), card(events));
        events.findViewById(R.id.btnAllow).performClick();
        App.waitUntil("caught once: the first was refused", () -> App.services() && count(EventType.CATCH) == 1);
        // A one-off allow also saves no device record.
        assertNull(SQLiteController.getInstance().GetDevice(me()));

        incomingTransfer();
        card(events);
        events.findViewById(R.id.btnExpand).performClick();
        ((CheckBox) events.findViewById(R.id.isRememberCheckbox)).setChecked(true);
        events.findViewById(R.id.btnDeny).performClick();
        App.services();
        answered(events);
        assertEquals(AuthState.BLOCKED, SQLiteController.getInstance().GetDevice(me()).getTransferAuthState());
        // The blocked request adds no CATCH, so the count stays at the one from the allowed
        // request.
        assertEquals(1, count(EventType.CATCH));
    }

    /** Another part of the app browses this device: the loopback asks this device to allow it. */
    private static void incomingBrowse() {
        // An empty ConnDeviceInfo is enough here; the browse request still reaches this device and
        // raises a request.
        CatchApplication.getConnectionLibHandler().RequestCategories("browser", new ConnDeviceInfo());
    }

    private static Notification notification(String title) {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Each round runs App.services and half a second of the main looper, until a notification
        // with this exact title has been posted.
        App.waitUntil("the notification " + title, () -> {
            App.services();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return shadowOf(nm).getAllNotifications().stream().anyMatch(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE)));
        });
        Notification n = shadowOf(nm).getAllNotifications().stream().filter(x -> title.equals(x.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        // Every request notification read here has two actions in this order, so below index 0 is
        // allow and index 1 is not now.
        assertEquals(List.of("Always allow", "Not now"), List.of(String.valueOf(n.actions[0].title), String.valueOf(n.actions[1].title)));
        return n;
    }

    /** Taps it as the system delivers a notification's tap. */
    private static void tap(PendingIntent intent) throws Exception {
        // Sending the PendingIntent does what the system does for a tap; the wait then lasts until
        // App.services returns true.
        intent.send();
        App.waitUntil("delivered", App::services);
    }

    @Test
    public void answerFromTheNotificationOneAndAll() throws Exception {
        Activity main = App.startToMain();
        String name = Settings.getDeviceName(main);

        incomingTransfer();
        // A single pending transfer gets a notification that names the question.
        notification("Catch files from " + name + "?");
        incomingBrowse();
        // A second pending request turns it into a summary titled with the count, 2 here; its
        // action 1, Not now, answers both requests at once.
        tap(notification("2 actions required").actions[1].actionIntent);
        App.waitUntil("both answered", () -> count(EventType.AUTHORIZE_THEM) == 0);
        assertNull(SQLiteController.getInstance().GetDevice(me()));

        incomingBrowse();
        Notification one = notification("Allow " + name + " to browse your files?");
        // The content tap only opens the events screen on the request's card; it does not answer
        // the request.
        tap(one.contentIntent);
        Activity events = App.next();
        assertEquals(EventsActivity.class, events.getClass());
        assertEquals(events.getString(R.string.event_authorization_request_browse), card(events).get(0));
        // Allow from the same notification grants browsing only: transfer stays ALWAYS_ASK and no
        // CATCH event appears.
        tap(one.actions[0].actionIntent);
        App.waitUntil("browsing this device", () -> count(EventType.BROWSING_ME) == 1);
        NetworkDevice saved = SQLiteController.getInstance().GetDevice(me());
        assertEquals(List.of(AuthState.ALWAYS_ASK, AuthState.AUTHORIZED), List.of(saved.getTransferAuthState(), saved.getBrowseAuthState()));
        assertEquals(0, count(EventType.CATCH));
    }
}
