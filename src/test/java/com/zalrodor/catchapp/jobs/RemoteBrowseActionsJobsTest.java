/*
 * Opens a browse session from this app to itself and checks what happens on the browsed side. The
 * tests cover rename, new folder, delete and upload inside the sandbox folder, and how a session
 * ends: on back, from the browse notification, or from the events screen's cancel button. The
 * sandbox helper writes each file with its own name as content, so an uploaded copy can be checked
 * byte for byte. Lists updated by the session are awaited with App.waitUntil. The cancel and shows
 * helpers first force a layout, because they inspect views that are on screen.
 */
package com.zalrodor.catchapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.BrowseDeviceActivity;
import com.zalrodor.catchapp.tools.FileManager;
import com.zalrodor.catchapp.view.events.EventBrowseView;
import com.zalrodor.catchcore.tools.CoreUtils;
import com.zalrodor.connectionlib.enums.DTError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import testsupport.App;

/** Jobs 6-8 of browsing another device (this app browses itself through the loopback). */
@RunWith(RobolectricTestRunner.class)
public class RemoteBrowseActionsJobsTest {

    /**
     * A whitespace-only name is refused in two ways: rename keeps its dialog open and sets an
     * error on the field, while new folder reports it with a toast. Reusing a folder name ends in
     * the generic failure dialog. Deleting two selected rows first asks with a message that names
     * the browsed device.
     */
    @Test
    public void renameCreateFolderAndDeleteOnTheBrowsedDevice() throws Exception {
        Activity main = App.startToMain();
        // The sandbox starts with a.txt and b.txt, each holding its own name as text.
        File dir = sandbox("a.txt", "b.txt");
        BrowseDeviceActivity browse = App.openBrowseSession(main);
        RecyclerView list = browse.findViewById(R.id.recyclerView);
        // Enters the sandbox folder on the browsed side, so that its files are listed.
        App.open(list, browse.getString(R.string.item_sandbox), "a.txt");

        App.longPress(list, "a.txt");
        App.actionItem(browse, R.id.rename);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.newName);
        // Two spaces count as an empty name.
        name.setText("  ");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(rename.isShowing());
        assertEquals(browse.getString(R.string.err_name_empty), ((TextInputLayout) rename.findViewById(R.id.newNameLayout)).getError());
        name.setText("c.txt");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The rename goes through the session, so the list is polled until the new row is there
        // and the old one is gone.
        App.waitUntil("the renamed row", () -> App.row(list, "c.txt") != null && App.row(list, "a.txt") == null);
        assertTrue(new File(dir, "c.txt").isFile());
        assertFalse(new File(dir, "a.txt").exists());

