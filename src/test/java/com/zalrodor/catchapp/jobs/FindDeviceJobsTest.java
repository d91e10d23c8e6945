/*
 * Robolectric tests that drive the device-search screen, opened from the main screen's drawer, as
 * a person would. Saved devices go straight into the database first; the tests then wait for
 * discovery to add the running device itself, hold discovery's answer back to reach the
 * nobody-here screen, and feed addresses to the add-by-IP sheet. Each test starts from
 * App.startToMain() and polls with App.waitUntil, because discovery answers asynchronously. The
 * helpers save, names and enter are shared by the tests; enter returns the sheet so a test can
 * check whether it stayed open and which field shows an error.
 */
package com.zalrodor.catchapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.database.SQLiteController;
import com.zalrodor.catchapp.enums.DeviceTrustGroup;
import com.zalrodor.catchapp.models.NetworkDevice;
import com.zalrodor.catchapp.tools.Settings;
import com.zalrodor.catchcore.tools.CoreUtils;
import com.zalrodor.connectionlib.enums.AuthState;
import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.enums.DeviceType;
import com.zalrodor.connectionlib.interfaces.global.IDeviceFound;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import testsupport.App;

@RunWith(RobolectricTestRunner.class)
public class FindDeviceJobsTest {
    /**
     * Application context, used to read this device's name and the strings and colors that the
     * assertions compare against.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void findDevicesListsSavedThenFoundAndRefreshes() throws Exception {
        Activity main = App.startToMain();
        // One stored device per trust group. The expected list leaves out the blacklisted one and
        // puts the favorite before the known one.
        save("laptop", "Laptop", DeviceTrustGroup.KNOWN);
        save("tablet", "Tablet", DeviceTrustGroup.FAVORITE);
        save("pest", "Pest", DeviceTrustGroup.BLACKLISTED);
        Activity find = App.drawer(main, R.id.remoteFiles);
        ListView list = find.findViewById(R.id.list);
        // A count of 3 means the two listable saved devices plus this device, once it answers
        // discovery. The blacklisted device never counts.
        App.waitUntil("this device found", () -> list.getCount() == 3);
        assertEquals("Tablet Laptop " + Settings.getDeviceName(app), names(list));
        // Refresh drops the found device at once but keeps the saved ones. Right after the click
        // only the two saved names remain, until discovery answers again.
        find.findViewById(R.id.btnRefresh).performClick();
        assertEquals("Tablet Laptop", names(list));
        App.waitUntil("this device found again", () -> list.getCount() == 3);
        assertEquals("Tablet Laptop " + Settings.getDeviceName(app), names(list));
    }

    @Test
    public void nobodyHereWhenDiscoveryFindsNoneInTime() throws Exception {
        Activity main = App.startToMain();
        // The network is slow: the loopback's answer waits until released.
        CountDownLatch late = new CountDownLatch(1);
        // Registered before the screen opens, so this handler receives the found-device callback
        // and holds it on the latch. While it blocks, the screen has no answer and shows the
        // nobody-here layout.
        CatchApplication.getCallbackHandler().addDeviceFoundHandler(new IDeviceFound() {
            @Override
            public void DeviceWasFound(String id, ConnDeviceInfo info, int type) {
                try {
                    // Blocks the thread that delivers the callback until the finally block counts
                    // down. An interrupt just ends the wait.
                    late.await();
                } catch (InterruptedException ignored) {
                }
            }

            @Override
            public void DeviceWasNotFound(int error) {
            }
        });
        Activity find = App.drawer(main, R.id.remoteFiles);
        try {
            // The add-manually button exists only on the nobody-here layout, and the device list
            // is absent there.
            App.waitUntil("the nobody-here screen", () -> find.findViewById(R.id.btnAddManually) != null);
            assertNull(find.findViewById(R.id.list));
            find.findViewById(R.id.btnAddManually).performClick();
            App.idle();
            // Tapping the button opens a dialog that holds the IP field.
            assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.inputIp).isShown());
            ShadowDialog.getLatestDialog().dismiss();
        } finally {
            // Released in finally so that a failing assertion cannot leave the callback thread
            // blocked.
            late.countDown();
        }
        // The late answer brings the list back.
        App.waitUntil("the list with this device", () -> find.findViewById(R.id.list) != null
                && ((ListView) find.findViewById(R.id.list)).getCount() == 1);
    }

    @Test
    public void addDeviceByIpFindsOnlyThisDevice() throws Exception {
        Activity find = App.drawer(App.startToMain(), R.id.remoteFiles);
        ListView list = find.findViewById(R.id.list);
        // Only this device is known, so the list holds one row before any address is typed.
        App.waitUntil("this device found", () -> list.getCount() == 1);
        // The loopback address reaches this device, which is already listed. Its row is
        // highlighted with the selector color, and no second row is added.
        enter(find, "127.0.0.1", null);
        App.waitUntil("the highlight", () -> list.getChildAt(0).getBackground() instanceof ColorDrawable
                && ((ColorDrawable) list.getChildAt(0).getBackground()).getColor() == app.getColor(R.color.colorOnBackgroundSelector));
        assertEquals(1, list.getCount());
        // No device answers at this address, so the flow ends in an alert whose message is the
        // app's text for the not-found error.
        enter(find, "192.168.1.20", null);
        App.waitUntil("the not-found alert", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(CoreUtils.getStringFromDTError(app, DTError.DTERR_FAILED_NOT_FOUND),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void addDeviceByIpRefusesBadInput() throws Exception {
        Activity find = App.drawer(App.startToMain(), R.id.remoteFiles);
        App.waitUntil("this device found", () -> ((ListView) find.findViewById(R.id.list)).getCount() == 1);
        // Each case row holds the address, the port (null leaves the port field untouched) and the
        // error text expected.
        String badIp = app.getString(R.string.err_invalid_ip_address), badPort = app.getString(R.string.err_port_range);
        // The empty, three-part and out-of-range-octet addresses fail the IP check. Ports 0 and
        // 65536 lie just outside the valid 1 to 65535 range.
        for (String[] input : new String[][]{{"", null, badIp}, {"10.0.0", null, badIp}, {"256.1.1.1", null, badIp},
                {"127.0.0.1", "0", badPort}, {"127.0.0.1", "65536", badPort}}) {
            Dialog sheet = enter(find, input[0], input[1]);
            // A refused input keeps the sheet open. The address is the assertion message, so a
            // failure names its case.
            assertTrue(input[0], sheet.isShowing());
            // The reference comparison works because each row holds the same String object as
            // badIp or badPort. It picks which layout must carry the error.
            TextInputLayout layout = sheet.findViewById(input[2] == badIp ? R.id.inputIpLayout : R.id.inputPortLayout);
            assertEquals(input[2], String.valueOf(layout.getError()));
            sheet.dismiss();
        }
        // With no alert after a second of idle time, none of the refused inputs started a lookup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    /**
     * Stores a device directly in the database with both auth states set to always-ask. Every
     * saved device shares one address, so only the id, name and trust group differ.
     */
    private void save(String id, String name, DeviceTrustGroup group) {
        ConnDeviceInfo info = new ConnDeviceInfo();
        info.setName(name);
        info.setIp("10.0.0.9");
        info.setDeviceType(DeviceType.eAndroidDevType);
        SQLiteController.getInstance().AddDevice(new NetworkDevice(id, info, name, AuthState.ALWAYS_ASK, AuthState.ALWAYS_ASK, group));
    }

    /**
     * Builds each row through the adapter instead of reading laid-out children, so rows that are
     * not drawn still count. Returns the names joined by single spaces, for example "Tablet
     * Laptop".
     */
    private static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.append(i > 0 ? " " : "").append(((TextView) row.findViewById(R.id.txtView)).getText());
        }
        return names.toString();
    }

    /** Opens the add-by-IP sheet with the floating button, types the address (and port), taps OK; returns the sheet. */
    private static Dialog enter(Activity find, String ip, String port) {
        find.findViewById(R.id.fab).performClick();
        App.idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.inputIp)).setText(ip);
        // A null port leaves the port field as the sheet opened it.
        if (port != null) ((EditText) sheet.findViewById(R.id.inputPort)).setText(port);
        sheet.findViewById(R.id.ok).performClick();
        // 300 ms of main-looper time lets validation run and the sheet either close or show its
        // error before the caller checks it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return sheet;
    }
}
