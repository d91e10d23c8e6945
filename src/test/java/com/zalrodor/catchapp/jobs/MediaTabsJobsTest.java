/*
 * Drives the main screen's three media tabs under Robolectric. Each test seeds a fake MediaStore
 * through the testsupport App helpers, starts the main activity and then acts on its views as a
 * person would. The tab and grid helpers reach a tab by searching the support fragment manager for
 * the fragment's class. Asynchronous loads are awaited with App.waitUntil before anything is
 * asserted. Results are read back through views, started intents, the Robolectric MediaPlayer
 * shadow and the content resolver, the last through name.
 */
package com.zalrodor.catchapp.jobs;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.ShowMediaFileActivity;
import com.zalrodor.catchapp.fragments.LocalImagesFragment;
import com.zalrodor.catchapp.fragments.LocalMusicFragment;
import com.zalrodor.catchapp.fragments.LocalVideosFragment;
import com.zalrodor.catchapp.fragments.ShowMediaFileFragment;
import com.zalrodor.catchapp.tools.PermissionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import testsupport.App;
import testsupport.FakeMediaStore;

/** Jobs on this phone's media: the images, videos and music tabs, and their media permission. */
@RunWith(RobolectricTestRunner.class)
public class MediaTabsJobsTest {

    /** The grid pages in on scroll; a tap opens the preview, a swipe shows the next, its buttons share, rename and delete it. */
    @Test
    public void imagesTab() throws Exception {
        FakeMediaStore store = App.mediaStore();
        // The array has 62 slots so that index i holds img{i}; slot 0 stays unused.
        Uri[] uris = new Uri[62];
        // Image i holds the single byte i and has date 1000 + i, so img61 is the newest.
        for (int i = 1; i <= 61; i++) uris[i] = App.addImage(store, "img" + i + ".jpg", new byte[]{(byte) i}, 1000 + i);
        App.grantMedia();
        FragmentActivity main = (FragmentActivity) App.startToMain();
        RecyclerView grid = grid(main, LocalImagesFragment.class);
        // With 61 images, the first load stops at 60; the 61st only arrives once the grid scrolls
        // to its last loaded cell.
        App.waitUntil("first page", () -> grid.getAdapter().getItemCount() == 60);
        grid.scrollToPosition(59);
        App.waitUntil("next page", () -> grid.getAdapter().getItemCount() == 61);

        grid.scrollToPosition(0);
        App.idle();
        // Position 0 is img61 (the title check below proves it), so the grid lists the largest
        // date first.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // App.next hands back the activity that the tap started.
        Activity preview = App.next();
        assertEquals(ShowMediaFileActivity.class, preview.getClass());
        TextView title = preview.findViewById(R.id.fileName);
        assertEquals("img61.jpg", title.getText().toString());
        ((ViewPager2) preview.findViewById(R.id.viewPager)).setCurrentItem(1);
        App.idle();
        // Page 1 of the preview is img60, so the preview pages follow the grid's newest-first
        // order.
        assertEquals("img60.jpg", title.getText().toString());

        preview.findViewById(R.id.shareBtn).performClick();
        // Sharing starts a chooser; the real share intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream must be the shown image, img60, whose Uri sits in uris[60].
        assertEquals(uris[60], share.getParcelableExtra(Intent.EXTRA_STREAM));

        preview.findViewById(R.id.renameBtn).performClick();
        App.idle();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.newName)).setText("holiday");
        // Only "holiday" was typed, yet the stored name below is holiday.jpg, so the rename keeps
        // the original extension.
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals("holiday.jpg", name(uris[60]));
        assertEquals("holiday.jpg", title.getText().toString());

        preview.findViewById(R.id.deleteBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        // Once the row is deleted, the query finds nothing and name returns null.
        assertEquals(null, name(uris[60]));
        // After a delete the preview moves on to the next older image, img59.
        assertEquals("img59.jpg", title.getText().toString());
        // The grid drops from 61 cells back to 60.
        assertEquals(60, grid.getAdapter().getItemCount());
    }

    /** A video opens in the media3 player with its time bar; play starts it; a swipe plays the next. */
    @Test
    public void videosTab() throws Exception {
        FakeMediaStore store = App.mediaStore();
        // clip2 has the later date (1002 against 1001), so it takes grid position 0 and is the
        // first page the preview shows.
        Uri older = App.addVideo(store, "clip1.mp4", new byte[]{1}, 1001);
        Uri newer = App.addVideo(store, "clip2.mp4", new byte[]{2}, 1002);
        App.grantMedia();
        FragmentActivity main = (FragmentActivity) App.startToMain();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        RecyclerView grid = grid(main, LocalVideosFragment.class);
        App.waitUntil("videos", () -> grid.getAdapter().getItemCount() == 2);
        View cell = grid.findViewHolderForAdapterPosition(0).itemView;
        // Video cells show a play icon over the thumbnail.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.playIco).getVisibility());
        cell.performClick();
        FragmentActivity preview = (FragmentActivity) App.next();
        PlayerView first = page(preview, newer);
        // exo_play_pause is media3's own play/pause control inside the PlayerView.
        first.findViewById(R.id.exo_play_pause).performClick();
        assertTrue(first.getPlayer().getPlayWhenReady());
        ((ViewPager2) preview.findViewById(R.id.viewPager)).setCurrentItem(1);
        App.idle();
        // The next page starts playing by itself after the swipe; nothing is pressed on it.
        assertTrue(page(preview, older).getPlayer().getPlayWhenReady());
    }

    /** The shown page's player view, after checking that it is set up on this video with its time bar. */
    private static PlayerView page(FragmentActivity preview, Uri uri) {
        // ViewPager2 keeps pages next to the shown one created, so only the resumed
        // ShowMediaFileFragment counts as the shown page.
        for (Fragment f : preview.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof ShowMediaFileFragment) || !f.isResumed()) continue;
            PlayerView view = f.getView().findViewById(R.id.playerView);
            // The player's current media item must point at the expected video; the time bar must
            // be visible and the image view hidden.
            assertEquals(uri, view.getPlayer().getCurrentMediaItem().localConfiguration.uri);
            assertEquals(View.VISIBLE, f.getView().findViewById(R.id.exo_progress).getVisibility());
            assertEquals(View.GONE, f.getView().findViewById(R.id.imageView).getVisibility());
            return view;
        }
        // Reached when no resumed page exists.
        throw new AssertionError("no page shows " + uri);
    }

    /** Albums, an album's tracks under the up row; a track plays, pauses, resumes; the up row stops it. */
    @Test
    public void musicTab() throws Exception {
        // Earlier tests' discovery timeouts (3 s each) may still queue on AsyncTask's process-wide serial executor.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        FakeMediaStore store = App.mediaStore();
        // The album Alpha gets two tracks (a1 and a2) and Beta gets one (b1).
        Uri a1 = App.addAudio(store, "a1.mp3", "Alpha", 1, 1, new byte[]{1});
        App.addAudio(store, "a2.mp3", "Alpha", 1, 2, new byte[]{2});
        App.addAudio(store, "b1.mp3", "Beta", 2, 1, new byte[]{3});
        // Every MediaPlayer source reports a 60-second duration and no preparation delay, so
        // playback can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The one-slot array lets the listener lambda store the shadow of the most recently
        // created MediaPlayer for the test to read.
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = shadow);
        App.grantMedia();
        FragmentActivity main = (FragmentActivity) App.startToMain();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(2).select();
        RecyclerView list = grid(main, LocalMusicFragment.class);
        // The first level lists one row per album, so 2 rows here.
        App.waitUntil("albums", () -> list.getAdapter().getItemCount() == 2);

        tapRow(list, 0);
        assertEquals("Alpha", ((TextView) main.findViewById(R.id.curAlbumName)).getText().toString());
        // Inside Alpha the list shows 3 rows: the up row at 0, then the album's two tracks.
        assertEquals(3, list.getAdapter().getItemCount());
        // Row 1 is the first track, a1, which the next lines expect to be the one playing.
        tapRow(list, 1);
        assertEquals(a1, player[0].getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_audio_player).getVisibility());
        assertEquals("Alpha", ((TextView) main.findViewById(R.id.albumName)).getText().toString());

        View play = main.findViewById(R.id.playBtn);
        // The same play button toggles between pause and resume.
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player[0].getState());
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());

        // Row 0 is the up row; tapping it leaves the album and stops playback.
        tapRow(list, 0);
        // After the up row the player is expected in the IDLE state and the player panel is
        // hidden.
        assertEquals(ShadowMediaPlayer.State.IDLE, player[0].getState());
        assertEquals(View.GONE, main.findViewById(R.id.fragment_audio_player).getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        // Back at the album level, the current-album label is cleared and the 2 album rows are
        // listed again.
        assertEquals("", ((TextView) main.findViewById(R.id.curAlbumName)).getText().toString());
    }

    /**
     * The first idle lets the list lay out its view holders; the second lets the click's effects
     * run before the caller asserts.
     */
    private static void tapRow(RecyclerView list, int position) {
        App.idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        App.idle();
    }

    /** A tab without access shows its no-permission view until the person allows it; once refused for good, Allow opens the settings. */
    @Test
    public void permissions() throws Exception {
        // Tabs of earlier tests' activities, never destroyed, would answer too in this process-wide registry.
        ReflectionHelpers.setField(PermissionHelper.getInstance(), "permissionHandlers", new ArrayList<>());
        FakeMediaStore store = App.mediaStore();
        App.addImage(store, "img.jpg", new byte[]{1}, 1001);
        App.addVideo(store, "clip.mp4", new byte[]{2}, 1002);
        // grantMedia is not called here, so the app starts without media access.
        FragmentActivity main = (FragmentActivity) App.startToMain();
        View images = tab(main, LocalImagesFragment.class), videos = tab(main, LocalVideosFragment.class);
        // Without access, no tab has a recyclerView; each shows its no-permission view.
        assertEquals(null, images.findViewById(R.id.recyclerView));
        assertEquals(null, videos.findViewById(R.id.recyclerView));

        // The first start asked for media access; the person allows images only.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, asked[0]);
        // The four results match the first four requested permissions; only the first, images, is
        // granted.
        answer(main, asked, PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_DENIED);
        App.waitUntil("images", () -> ((RecyclerView) images.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 1);
        assertEquals(null, videos.findViewById(R.id.recyclerView));

        // The videos tab's allow button asks again, this time with video first.
        videos.findViewById(R.id.allowAccessBtn).performClick();
        asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_MEDIA_VIDEO, asked[0]);
        answer(main, asked, PERMISSION_GRANTED);
        App.waitUntil("videos", () -> ((RecyclerView) videos.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 1);

        View music = tab(main, LocalMusicFragment.class);
        music.findViewById(R.id.allowAccessBtn).performClick();
        // The music tab's request is refused.
        answer(main, shadowOf(main).getLastRequestedPermission().requestedPermissions, PERMISSION_DENIED);
        // A second tap after the refusal opens the app's details settings instead of asking again.
        music.findViewById(R.id.allowAccessBtn).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(null, music.findViewById(R.id.recyclerView));
    }

    /**
     * Each permission whose result is granted is granted in the shadow first, so the app's own
     * permission checks agree with the results it is given. The results are then delivered
     * straight to the activity, and the main looper is idled.
     */
    private static void answer(Activity activity, String[] permissions, int... results) {
        for (int i = 0; i < results.length; i++) if (results[i] == PERMISSION_GRANTED) App.grant(permissions[i]);
        activity.onRequestPermissionsResult(15355, permissions, results);
        App.idle();
    }

    /**
     * Returns the row's display name, or null when the Uri has no row (for example after a
     * delete). try-with-resources closes the cursor.
     */
    private static String name(Uri uri) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static RecyclerView grid(FragmentActivity main, Class<? extends Fragment> type) {
        return tab(main, type).findViewById(R.id.recyclerView);
    }

    /**
     * Returns the view of the first fragment of that class, and fails the test if there is none.
     */
    private static View tab(FragmentActivity main, Class<? extends Fragment> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return f.getView();
        throw new AssertionError("no " + type);
    }
}
