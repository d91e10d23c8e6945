/*
 * Starts the app through its first-run screens and checks three values as the screens format them:
 * the toolbar's Wi-Fi IP, music track durations and file sizes in the app's sandbox folder. The
 * Wi-Fi info, media permissions, audio rows and sandbox files are all set before the start. The
 * helpers select a tab and find its fragment's list, scroll a position into view and read a text
 * view of that row.
 */
package com.zalrodor.common.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.fragments.LocalFilesFragment;
import com.zalrodor.catchapp.fragments.LocalMusicFragment;
import com.zalrodor.catchapp.tools.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import testsupport.App;
import testsupport.FakeMediaStore;

@RunWith(RobolectricTestRunner.class)
public class UtilsCommonRulesTest {

    /**
     * Selects the tab and idles so its fragment is attached, then returns that fragment's list. It
     * fails with an AssertionError if no fragment of the type is present.
     */
    private static RecyclerView tab(FragmentActivity main, int index, Class<? extends Fragment> type) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(index).select();
        App.idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return f.getView().findViewById(R.id.recyclerView);
        throw new AssertionError("no " + type);
    }

    /**
     * Scrolling and idling first matter because findViewHolderForAdapterPosition gives null for a
     * position that is not laid out.
     */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        App.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Adds a track to album "Live" (id 1), then writes its duration in a separate update, since
     * addAudio sets no duration column.
     */
    private static void audio(FakeMediaStore store, String name, int track, long durationMs) throws Exception {
        Uri uri = App.addAudio(store, name, "Live", 1, track, new byte[]{1});
        ContentValues duration = new ContentValues();
        duration.put(MediaStore.Audio.AudioColumns.DURATION, durationMs);
        RuntimeEnvironment.getApplication().getContentResolver().update(uri, duration, null, null);
    }

    @Test
    public void theIpTrackTimesAndFileSizesAsTheScreensShowThem() throws Exception {
        // A completed Wi-Fi connection with this address; the toolbar title is expected to show
        // it.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.10.203"));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        App.grantMedia();
        FakeMediaStore store = App.mediaStore();
        // 65,000 ms is 65 s, shown as "1:05".
        audio(store, "intro.mp3", 1, 65_000);
        // 3,725,999 ms shows as "1:02:05", i.e. 3,725 s (1 h 2 min 5 s). The extra 999 ms is
        // dropped, not rounded up to 1:02:06.
        audio(store, "suite.mp3", 2, 3_725_999);
        File sandbox = new File(FileManager.GetSandboxDir().getPath());
        sandbox.mkdirs();
        // 1,536 bytes is 1,536 / 1,024 = 1.5, shown as "1.5 KiB".
        try (FileOutputStream out = new FileOutputStream(new File(sandbox, "kb.bin"))) {
            out.write(new byte[1536]);
        }
        // 1,023 bytes is under 1,024, so it stays in bytes: "1023 B".
        try (FileOutputStream out = new FileOutputStream(new File(sandbox, "small.bin"))) {
            out.write(new byte[1023]);
        }
        FragmentActivity main = (FragmentActivity) App.startToMain();

        assertEquals("Your IP: 192.168.10.203", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());

        RecyclerView music = tab(main, 2, LocalMusicFragment.class);
        App.waitUntil("the album", () -> music.getAdapter().getItemCount() == 1);
        // Tapping the album opens it; the list then holds three rows, with the two tracks at
        // positions 1 and 2 in track order.
        row(music, 0).performClick();
        App.waitUntil("its tracks", () -> music.getAdapter().getItemCount() == 3);
        assertEquals("1:05", text(row(music, 1), R.id.trackTime));
        assertEquals("1:02:05", text(row(music, 2), R.id.trackTime));

        RecyclerView files = tab(main, 3, LocalFilesFragment.class);
        App.waitUntil("the app folder", () -> files.getAdapter().getItemCount() > 0);
        // Opens the app folder; its list then has three rows, with the two files at positions 1
        // and 2 in name order.
        row(files, 0).performClick();
        App.waitUntil("its files", () -> files.getAdapter().getItemCount() == 3);
        List<String> sizes = new ArrayList<>();
        // Each entry joins a row's name and info text, the info holding the formatted size.
        for (int i = 1; i < 3; i++) sizes.add(text(row(files, i), R.id.name) + " " + text(row(files, i), R.id.info));
        assertEquals(List.of("kb.bin 1.5 KiB", "small.bin 1023 B"), sizes);
    }
}
