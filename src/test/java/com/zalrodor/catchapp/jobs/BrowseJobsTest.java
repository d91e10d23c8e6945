/*
 * Browses this device from itself over the loopback. The tests cover opening a session the browsed
 * side must allow, moving through folders and refreshing, thumbnails, downloading a selection with
 * per-row progress, opening a remote file through the cache, and a refused request. storage()
 * fills a fake document provider with a Music tree and a Saved folder, grants both trees and makes
 * Saved the folder downloads go to; most tests call it before reaching the main screen. The
 * helpers turn the RecyclerView rows, the path line and the latest dialog into strings the asserts
 * compare. Most waits go through App.waitUntil; await is the exception, polling without touching
 * the main looper so that queued progress updates can later be replayed one task at a time.
 */
package com.zalrodor.catchapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.BrowseDeviceActivity;
import com.zalrodor.catchapp.enums.events.EventType;
import com.zalrodor.catchapp.tools.FileManager;
import com.zalrodor.catchapp.tools.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import testsupport.App;
import testsupport.FakeDocs;
import testsupport.FakeMediaStore;

@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {
    /**
     * The Robolectric application, used for the content resolver, the cache dir and the saving
     * folder setting.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The browsed side's storage: a granted folder Music (Album/track.txt, notes.txt, big.txt) and the saving folder Saved. */
    private void storage() throws Exception {
        FakeDocs.register();
        FakeDocs.write("Music/Album/track.txt", "t");
        FakeDocs.write("Music/notes.txt", "n");
        // 300000 NUL chars replaced with 'x' make a 300000-byte file, which the download test
        // expects to show progress strictly between 0 and 100.
        FakeDocs.write("Music/big.txt", new String(new char[300000]).replace('\0', 'x'));
        FakeDocs.write("Saved/kept.txt", "k");
        for (String folder : new String[]{"Music", "Saved"}) {
            // Read and write are granted on both trees: the browsed side lists and reads Music,
            // and downloads are written into Saved.
            context.getContentResolver().takePersistableUriPermission(FakeDocs.tree(folder), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // Downloads end up under Saved; the download test finds them in Saved/Documents.
        Settings.setOtherFormatsSavingPath(context, FakeDocs.tree("Saved").toString());
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A real 8×8 PNG, so an image thumbnail can be decoded from it.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** The texts the list's rows show in these views, top down. */
    private static List<String> texts(RecyclerView list, int... ids) {
        View root = list.getRootView();
        // Measures and lays out the whole window at 1080×1920 first; without a layout pass the
        // RecyclerView may have no child rows to read.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : ids) {
                TextView text = list.getChildAt(i).findViewById(id);
                // Rows without a view of that id add nothing, so the result can be shorter than
                // rows × ids.
                if (text != null) texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    private static List<String> names(RecyclerView list) {
        return texts(list, R.id.name);
    }

    private static ProgressBar bar(RecyclerView list, String name) {
        return App.row(list, name).findViewById(R.id.progress);
    }

    /** Pull to refresh: what the spinner calls when a pull is let go (Robolectric draws no frames to run its animation). */
    private static void pullToRefresh(RecyclerView list) throws Exception {
        View swipe = list;
        while (!(swipe instanceof SwipeRefreshLayout)) swipe = (View) swipe.getParent();
        // Reads the private listener field by reflection and calls onRefresh directly, so this
        // depends on that field's name in the library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private static String path(Activity browse) {
        return ((TextView) browse.findViewById(R.id.curFullPath)).getText().toString();
    }

    /** Waits without running the main looper (what it would run is looked at afterwards). */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 s, then fails with the name of what it waited for.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
        }
    }

    /** Taps the devices screen's row of this name, if it shows. */
    private static boolean tapDevice(ListView devices, String name) {
        for (int i = 0; i < devices.getAdapter().getCount(); i++) {
            // Builds each row from the adapter, so a row is found even before the ListView has
            // laid it out; performClick returns true only when a listener ran, and false lets the
            // caller's wait keep polling.
            View row = devices.getAdapter().getView(i, null, devices);
            TextView text = row.findViewById(R.id.deviceName);
            if (text != null && name.contentEquals(text.getText())) return row.performClick();
        }
        return false;
    }

    @Test
    public void openSessionAsksTheBrowsedSideAndListsItsCategories() throws Exception {
        App.grantMedia();
        FakeMediaStore store = App.mediaStore();
        App.addImage(store, "a.jpg", png(), 1000);
        App.addVideo(store, "v.mp4", new byte[]{4, 5}, 1000);
        storage();
        File sandbox = new File(FileManager.GetSandboxDir().getPath(), "caught.txt");
        sandbox.getParentFile().mkdirs();
        new FileOutputStream(sandbox).close();
        Activity main = App.startToMain();

        BrowseDeviceActivity browse = App.browseThisDevice(main);
        RecyclerView cards = App.drawer(main, R.id.events).findViewById(R.id.recyclerView);
        // The request shows on this device's own events screen, since the browsing and browsed
        // sides are the same device.
        App.waitUntil("the browse request", () -> texts(cards, R.id.infoShort).contains("Wants to browse your files"));
        App.answerBrowse(main, R.id.btnAllow);
        RecyclerView list = browse.findViewById(R.id.recyclerView);
        App.waitForCategories(browse);
        // Six categories, in this order, one row each.
        assertEquals(Arrays.asList("Albums", "Images", "Video", "Music", "Caught files", "App folder"), names(list));
        assertEquals("Categories", path(browse));
        App.waitUntil("the browse event", () -> texts(cards, R.id.taskSummary).contains("Browsing this device"));
    }

    @Test
    public void browseOpensFoldersGoesUpAndRefreshes() throws Exception {
        storage();
        Activity main = App.startToMain();
        // Started from Manage device: the devices screen lists this device, found by discovery.
        ListView devices = App.drawer(main, R.id.devices).findViewById(android.R.id.list);
        // Polled, because discovery lists this device only after some time; tapDevice returns
        // false until its row exists.
        App.waitUntil("this device listed", () -> tapDevice(devices, Settings.getDeviceName(main)));
        Activity manage = App.next();
        manage.findViewById(R.id.browse_device).findViewById(R.id.root).performClick();
        BrowseDeviceActivity browse = (BrowseDeviceActivity) App.next();
        App.answerBrowse(main, R.id.btnAllow);
        App.waitForCategories(browse);
        RecyclerView list = browse.findViewById(R.id.recyclerView);

        App.open(list, "Music", "notes.txt");
        // The '..' row leads, followed by the folder's entries in name order.
        assertEquals(Arrays.asList("..", "Album", "big.txt", "notes.txt"), names(list));
        assertEquals("Music", path(browse));
        App.open(list, "Album", "track.txt");
        assertEquals(Arrays.asList("..", "track.txt"), names(list));
        assertEquals("Music/Album", path(browse));
        App.open(list, "..", "notes.txt");
        assertEquals("Music", path(browse));

        // Written straight into the provider, so only a refresh brings it into the listing.
        FakeDocs.write("Music/new.txt", "w");
        pullToRefresh(list);
        App.waitUntil("the new file", () -> names(list).contains("new.txt"));
        assertEquals(Arrays.asList("..", "Album", "big.txt", "new.txt", "notes.txt"), names(list));
        // Back from Music returns to the categories, as the path line confirms.
        browse.onBackPressed();
        App.waitUntil("the categories again", () -> names(list).contains("Caught files"));
        assertEquals("Categories", path(browse));
    }

    @Test
    public void thumbnailsOfRemoteImagesShowInTheList() throws Exception {
        App.grantMedia();
        App.addImage(App.mediaStore(), "a.jpg", png(), 1000);
        BrowseDeviceActivity browse = App.openBrowseSession(App.startToMain());
        RecyclerView list = browse.findViewById(R.id.recyclerView);
        App.open(list, "Images", "a.jpg");

        ImageView icon = App.row(list, "a.jpg").findViewById(R.id.icon);
        // The thumbnail is decoded into a BitmapDrawable, and exactly one file is written under
        // files/thumbnails.
        App.waitUntil("the thumbnail", () -> icon.getDrawable() instanceof BitmapDrawable);
        assertEquals(1, new File(browse.getFilesDir(), "thumbnails").list().length);
    }

    @Test
    public void downloadSelectionLandsInTheSavingFolderWithEachRowsProgress() throws Exception {
        storage();
        // A pipe: reading it waits until something writes, so its download is still going when cancelled.
        new ProcessBuilder("mkfifo", new File(FakeDocs.base(), "Music/slow.txt").getPath()).start().waitFor();
        Activity main = App.startToMain();
        BrowseDeviceActivity browse = App.openBrowseSession(main);
        RecyclerView list = browse.findViewById(R.id.recyclerView);
        App.open(list, "Music", "notes.txt");
        App.longPress(list, "notes.txt");
        App.row(list, "big.txt").performClick();
        App.actionItem(browse, R.id.download);

        // The files land on the loopback's thread; the rows' progress is then replayed on the main looper.
        File notes = new File(FakeDocs.base(), "Saved/Documents/notes.txt"), big = new File(FakeDocs.base(), "Saved/Documents/big.txt");
        // await rather than App.waitUntil, so the main looper keeps the queued progress updates
        // for the loop below.
        await("the browsed side's sending", () -> shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .anyMatch(i -> "sendFilesAction".equals(i.getAction())));
        App.services();
        await("the files", () -> notes.exists() && big.length() == 300000);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (bar(list, "big.txt").getVisibility() != View.VISIBLE && !looper.isIdle()) looper.runOneTask();
        assertEquals(View.VISIBLE, bar(list, "big.txt").getVisibility());
        assertTrue(bar(list, "big.txt").getProgress() > 0 && bar(list, "big.txt").getProgress() < 100);
        // When the rest of the queue has run, the bar is hidden as INVISIBLE rather than GONE, so
        // the row keeps its height.
        App.waitUntil("the progress cleared", () -> bar(list, "big.txt").getVisibility() == View.INVISIBLE);
        assertEquals(View.INVISIBLE, bar(list, "notes.txt").getVisibility());
        assertEquals("n", new String(Files.readAllBytes(notes.toPath())));
        assertEquals(300000, big.length());

        // Each side on its own card: the downloading side caught the two files, the browsed side's session gave them.
        RecyclerView cards = App.drawer(main, R.id.events).findViewById(R.id.recyclerView);
        // The card lookup and text helpers are shared with EventsJobsTest.
        App.waitUntil("the caught card", () -> "Caught 2 files".equals(EventsJobsTest.text(EventsJobsTest.card(cards, EventType.CATCH), R.id.taskSummary)));
        // Each item is the save path, shown as Internal storage followed by the path inside the
        // granted tree, and then its result; newest first, so big.txt, downloaded second, comes
        // first.
        assertEquals(Arrays.asList("Internal storage/Saved/Documents/big.txt: Done.", "Internal storage/Saved/Documents/notes.txt: Done."), items(cards, EventType.CATCH));
        assertEquals(Arrays.asList("Downloaded: Internal storage/Music/big.txt: Done.", "Downloaded: Internal storage/Music/notes.txt: Done."), items(cards, EventType.BROWSING_ME));

        // A running download cancelled from its card ends both sides as cancelled.
        App.longPress(list, "slow.txt");
        App.actionItem(browse, R.id.download);
        // Two cards already exist, so a third card means the new download is running; it is taken
        // by index 2 next.
        App.waitUntil("the running download's card", () -> App.services() && texts(cards, R.id.taskSummary).size() == 3);
        cards.getChildAt(2).findViewById(R.id.btnCancel).performClick();
        // After the cancel tap, writing to the pipe releases the browsed side's blocked read, so
        // the transfer ends with the cancel recorded; as a daemon thread it cannot hold the JVM if
        // opening the pipe blocks.
        Thread writer = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(new File(FakeDocs.base(), "Music/slow.txt"))) {
                out.write(1);
            } catch (Exception ignored) {
            }
        });
        writer.setDaemon(true);
        writer.start();
        // Both sides end as cancelled: this card reads Cancelled., and the browsed side's newest
        // item, checked next, does too.
        App.waitUntil("the cancelled card", () -> texts(cards, R.id.taskSummary).equals(Arrays.asList("Browsing this device", "Caught 2 files", "Cancelled.")));
        assertEquals("Downloaded: Internal storage/Music/slow.txt: Cancelled.", items(cards, EventType.BROWSING_ME).get(0));
    }

    /** The items the first card of this type lists ("path: result"), newest first; the card is expanded to read them and closed again. */
    private static List<String> items(RecyclerView cards, EventType type) {
        View card = EventsJobsTest.card(cards, type);
        // Expands the card, reads the items and collapses it again, so the card is left as it was
        // found for the next call.
        card.findViewById(R.id.btnExpand).performClick();
        App.idle();
        ViewGroup items = card.findViewById(R.id.items);
        List<String> texts = new ArrayList<>();
        // Joins each item's save path and result text, e.g. "Internal storage/Music/notes.txt:
        // Done.".
        for (int i = 0; i < items.getChildCount(); i++) texts.add(EventsJobsTest.text(items.getChildAt(i), R.id.savePath) + ": " + EventsJobsTest.text(items.getChildAt(i), R.id.txtError));
        card.findViewById(R.id.btnExpand).performClick();
        App.idle();
        return texts;
    }

    @Test
    public void openRemoteFileDownloadsIntoTheCacheThenUsesTheCachedCopy() throws Exception {
        storage();
        BrowseDeviceActivity browse = App.openBrowseSession(App.startToMain());
        RecyclerView list = browse.findViewById(R.id.recyclerView);
        App.open(list, "Music", "notes.txt");
        // The remote file is cached under its own name in the app's cache dir.
        File cached = new File(context.getCacheDir(), "notes.txt");

        App.row(list, "notes.txt").performClick();
        App.waitUntil("the file opened", () -> App.services() && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertOpened("n");
        assertTrue(cached.exists());

        // Same name and size: the cached copy opens at once, without a download.
        FakeDocs.write("Music/notes.txt", "m");
        App.row(list, "notes.txt").performClick();
        // Checked right after the click with no wait, so the cached copy has already been handed
        // to the viewer.
        assertOpened("n");
        // Another size: downloaded again.
        FakeDocs.write("Music/notes.txt", "mm");
        pullToRefresh(list);
        App.waitUntil("the new size", () -> App.row(list, "notes.txt") != null && "2 B".equals(((TextView) App.row(list, "notes.txt").findViewById(R.id.info)).getText().toString()));
        App.row(list, "notes.txt").performClick();
        App.waitUntil("the file opened again", () -> App.services() && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertOpened("mm");
    }

    private void assertOpened(String text) throws Exception {
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The opened intent must be ACTION_VIEW with type text/plain; reading its URI through the
        // content resolver gives the bytes that were opened.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        try (java.io.InputStream in = context.getContentResolver().openInputStream(view.getData())) {
            assertEquals(text, new String(in.readAllBytes()));
        }
    }

    @Test
    public void aRefusedBrowseTellsWhyAndClosesTheBrowseScreen() throws Exception {
        Activity main = App.startToMain();
        BrowseDeviceActivity browse = App.browseThisDevice(main);
        // While the request is pending, the dialog shows the waiting note naming this device.
        App.waitUntil("the waiting note", () -> ("Waiting for " + Settings.getDeviceName(main) + " to allow browsing.").equals(message()));
        App.answerBrowse(main, R.id.btnNotNow);
        App.waitUntil("the refusal", () -> App.services() && "The other device refused the request.".equals(message()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertTrue(browse.isFinishing());
    }

    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A missing or dismissed dialog gives null, which the callers' equals checks read as
        // false.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