        newFolder(browse, "  ");
        assertEquals(browse.getString(R.string.err_name_empty), ShadowToast.getTextOfLatestToast());
        newFolder(browse, "docs");
        App.waitUntil("the new folder's row", () -> App.row(list, "docs") != null);
        assertTrue(new File(dir, "docs").isDirectory());
        // A name already taken fails, and the row isn't listed twice.
        int rows = list.getAdapter().getItemCount();
        newFolder(browse, "docs");
        String failed = CoreUtils.getStringFromDTError(browse, DTError.DTERR_FAILED);
        App.waitUntil("the failure", () -> ShadowDialog.getLatestDialog().isShowing()
                && failed.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        assertEquals(rows, list.getAdapter().getItemCount());
        ShadowDialog.getLatestDialog().dismiss();

        // The long press starts a selection with b.txt, and the tap on c.txt adds it.
        App.longPress(list, "b.txt");
        App.row(list, "c.txt").performClick();
        App.actionItem(browse, R.id.delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(browse.getString(R.string.dlg_delete_remote_files_body, browse.GetDevice().getDeviceName()),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Nothing is deleted before the dialog is confirmed.
        assertTrue(new File(dir, "b.txt").exists());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitUntil("the deleted rows gone", () -> App.row(list, "b.txt") == null && App.row(list, "c.txt") == null);
        assertFalse(new File(dir, "b.txt").exists() || new File(dir, "c.txt").exists());
    }

    @Test
    public void uploadIntoTheOpenRemoteFolder() throws Exception {
        Activity main = App.startToMain();
        File dir = sandbox("a.txt", "b.txt", "docs/old.txt");
        // The controller is kept so that the activity can be recreated later in the test.
        ActivityController<BrowseDeviceActivity> screen = App.browseScreen(main);
        BrowseDeviceActivity browse = screen.get();
        // The browse request is allowed on the main screen before categories are awaited.
        App.answerBrowse(main, R.id.btnAllow);
        App.waitForCategories(browse);
        RecyclerView list = browse.findViewById(R.id.recyclerView);
        App.open(list, browse.getString(R.string.item_sandbox), "docs");
        // The test stays inside docs, the folder the uploads must land in.
        App.open(list, "docs", "old.txt");

        browse.findViewById(R.id.upload).performClick();
        App.idle();
        List<Fragment> fragments = browse.getSupportFragmentManager().getFragments();
        // The upload button shows a local file picker, which is taken to be the last added
        // fragment.
        RecyclerView local = fragments.get(fragments.size() - 1).requireView().findViewById(R.id.recyclerView);
        App.open(local, browse.getString(R.string.item_sandbox), "a.txt");
        App.row(local, "a.txt").performClick();
        Activity events = App.drawer(main, R.id.events);
        // The transfer needs permission, given from the events screen's allow button.
        App.waitUntil("the transfer authorization", () -> App.services() && events.findViewById(R.id.btnAllow) != null);
        events.findViewById(R.id.btnAllow).performClick();
        App.waitUntil("the uploaded row", () -> App.services() && App.row(list, "a.txt") != null);
        // The uploaded copy holds "a.txt", the content sandbox wrote into the original.
        assertEquals("a.txt", new String(Files.readAllBytes(new File(dir, "docs/a.txt").toPath())));

        // The screen turns while the dialog is open: the recreated dialog still uploads into that folder.
        browse.findViewById(R.id.upload).performClick();
        App.idle();
        // Recreating the activity rebuilds the open picker dialog, so its fragment is fetched
        // again from the new activity below.
        screen.recreate();
        App.idle();
        fragments = screen.get().getSupportFragmentManager().getFragments();
        RecyclerView again = fragments.get(fragments.size() - 1).requireView().findViewById(R.id.recyclerView);
        App.open(again, browse.getString(R.string.item_sandbox), "b.txt");
        App.row(again, "b.txt").performClick();
        App.waitUntil("b.txt uploaded", () -> App.services() && new File(dir, "docs/b.txt").exists());
    }

    /**
     * Leaving the browser with back finishes it; after destroy, the browsed side's event changes
     * from browsing-now to finished.
     */
    @Test
    public void leavingTheBrowseScreenEndsTheSession() throws Exception {
        Activity main = App.startToMain();
        ActivityController<BrowseDeviceActivity> screen = App.browseScreen(main);
        App.answerBrowse(main, R.id.btnAllow);
        Activity events = App.drawer(main, R.id.events);
        App.waitUntil("the browsed side's event", () -> App.services() && shows(events, main.getString(R.string.event_browsing_me_now)));

        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
        // Robolectric does not drive the lifecycle when an activity finishes, so the controller
        // moves it to destroyed.
        screen.pause().stop().destroy();
        App.waitUntil("the event ended", () -> shows(events, main.getString(R.string.event_browsing_me_finished_success)));
    }

    /**
     * The session is stopped twice: first by the browse notification's action, then, in a second
     * session, by the events screen's cancel button. Each time the browser shows the cancelled
     * error and closes on its OK.
     */
    @Test
    public void stoppingTheBrowserFromTheNotificationOrTheEventEndsTheSession() throws Exception {
        Activity main = App.startToMain();
        BrowseDeviceActivity browse = App.openBrowseSession(main);
        App.waitUntil("the browse notification", () -> App.services() && notificationAction(main.getString(R.string.event_browsing_me_now)) != null);
        // The first action of the browse notification stops the session.
        notificationAction(main.getString(R.string.event_browsing_me_now)).actionIntent.send();
        assertStoppedBrowser(browse);
        App.waitUntil("the notification gone", () -> notificationAction(main.getString(R.string.event_browsing_me_now)) == null);

        // A fresh session is opened so that the event's cancel button can be tried as well.
        BrowseDeviceActivity again = App.browseThisDevice(main);
        Activity events = App.drawer(main, R.id.events);
        App.waitUntil("the new browse event", () -> App.services() && cancel(events) != null);
        cancel(events).performClick();
        assertStoppedBrowser(again);
        App.waitUntil("the event ended", () -> cancel(events) == null);
    }

    /** The toolbar's new folder, this name typed, OK. */
    private static void newFolder(BrowseDeviceActivity browse, String name) {
        browse.findViewById(R.id.createFolder).performClick();
        AlertDialog folder = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) folder.findViewById(R.id.folderNameTxt)).setText(name);
        folder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
    }

    /** The browser is told that the browsed side cancelled; its OK leaves the screen. */
    private static void assertStoppedBrowser(BrowseDeviceActivity browse) {
        // Polls until the latest dialog is a showing AlertDialog, since the cancellation reaches
        // the browser asynchronously.
        App.waitUntil("the browser told", () -> App.services() && ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog told = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(browse.getString(R.string.err_cancelled), ((TextView) told.findViewById(android.R.id.message)).getText().toString());
        told.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertTrue(browse.isFinishing());
    }

    /** The action of the shown notification with this title. */
    private static Notification.Action notificationAction(String title) {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Only notifications with the title and with actions count; the first action of the
            // first match is returned.
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))) && n.actions != null) return n.actions[0];
        }
        return null;
    }

    /** The cancel button of an ongoing browse event in the events screen. */
    private static View cancel(Activity events) {
        RecyclerView rows = events.findViewById(R.id.recyclerView);
        // The list is laid out first so that its rows exist as children.
        layout(rows);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View b = rows.getChildAt(i).findViewById(R.id.btnCancel);
            // Only EventBrowseView rows whose cancel button is on screen match; a finished event
            // hides it, and then null comes back.
            if (rows.getChildAt(i) instanceof EventBrowseView && b.isShown()) return b;
        }
        return null;
    }

    /** Whether a text view on this screen shows the text. */
    private static boolean shows(Activity screen, String text) {
        View root = screen.getWindow().getDecorView();
        // A layout first lets isShown and the child lists reflect the current state.
        layout(root);
        return shows(root, text);
    }

    private static boolean shows(View v, String text) {
        // Searches depth first and matches only shown TextViews whose text equals the given text
        // exactly.
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static void layout(View v) {
        // Measures at a fixed 1080 by 1920 size with EXACTLY specs, then lays out at that size.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    /** Files in the saving folder (the sandbox), which the browsed side lists as its app folder. */
    private static File sandbox(String... names) throws Exception {
        // A File is built from the sandbox path and created if it is missing.
        File dir = new File(FileManager.GetSandboxDir().getPath());
        dir.mkdirs();
        for (String n : names) {
            File f = new File(dir, n);
            // Creates parent folders for nested names such as docs/old.txt.
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                // Each file's content is its own last name part; docs/old.txt, for example, holds
                // "old.txt".
                out.write(f.getName().getBytes());
            }
        }
        return dir;
    }
}
