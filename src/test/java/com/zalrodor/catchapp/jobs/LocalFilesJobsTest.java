/*
 * Robolectric tests of the main screen's local tabs. The files tab browses the saving folder, the
 * app's sandbox folder and folders added through the system picker. The images, videos and music
 * tabs use a selection mode to delete, share and rename. Content comes from fake document and
 * media providers, filled before the main screen starts. Helpers shared by both tests find
 * fragments and rows, force a layout so names reflects the current data, and drive the selection
 * action bar (reached by reflection) and the dialogs it raises. Each helper that acts idles the
 * main looper afterward, so the next assertion sees the result.
 */
package com.zalrodor.catchapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.fragments.LocalFilesFragment;
import com.zalrodor.catchapp.fragments.LocalImagesFragment;
import com.zalrodor.catchapp.fragments.LocalMusicFragment;
import com.zalrodor.catchapp.fragments.LocalVideosFragment;
import com.zalrodor.catchapp.fragments.RefreshableListFragment;
import com.zalrodor.catchapp.tools.FileManager;
import com.zalrodor.catchapp.tools.Settings;
import com.zalrodor.common.filehelper.tools.FilesObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testsupport.App;
import testsupport.FakeDocs;
import testsupport.FakeMediaStore;

/**
 * A fixed tall phone screen, so every row of these short lists is laid out and can be found as a
 * child view, which names depends on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h914dp")
public class LocalFilesJobsTest {

    @Test
    public void filesTabShowsFoldersOpensGoesUpOpensAFileGrantsAndRevokes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FakeDocs.register();
        FakeDocs.write("Saved/kept.txt", "k");
        FakeDocs.write("Music/Album/track.txt", "t");
        FakeDocs.write("Music/notes.txt", "n");
        // The saving folder a person chose earlier, and a file the app caught into its own folder.
        Uri saved = FakeDocs.tree("Saved");
        // A persisted read-write grant makes the saving folder accessible. It is also the one
        // grant expected to remain after the revoke at the end.
        context.getContentResolver().takePersistableUriPermission(saved, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Settings.setOtherFormatsSavingPath(context, saved.toString());
        // The sandbox may not exist yet, so its parent is created before the empty file.
        File caught = new File(FileManager.GetSandboxDir().getPath(), "caught.txt");
        caught.getParentFile().mkdirs();
        new FileOutputStream(caught).close();

        FragmentActivity main = (FragmentActivity) App.startToMain();
        RecyclerView list = filesTab(main);
        // The root shows the saving folder and the sandbox folder under display labels, then the
        // add entry last.
        assertEquals(Arrays.asList("Caught files", "App folder", "Add a folder"), names(list));
        // The saving folder holds the type folders the app made in it on the first start.
        tap(list, "Caught files");
        // The ".." entry heads every opened folder, and tapping it returns to the root listing.
        assertEquals(Arrays.asList("..", "Documents", "Movies", "Music", "Pictures", "kept.txt"), names(list));
        tap(list, "..");
        tap(list, "App folder");
        assertEquals(Arrays.asList("..", "caught.txt"), names(list));
        tap(list, "..");

        // Access to another folder: the system's folder picker answers with the folder the person picked.
        tap(list, "Add a folder");
        // The picker is started for a result. Its answer is delivered directly with the Music
        // tree's uri, after which that tree appears as its own root entry just above the add
        // entry.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(FakeDocs.tree("Music")));
        App.idle();
        assertEquals(Arrays.asList("Caught files", "App folder", "Music", "Add a folder"), names(list));

        tap(list, "Music");
        assertEquals(Arrays.asList("..", "Album", "notes.txt"), names(list));
        tap(list, "Album");
        assertEquals(Arrays.asList("..", "track.txt"), names(list));
        tap(list, "..");
        assertEquals(Arrays.asList("..", "Album", "notes.txt"), names(list));
        tap(list, "notes.txt");
        // Opening a file starts a view intent with a plain-text type, and its uri must read back
        // the file's content.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/plain", open.getType());
        try (InputStream in = context.getContentResolver().openInputStream(open.getData())) {
            assertEquals("n", new String(in.readAllBytes()));
        }
        tap(list, "..");
        assertEquals(Arrays.asList("Caught files", "App folder", "Music", "Add a folder"), names(list));

        // Moved away elsewhere, the folder shows as unavailable after a refresh and doesn't open; its access is revoked.
        assertTrue(new File(FakeDocs.base(), "Music").renameTo(new File(FakeDocs.base(), "Tunes")));
        fragment(main, LocalFilesFragment.class).onRefresh();
        // Tapping the unavailable entry opens nothing, so the root listing stays the same.
        tap(list, "Music (unavailable)");
        assertEquals(Arrays.asList("Caught files", "App folder", "Music (unavailable)", "Add a folder"), names(list));
        App.longPress(row(list, "Music (unavailable)"));
        // Revoking removes the entry and its persisted permission, leaving only the saving
        // folder's grant.
        action(fragment(main, LocalFilesFragment.class), R.id.revoke);
        yes();
        assertEquals(Arrays.asList("Caught files", "App folder", "Add a folder"), names(list));
        assertEquals(1, context.getContentResolver().getPersistedUriPermissions().size());
        assertEquals(saved, context.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    @Test
    public void selectionOnEveryTabDeletesRenamesSharesAndShowsItsSize() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FakeMediaStore store = App.mediaStore();
        // The two images are 3 and 4 bytes long, which gives the 7 B total that the bar shows once
        // both are selected.
        Uri a = App.addImage(store, "a.jpg", new byte[3], 2);
        App.addImage(store, "b.jpg", new byte[4], 1);
        Uri clip = App.addVideo(store, "clip.mp4", new byte[1], 1);
        Uri track = App.addAudio(store, "a1.mp3", "Alpha", 1, 1, new byte[1]);
        File sandbox = new File(FileManager.GetSandboxDir().getPath());
        sandbox.mkdirs();
        new FileOutputStream(new File(sandbox, "x.txt")).close();
        new FileOutputStream(new File(sandbox, "y.txt")).close();
        App.grantMedia();
        FragmentActivity main = (FragmentActivity) App.startToMain();

        // Images: a long press selects, a tap adds; the bar shows count and size; delete asks, then the system asks.
        LocalImagesFragment images = fragment(main, LocalImagesFragment.class);
        RecyclerView grid = images.getView().findViewById(R.id.recyclerView);
        // Media loads asynchronously, so each tab is polled until its adapter count matches.
        App.waitUntil("the images", () -> grid.getAdapter().getItemCount() == 2);
        App.longPress(cell(grid, 0));
        App.touch(cell(grid, 1), 0);
        App.waitUntil("the size", () -> "Selected: 2. Size: 7 B".equals(String.valueOf(actionMode(images).getSubtitle())));
        action(images, R.id.delete);
        assertEquals(context.getString(R.string.dlg_delete_files_body), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        yes();
        // The system's consent arrives as an intent-sender request. Answering it with RESULT_OK
        // lets the delete finish, which empties the grid and leaves no item for the first image's
        // uri.
        ShadowActivity.IntentSenderRequest consent = shadowOf(main).getLastIntentSenderRequest();
        shadowOf(main).callOnActivityResult(consent.requestCode, Activity.RESULT_OK, null);
        App.idle();
        assertEquals(0, grid.getAdapter().getItemCount());
        assertEquals(null, FilesObserver.getItem(context, a));

        // Videos: share the selection.
        LocalVideosFragment videos = fragment(main, LocalVideosFragment.class);
        RecyclerView videoGrid = videos.getView().findViewById(R.id.recyclerView);
        App.waitUntil("the video", () -> videoGrid.getAdapter().getItemCount() == 1);
        App.longPress(cell(videoGrid, 0));
        action(videos, R.id.share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Share starts a chooser, and the wrapped send intent carries the selected video's uri as
        // its stream.
        assertEquals(clip, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        // Music: rename a track; its extension stays.
        LocalMusicFragment music = fragment(main, LocalMusicFragment.class);
        RecyclerView albums = music.getView().findViewById(R.id.recyclerView);
        App.waitUntil("the album", () -> albums.getAdapter().getItemCount() == 1);
        // Once the album is opened, position 1 holds its track, which the long press then selects.
        cell(albums, 0).performClick();
        App.idle();
        App.longPress(cell(albums, 1));
        action(music, R.id.rename);
        // The rename field is prefilled with the name minus its extension, and the extension is
        // added back when the name is saved.
        assertEquals("a1", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.newName)).getText().toString());
        rename("song");
        assertEquals("song.mp3", FilesObserver.getItem(context, track).getName());

        // Files: an empty name is refused, a new one renames the file; delete asks first.
        RecyclerView list = filesTab(main);
        LocalFilesFragment files = fragment(main, LocalFilesFragment.class);
        tap(list, "App folder");
        assertEquals(Arrays.asList("..", "x.txt", "y.txt"), names(list));
        App.longPress(row(list, "x.txt"));
        action(files, R.id.rename);
        // An empty name keeps the dialog open with an error on its layout. The same dialog stays
        // the latest one, so the next rename call reuses it.
        AlertDialog dialog = rename("");
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.err_name_empty), ((TextInputLayout) dialog.findViewById(R.id.newNameLayout)).getError());
        rename("z.txt");
        // The renamed file keeps its row position, so z.txt is listed before y.txt.
        assertEquals(Arrays.asList("..", "z.txt", "y.txt"), names(list));
        App.longPress(row(list, "y.txt"));
        action(files, R.id.delete);
        yes();
        // A single confirmation removes y.txt from the sandbox on disk.
        assertEquals(Arrays.asList("z.txt"), Arrays.asList(sandbox.list()));
        // The folder stays open with the other file.
        assertEquals(Arrays.asList("..", "z.txt"), names(list));
    }

    /**
     * Selects the tab at index 3, which hosts the files fragment, and returns that fragment's
     * list.
     */
    static RecyclerView filesTab(FragmentActivity main) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(3).select();
        App.idle();
        return fragment(main, LocalFilesFragment.class).getView().findViewById(R.id.recyclerView);
    }

    /**
     * Returns the first attached fragment of the given class, and fails the test if none is
     * attached.
     */
    static <F extends Fragment> F fragment(FragmentActivity main, Class<F> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The names the list shows, top down. */
    static List<String> names(RecyclerView list) {
        // Lays the screen out now, at its own size, as the next frame would.
        View root = list.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        List<String> names = new ArrayList<>();
        // Only laid-out children count, so rows scrolled off screen are missing. A child without a
        // name view gives an empty string, which keeps indexes aligned with children.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name);
            names.add(name == null ? "" : name.getText().toString());
        }
        return names;
    }

    /**
     * Calls names only for its layout pass, so the holder for that adapter position is bound when
     * it is looked up.
     */
    static View cell(RecyclerView list, int position) {
        names(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Maps a name to the child at the same index, which works because names holds one entry per
     * child. When names repeat, indexOf picks the first. A missing name fails with the list that
     * was shown.
     */
    static View row(RecyclerView list, String name) {
        List<String> names = names(list);
        if (!names.contains(name)) throw new AssertionError(name + " is not in " + names);
        return list.getChildAt(names.indexOf(name));
    }

    /** Types the name into the rename dialog that shows and presses OK; returns the dialog. */
    static AlertDialog rename(String name) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.newName)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        return dialog;
    }

    /**
     * Clicks the named row, then lets the main looper run what the click posted.
     */
    static void tap(RecyclerView list, String name) {
        row(list, name).performClick();
        App.idle();
    }

    /** The selection's action bar (its menu items are what a person picks there). */
    static ActionMode actionMode(Fragment tab) {
        // Reads the private multi-choice listener of the shared list-fragment base, then that
        // listener's actionMode field. Any reflection failure becomes an assertion error, so the
        // test fails instead of throwing a checked exception.
        try {
            Field listener = RefreshableListFragment.class.getDeclaredField("multiChoiceModeListener");
            listener.setAccessible(true);
            Object callback = listener.get(tab);
            Field mode = callback.getClass().getDeclaredField("actionMode");
            mode.setAccessible(true);
            return (ActionMode) mode.get(callback);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Answers the dialog that shows with its positive button. */
    static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
    }

    static void action(Fragment tab, int itemId) {
        // performIdentifierAction returns false when no item with that id is invoked, and the
        // assertion turns that into a failure.
        assertTrue(actionMode(tab).getMenu().performIdentifierAction(itemId, 0));
        App.idle();
    }
}
