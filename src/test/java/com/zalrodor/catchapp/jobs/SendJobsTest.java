/*
 * Sends two images from the images tab to this same device and follows the transfer through
 * notifications, the events list and the MediaStore that receives them. selectBothImages fills the
 * fields a, b and main and selects both grid cells, so each test calls it first. send, or menu
 * followed by pick, then chooses this device from discovery. asked waits for the receiving side's
 * authorization notification on the AUTH channel, and answer presses one of its buttons. The
 * sending side reports on the MIGHTY channel; finished polls the app's events for a FINISHED event
 * of a type, and received reads back the bytes saved under Pictures.
 */
package com.zalrodor.catchapp.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.enums.events.EventState;
import com.zalrodor.catchapp.enums.events.EventType;
import com.zalrodor.catchapp.models.events.EventTransfer;
import com.zalrodor.catchapp.models.events.base.Event;
import com.zalrodor.catchapp.tools.Settings;
import com.zalrodor.catchcore.tools.CoreUtils;
import com.zalrodor.common.filehelper.tools.FilesObserver;
import com.zalrodor.connectionlib.enums.DTError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import testsupport.App;
import testsupport.FakeMediaStore;

@RunWith(RobolectricTestRunner.class)
public class SendJobsTest {
    /**
     * The channel ids of the sending side's notification and of the authorization request, matched
     * in notification.
     */
    private static final String MIGHTY = "MightyChannel2", AUTH = "CatchAppAuthorizationNotification";
    /**
     * The two contents differ in bytes and length, so each received file shows which image it came
     * from.
     */
    private static final byte[] A = {1, 2, 3}, B = {4, 5, 6, 7};
    private final Context app = RuntimeEnvironment.getApplication();
    private Activity main;
    private Uri a, b;

