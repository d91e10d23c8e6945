/*
 * Checks how ShareActivity turns content shared in by other apps into a send task. The first test
 * shares a MediaStore image, then a documents-provider folder plus a FileProvider file, then plain
 * text. The share helper launches the activity, expects FindDeviceActivity to be asked to discover
 * devices for a task id, and reads that task's items as name/path/size strings. Text alone shows a
 * not-supported screen that Cancel closes without starting anything. The second test sends two
 * provider files and an image to this device and follows CloudService: it is told only of the
 * provider files and shows a downloading toast and foreground notification. After the catch it
 * leaves the foreground with no downloading notification left.
 */
package com.zalrodor.catchapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.FindDeviceActivity;
import com.zalrodor.catchapp.activities.ShareActivity;
import com.zalrodor.catchapp.enums.events.EventType;
import com.zalrodor.common.filehelper.notifications.NotificationCloudDownload;
import com.zalrodor.common.filehelper.services.CloudService;
import com.zalrodor.connectionlib.models.FSItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testsupport.App;
import testsupport.FakeDocs;

@RunWith(RobolectricTestRunner.class)
public class ShareInJobsTest {

    @Test
    public void sharedContentBecomesATaskForFindDeviceAndNoDataIsNotSupported() throws Exception {
        Uri image = App.addImage(App.mediaStore(), "beach.jpg", new byte[]{1, 2, 3}, 100);
        // The image is three bytes and sits at the top level, so its name and relative path match:
        // beach.jpg/beach.jpg/3.
        assertEquals(Arrays.asList("beach.jpg/beach.jpg/3"), share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, image).setType("image/jpeg")));

        // A folder from a documents provider goes with its files; a file of another app's provider goes as it is.
        FakeDocs.register();
        FakeDocs.write("Docs/a/b.txt", "bb");
        FakeDocs.write("Docs/c.txt", "c");
        File note = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.txt");
        try (FileOutputStream out = new FileOutputStream(note)) {
            out.write("note".getBytes());
        }
        App.forgetFileProviderRoots();
        // note.txt is shared through a FileProvider content URI, not as a file path or a granted
        // tree.
        Uri other = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.zalrodor.catchapp.fileprovider", note);
        Uri folder = FakeDocs.tree("Docs");
        List<String> items = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(folder, other))));
        // Items from the folder walk and the single file arrive in no order the test relies on, so
        // they are sorted first. The folder's files keep Docs in their relative path, while
        // note.txt is 4 bytes with no folder part.
        items.sort(null);
        assertEquals(Arrays.asList("b.txt/Docs/a/b.txt/2", "c.txt/Docs/c.txt/1", "note.txt/note.txt/4"), items);

        // A shared text has no file: the not-supported screen shows until Cancel.
        Activity share = Robolectric.buildActivity(ShareActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "hello")).setup().get();
        App.idle();
        // Cancel is found by its localized text anywhere in the window, so no view id is needed.
        View cancel = withText(share.getWindow().getDecorView(), share.getString(R.string.cancel));
        cancel.performClick();
        assertTrue(share.isFinishing());
        // Null means no activity was started: no device search and nothing else.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void filesOfAnotherAppsProviderAreTrackedByCloudServiceWhileSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        App.grantMedia();
        Uri image = App.addImage(App.mediaStore(), "beach.jpg", new byte[]{1, 2, 3}, 100);
        Activity main = App.startToMain();
        List<Uri> shared = new ArrayList<>();
        for (String name : new String[]{"a.txt", "b.txt"}) {
            File file = new File(app.getCacheDir(), name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(name.getBytes());
            }
            shared.add(FileProvider.getUriForFile(app, "com.zalrodor.catchapp.fileprovider", file));
        }
        // The image sits between the two provider files, so the expected list below shows both
        // that the image is left out and that share order is kept.
        Robolectric.buildActivity(ShareActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(shared.get(0), image, shared.get(1))))).setup();
        // Waits until a started activity is queued; peek leaves it in place for App.next below.
        App.waitUntil("the device search", () -> shadowOf(app).peekNextStartedActivity() != null);
        // Opened for the send: CloudService hears of the two provider files, not of the MediaStore image.
        List<String> told = new ArrayList<>();
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            // Only starts aimed at CloudService count, each recorded as its action and its uri
            // extra.
            if (i.getComponent().getClassName().equals(CloudService.class.getName())) told.add(i.getAction() + " " + i.getStringExtra("uri"));
        }
        assertEquals(Arrays.asList("download " + shared.get(0), "download " + shared.get(1)), told);
        ListView found = App.next().findViewById(R.id.list);
        App.waitUntil("this device found", () -> found.getCount() > 0);
        // Row 0 is the first device found; the click passes no view and id 0.
        found.performItemClick(null, 0, 0);
        App.services();
        String downloading = app.getString(com.zalrodor.common.R.string.info_downloading_3dots);
        assertTrue(ShadowToast.showedToast(downloading));
        // Advances the main looper by a second so the service's foreground notification is posted
        // before its title is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(downloading, shadowOf(App.service(CloudService.class)).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // Reads the private field by reflection to keep the notification object itself, so its
        // progress can still be checked after the transfer ends; renaming that field breaks this
        // test.
        Field first = CloudService.class.getDeclaredField("foregroundNotification");
        first.setAccessible(true);
        NotificationCloudDownload tracked = (NotificationCloudDownload) first.get(App.service(CloudService.class));

        Activity events = App.drawer(main, R.id.events);
        RecyclerView cards = events.findViewById(R.id.recyclerView);
        // The receiving side asks before accepting; Allow lets the three files through.
        App.waitUntil("the receiver's question", () -> events.findViewById(R.id.btnAllow) != null);
        events.findViewById(R.id.btnAllow).performClick();
        // The summary on the CATCH event's card is read with EventsJobsTest's helpers;
        // App.services() must return true before the card is looked at.
        App.waitUntil("the three files caught", () -> App.services() && "Caught 3 files".equals(EventsJobsTest.text(EventsJobsTest.card(cards, EventType.CATCH), R.id.taskSummary)));
        // Read to the end and closed: the progress reached the notification, both are disposed, the service left the foreground and neither notification stays.
        App.waitUntil("the service out of the foreground", () -> App.services() && shadowOf(App.service(CloudService.class)).isForegroundStopped());
        assertEquals(100, tracked.getNotification().extras.getInt(Notification.EXTRA_PROGRESS));
        // No shown notification may still carry the downloading title.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            assertNotEquals(downloading, n.extras.getString(Notification.EXTRA_TITLE));
        }
    }

    /**
     * Depth-first search that visits children in index order and returns the first TextView whose
     * text equals the string, or null if none matches. contentEquals compares against any
     * CharSequence, styled text included.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Shares as another app does; returns the task's items as name/relative path/size once FindDeviceActivity was asked for. */
    private static List<String> share(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume, where the shared intent is
        // handled.
        Activity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        App.waitUntil("the share to finish", share::isFinishing);
        // getNextStartedActivity removes the intent it returns, so each share call sees its own
        // FindDeviceActivity request.
        Intent find = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FindDeviceActivity.class.getName(), find.getComponent().getClassName());
        assertEquals("discoverDevicesAction", find.getAction());
        List<String> items = new ArrayList<>();
        // The task id travels as the taskId extra, with -1 only as the default when it is missing;
        // the task is then looked up among the application's tasks to throw.
        for (FSItem item : CatchApplication.getApplication().getTaskToThrowById(find.getIntExtra("taskId", -1)).getAllFSItems()) {
            items.add(item.getName() + "/" + item.getRelPathWithFilename() + "/" + item.getSize());
        }
        return items;
    }
}
