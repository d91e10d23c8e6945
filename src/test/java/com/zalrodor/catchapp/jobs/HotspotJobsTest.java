/*
 * Robolectric tests of the hotspot screen, reached two ways: from the main screen's drawer, and
 * from the device search that sharing opens when the active network has no capabilities. Both wait
 * through devices for the hotspot list to show one entry and then tap it. From the drawer, the tap
 * opens device management, and the turn-off button clears the hotspot reservation. From the
 * search, the tap returns RESULT_OK through the search to finish the share, and images then
 * confirms that the picture reached the gallery a second time.
 */
package com.zalrodor.catchapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.FindDeviceActivity;
import com.zalrodor.catchapp.activities.HotspotActivity;
import com.zalrodor.catchapp.activities.ManageDeviceActivity;
import com.zalrodor.catchapp.activities.ShareActivity;
import com.zalrodor.common.network.receivers.NetworkStateReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import testsupport.App;
import testsupport.FakeMediaStore;

@RunWith(RobolectricTestRunner.class)
public class HotspotJobsTest {

    /**
     * Polls until the list exists and its adapter holds exactly one row, then looks the list up
     * again, because the view may not exist yet when polling begins.
     */
    private static ListView devices(Activity hotspot) {
        App.waitUntil("hotspot and this device listed", () -> {
            ListView list = hotspot.findViewById(R.id.listview);
            return list != null && list.getAdapter().getCount() == 1;
        });
        return hotspot.findViewById(R.id.listview);
    }

    /**
     * Counts gallery images whose display name matches exactly. Try-with-resources closes the
     * cursor.
     */
    private static int images(String name) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.MediaColumns.DISPLAY_NAME + " = ?", new String[]{name}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void hotspotFromTheDrawerListsDevicesAndTurnsOff() throws Exception {
        App.grant(Manifest.permission.NEARBY_WIFI_DEVICES);
        Activity hotspot = App.drawer(App.startToMain(), R.id.hotspot);
        assertEquals(HotspotActivity.class, hotspot.getClass());
        ListView list = devices(hotspot);
        // The info text must name a network with four digits after the prefix and an eight-digit
        // password, on two lines.
        assertTrue(((TextView) hotspot.findViewById(R.id.hotspotInfo)).getText().toString()
                .matches("Network: AndroidShare_\\d{4}\nPassword: \\d{8}"));

        // Tapping the single listed device opens device management.
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(ManageDeviceActivity.class, App.next().getClass());

        hotspot.findViewById(R.id.btnTurnOff).performClick();
        // Turning the hotspot off clears the reservation held by the network-state receiver and
        // finishes the screen.
        assertNull(NetworkStateReceiver.getInstance().getHotspotReservation());
        assertTrue(hotspot.isFinishing());
    }

    @Test
    public void hotspotFromTheNoConnectionScreenSendsTheTask() throws Exception {
        App.grantMedia();
        App.grant(Manifest.permission.NEARBY_WIFI_DEVICES);
        FakeMediaStore store = App.mediaStore();
        // A three-byte image in the fake store. It is one of the two copies the test expects at
        // the end.
        Uri image = App.addImage(store, "sun.jpg", new byte[]{7, 7, 7}, 1000);
        App.startToMain();
        App.trustThisDevice();
        // Wi-Fi goes away: the device search offers the hotspot.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        Robolectric.buildActivity(ShareActivity.class, new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, image)).setup();
        // The share screen starts the search by itself. Waiting for a pending start keeps the test
        // from taking an activity before it is launched.
        App.waitUntil("device search", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity find = App.next();
        assertEquals(FindDeviceActivity.class, find.getClass());

        find.findViewById(R.id.btnOpenHotspot).performClick();
        // The button asks for the hotspot with a result. That request's intent builds the hotspot
        // screen, so the screen gets exactly what the search sent.
        Intent asked = shadowOf(find).getNextStartedActivityForResult().intent;
        Activity hotspot = Robolectric.buildActivity(HotspotActivity.class, asked).setup().get();
        ListView list = devices(hotspot);
        list.getAdapter().getView(0, null, list).performClick();
        // Picking the device finishes the hotspot screen with RESULT_OK. Robolectric does not
        // route that result back by itself, so the next lines deliver it to the search by hand,
        // and the search then finishes.
        assertTrue(hotspot.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(hotspot).getResultCode());
        shadowOf(find).receiveResult(asked, Activity.RESULT_OK, null);
        assertTrue(find.isFinishing());

        // The image arrives and goes into the gallery beside the original.
        App.waitUntil("the image received", () -> App.services() && images("sun.jpg") == 2);
        // Releases the hotspot that this test opened.
        NetworkStateReceiver.getInstance().turnOffHotspot();
    }
}