    /** The test MediaStore, whose reads of the held row wait until released: a transfer caught half-way. */
    public static class HoldingMediaStore extends FakeMediaStore {
        /**
         * Both are static and volatile because Robolectric creates the provider itself and the
         * transfer reads it off the test thread. The test sets them directly: the row id whose
         * reads block, and the latch that frees them.
         */
        static volatile long held;
        static volatile CountDownLatch release;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Only read-mode opens of the held row wait; every other open goes straight through.
            // release must be set before any such read.
            if (ContentUris.parseId(uri) == held && mode.equals("r")) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // openFile may only throw FileNotFoundException, so an interruption is wrapped
                    // in one.
                    throw new FileNotFoundException(e.toString());
                }
            }
            return super.openFile(uri, mode);
        }
    }

    @Test
    public void sendSelectionAllowed() throws Exception {
        // The latch is created before the provider is registered, so no read can reach a null
        // latch.
        HoldingMediaStore.release = new CountDownLatch(1);
        selectBothImages(Robolectric.setupContentProvider(HoldingMediaStore.class, MediaStore.AUTHORITY));
        // Only a, the first file sent, is held, which stops the transfer inside its first of two
        // files.
        HoldingMediaStore.held = ContentUris.parseId(a);
        try {
            send();
            assertEquals(app.getString(R.string.info_notif_waiting_for_authorization), title(MIGHTY));
            assertNotNull(App.drawer(main, R.id.events).findViewById(R.id.btnAllow));
            answer(0);
            App.waitUntil("the first file", () -> App.services() && transfer(EventType.CATCH) != null
                    && transfer(EventType.THROW).getProgressInfo() != null);
            // Advances the main looper's fake clock by one second before the notification is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Notification progress = notification(MIGHTY);
            int max = progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX), now = progress.extras.getInt(Notification.EXTRA_PROGRESS);
            // The progress must lie strictly between 0 and the maximum, since the first file is
            // still being read.
            assertTrue(now + " of " + max, now > 0 && now < max);
            assertTrue(progress.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()
                    .contains(app.getString(R.string.event_throwing_param, "1/2")));
        } finally {
            HoldingMediaStore.release.countDown();
        }
        finished(EventType.CATCH);
        finished(EventType.THROW);
        assertArrayEquals(A, received("a.jpg"));
        assertArrayEquals(B, received("b.jpg"));
        // Both events, with their files, on the events screen.
        Activity events = App.drawer(main, R.id.events);
        String files = app.getResources().getQuantityString(R.plurals.plural_file, 2, 2);
        for (View card : new View[]{card(events, app.getString(R.string.event_thrown_param, files)),
                card(events, app.getString(R.string.event_caught_param, files))}) {
            card.findViewById(R.id.btnExpand).performClick();
            App.idle();
            // An expanded card lists one item row per file: 2 here.
            assertEquals(2, ((ViewGroup) card.findViewById(R.id.items)).getChildCount());
        }
    }

    /**
     * After the request is refused, the sending notification shows the refusal error and offers
     * Retry as its first action. Retrying asks again, and allowing it then delivers the files.
     */
    @Test
    public void refusedSendEndsWithTheRefusedErrorAndRetries() throws Exception {
        selectBothImages(App.mediaStore());
        send();
        answer(1);
        finished(EventType.THROW);
        String refused = CoreUtils.getStringFromDTError(app, DTError.DTERR_AUTH_REJECT);
        App.waitUntil("the refused error", () -> refused.equals(title(MIGHTY)));
        card(App.drawer(main, R.id.events), refused);
        // Once the send is refused, the notification's first action is the retry.
        Notification.Action retry = notification(MIGHTY).actions[0];
        assertEquals(app.getString(R.string.retry), retry.title);
        retry.actionIntent.send();
        asked();
        answer(0);
        App.waitUntil("the files", () -> App.services() && transfer(EventType.CATCH) != null
                && transfer(EventType.CATCH).getState() == EventState.FINISHED);
        assertArrayEquals(B, received("b.jpg"));
    }

    /**
     * While the send waits for an answer, the notification's first action is Cancel. Using it ends
     * the send with DTERR_CANCELED_BY_USER, removes both notifications, and no CATCH event
     * appears.
     */
    @Test
    public void cancelFromTheNotificationEndsTheTransfer() throws Exception {
        selectBothImages(App.mediaStore());
        send();
        Notification.Action cancel = notification(MIGHTY).actions[0];
        assertEquals(app.getString(R.string.cancel), cancel.title);
        cancel.actionIntent.send();
        finished(EventType.THROW);
        assertEquals(DTError.DTERR_CANCELED_BY_USER, transfer(EventType.THROW).getError());
        // The receiving side's question goes with it; nothing arrives.
        App.waitUntil("no notification", () -> App.services() && notification(AUTH) == null && notification(MIGHTY) == null);
        assertNull(transfer(EventType.CATCH));
    }

    /**
     * Send-and-delete asks for confirmation after the device is picked. Once the send finishes,
     * the sent files stay until the system's delete request comes back with RESULT_OK.
     */
    @Test
    public void sendAndDeleteDeletesTheSentFiles() throws Exception {
        selectBothImages(App.mediaStore());
        menu(R.id.sendAndDelete);
        pick();
        assertEquals(app.getString(R.string.dlg_delete_files_body), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        asked();
        answer(0);
        finished(EventType.THROW);
        // The sent file still exists after the transfer, because the delete waits for the system's
        // question.
        assertNotNull(FilesObserver.getItem(app, a));
        // The system asks the user before it deletes media; the user agrees.
        Activity current = CatchApplication.getCurrentActivity();
        App.waitUntil("the system's question", () -> shadowOf(current).getLastIntentSenderRequest() != null);
        // Answers the activity's last intent-sender request with RESULT_OK, as if the person
        // agreed to the deletion.
        shadowOf(current).callOnActivityResult(shadowOf(current).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, null);
        App.idle();
        assertNull(FilesObserver.getItem(app, a));
        assertNull(FilesObserver.getItem(app, b));
        assertArrayEquals(A, received("a.jpg"));
    }

    /** Two images on the phone; the images tab with both selected (a long press, then a tap). */
    private void selectBothImages(FakeMediaStore store) throws Exception {
        // Access is granted before the main screen starts, so the grid can load at once.
        App.grantMedia();
        a = App.addImage(store, "a.jpg", A, 1000);
        b = App.addImage(store, "b.jpg", B, 2000);
        main = App.startToMain();
        RecyclerView grid = main.findViewById(R.id.recyclerView);
        App.waitUntil("the images", () -> grid.getChildCount() == 2);
        // An 800 ms touch is the long press that starts the selection, and a 50 ms touch is the
        // tap that adds the second cell.
        App.touch(grid.getChildAt(0), 800);
        App.touch(grid.getChildAt(1), 50);
    }

    /** Taps an item of the selection's action bar menu. */
    private void menu(int itemId) {
        ViewGroup bar = find(main.getWindow().getDecorView(), ActionBarContextView.class);
        // performIdentifierAction returns true only when the menu handles the item, so a missing
        // item fails here.
        assertTrue(find(bar, ActionMenuView.class).getMenu().performIdentifierAction(itemId, 0));
        App.idle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Searches depth first, the view itself included, and returns null when nothing matches.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Sends the selection with the floating button and picks this device; the receiving side asks. */
    private void send() throws Exception {
        main.findViewById(R.id.fab).performClick();
        App.idle();
        pick();
        asked();
    }

    /** Picks this device, found by discovery, on the screen that sending opened. */
    private void pick() throws Exception {
        // App.next gives the activity that sending opened; its list fills as discovery finds
        // devices.
        ListView found = App.next().findViewById(R.id.list);
        App.waitUntil("this device found", () -> found.getCount() > 0);
        found.performItemClick(found.getChildAt(0), 0, 0);
        App.idle();
    }

    private void asked() {
        App.waitUntil("the authorization request", () -> App.services() && notification(AUTH) != null);
        // The request comes from this same device, so its title names this device's own name.
        assertEquals(app.getString(R.string.notif_catch_from_param, Settings.getDeviceName(app)), title(AUTH));
    }

    /** Answers the authorization request with its notification's button: 0 allows, 1 refuses. */
    private void answer(int button) throws Exception {
        // The notification's action at that index is fired: 0 allows, 1 refuses.
        notification(AUTH).actions[button].actionIntent.send();
        App.services();
    }

    private Notification notification(String channel) {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Returns the first notification posted on the channel, or null when there is none.
            if (n.getChannelId().equals(channel)) return n;
        }
        return null;
    }

    private String title(String channel) {
        return String.valueOf(notification(channel).extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static EventTransfer transfer(EventType type) {
        for (Event e : CatchApplication.getEventsHelper().getEvents(null)) {
            // Returns the first event of that type, cast to EventTransfer, or null when there is
            // none.
            if (e.getType() == type) return (EventTransfer) e;
        }
        return null;
    }

    private static void finished(EventType type) {
        App.waitUntil(type + " finished", () -> App.services() && transfer(type) != null && transfer(type).getState() == EventState.FINISHED);
    }

    /** The bytes of the file received into Pictures under this name. */
    private byte[] received(String name) throws Exception {
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Looks the file up by relative_path Pictures and its display name; the assertion fails
        // when no row matches.
        try (Cursor c = app.getContentResolver().query(images, new String[]{"_id"}, "relative_path = ? and _display_name = ?",
                new String[]{"Pictures", name}, null)) {
            assertTrue(name, c.moveToFirst());
            try (InputStream in = app.getContentResolver().openInputStream(ContentUris.withAppendedId(images, c.getLong(0)))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Reads one byte at a time until end of stream, which is enough for files of a few
                // bytes.
                for (int n; (n = in.read()) >= 0; ) out.write(n);
                return out.toByteArray();
            }
        }
    }

    /** The event card on the events screen whose summary reads this. */
    private static View card(Activity events, String summary) {
        RecyclerView list = events.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.taskSummary);
            // Rows without a taskSummary view are skipped; the first row whose summary equals the
            // text is returned.
            if (text != null && summary.contentEquals(text.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no event card " + summary);
    }
}
