/*
 * Robolectric tests that drive the devices list and the per-device management screen the way a
 * person would, checking what the screens show and what SQLiteController stores. Each test seeds
 * devices through save, opens the list through devicesScreen, reads it through rows, and opens a
 * device with tapRow, which returns the next started activity. Discovery runs alongside the test,
 * so checks that depend on a found device wait with App.waitUntil; the device found is this one,
 * stored under the id that me returns. Permission edits go through pick and confirmations through
 * yes, and each ends with App.idle before the database is read back.
 */
package com.zalrodor.catchapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.BackupTasksListActivity;
import com.zalrodor.catchapp.activities.BrowseDeviceActivity;
import com.zalrodor.catchapp.activities.DevicesActivity;
import com.zalrodor.catchapp.activities.ManageDeviceActivity;
import com.zalrodor.catchapp.database.SQLiteController;
import com.zalrodor.catchapp.enums.DeviceTrustGroup;
import com.zalrodor.catchapp.models.NetworkDevice;
import com.zalrodor.catchapp.tools.Settings;
import com.zalrodor.catchapp.tools.Utils;
import com.zalrodor.connectionlib.enums.AuthState;
import com.zalrodor.connectionlib.enums.DeviceType;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import testsupport.App;

@RunWith(RobolectricTestRunner.class)
public class DevicesJobsTest {

    private static NetworkDevice save(String id, String name, AuthState transfer, AuthState browse, DeviceTrustGroup group) {
        ConnDeviceInfo info = new ConnDeviceInfo();
        info.setName(name);
        info.setIp("10.0.0.9");
        info.setPort(1234);
        info.setDeviceType(DeviceType.eWindowsDevType);
        NetworkDevice device = new NetworkDevice(id, info, name, transfer, browse, group);
        SQLiteController.getInstance().AddDevice(device);
        return device;
    }

    /** Opens the dropdown and taps the entry with this text, after checking the entries follow AuthState's order. */
    private static void pick(AutoCompleteTextView field, String entry) {
        // The adapter's labels are collected first so their order can be checked; the tapped
        // position is the label's index there, so "block" becomes position 1.
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < field.getAdapter().getCount(); i++) entries.add(String.valueOf(field.getAdapter().getItem(i)));
        assertEquals(List.of("allow", "block", "Asks every time"), entries);
        field.showDropDown();
        // what a tap on the popup's row delivers
        field.getOnItemClickListener().onItemClick(null, null, entries.indexOf(entry), 0);
        // Callers read the database or the field right after pick returns, so the idle comes
        // before any such read.
        App.idle();
    }

    /** The rows as a person reads them: a header's title, or a device's name, state and "online" when its dot shows. */
    private static List<String> rows(Activity devices) {
        // The devices screen fills this one ListView with both headers and devices, from a single
        // adapter.
        ListView list = devices.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh with no recycled view, so its texts are what the adapter
            // binds now; a row that has R.id.title is a header, any other is a device.
            View row = adapter.getView(i, null, list);
            TextView title = row.findViewById(R.id.title);
            if (title != null) {
                rows.add("# " + title.getText());
            } else {
                // A device row reads like "Bob | Asks every time" when both permissions ask, or
                // "Ann | Transfer: allow. Browse: block" otherwise; " | online" is added only
                // while the online indicator is visible.
                rows.add(((TextView) row.findViewById(R.id.deviceName)).getText() + " | " + ((TextView) row.findViewById(R.id.state)).getText()
                        + (row.findViewById(R.id.iconOnlineIndicator).getVisibility() == View.VISIBLE ? " | online" : ""));
            }
        }
        return rows;
    }

    private static Activity devicesScreen(Activity main) throws Exception {
        // App.drawer opens this drawer entry from main and returns the activity it leads to, which
        // must be the devices list.
        Activity devices = App.drawer(main, R.id.devices);
        assertEquals(DevicesActivity.class, devices.getClass());
        return devices;
    }

    private static Activity tapRow(Activity devices, String startOfRow) throws Exception {
        // Waiting until some row starts with the prefix lets the search loop below find an index;
        // rows match by prefix because a device row goes on with its state.
        App.waitUntil(startOfRow + " listed", () -> rows(devices).stream().anyMatch(r -> r.startsWith(startOfRow)));
        ListView list = devices.findViewById(android.R.id.list);
        int i = 0;
        while (!rows(devices).get(i).startsWith(startOfRow)) i++;
        // The click goes to a newly built row view, so the row's own click handler runs, and
        // App.next hands back the activity it starts.
        list.getAdapter().getView(i, null, list).performClick();
        return App.next();
    }

    private static String title(Activity screen) {
        // String.valueOf turns a missing title into "null" instead of throwing, so a mismatch
        // shows as a failed equality.
        return String.valueOf(((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
    }

    private static String me() {
        // The id this app reports for itself; a device saved under it is the same device that
        // discovery finds.
        return Utils.GetDeviceId(RuntimeEnvironment.getApplication());
    }

    @Test
    public void devicesScreenGroupsSavedDevicesAndMarksFoundOnesOnline() throws Exception {
        // Four devices across the three trust groups, this one among the favourites with transfer
        // allowed and browse asking.
        Activity main = App.startToMain();
        String name = Settings.getDeviceName(main);
        save("eve", "Eve", AuthState.BLOCKED, AuthState.BLOCKED, DeviceTrustGroup.BLACKLISTED);
        save("bob", "Bob", AuthState.ALWAYS_ASK, AuthState.ALWAYS_ASK, DeviceTrustGroup.KNOWN);
        save("ann", "Ann", AuthState.AUTHORIZED, AuthState.BLOCKED, DeviceTrustGroup.FAVORITE);
        save(me(), name, AuthState.AUTHORIZED, AuthState.ALWAYS_ASK, DeviceTrustGroup.FAVORITE);

        Activity devices = devicesScreen(main);
        // Waits for discovery to mark this device online; its state text ends in "allow. " with an
        // empty browse part because browse asks every time.
        App.waitUntil("this device online", () -> rows(devices).contains(name + " | Transfer: allow.  | online"));
        // Groups come in the order favourites, known, blocked, with BLACKLISTED shown under
        // "Blocked"; only this device, found by discovery, carries " | online".
        assertEquals(List.of("# Favourites", "Ann | Transfer: allow. Browse: block", name + " | Transfer: allow.  | online",
                "# Known", "Bob | Asks every time",
                "# Blocked", "Eve | Transfer: block. Browse: block"), rows(devices));
        // the address discovery found is saved
        assertEquals("127.0.0.1", SQLiteController.getInstance().GetDevice(me()).getConnDeviceInfo().getIp());
    }

    @Test
    public void manageAFoundDevice() throws Exception {
        Activity devices = devicesScreen(App.startToMain());
        String name = Settings.getDeviceName(devices);
        // With nothing saved, the only device is this one, found by discovery and listed under
        // "Found" with both permissions asking.
        App.waitUntil("this device found", () -> rows(devices).equals(List.of("# Found", name + " | Asks every time | online")));
        Activity manage = tapRow(devices, name);
        assertEquals(ManageDeviceActivity.class, manage.getClass());
        // The remove button is hidden for a device not yet in the database.
        assertEquals(View.GONE, manage.findViewById(R.id.btnRemove).getVisibility());

        AutoCompleteTextView transfer = manage.findViewById(R.id.permission_transfer), browse = manage.findViewById(R.id.permission_browse);
        assertEquals("Asks every time", transfer.getText().toString());
        pick(transfer, "block");
        // Changing one permission stores the found device: it reads back as KNOWN with transfer
        // blocked and browse still asking.
        NetworkDevice saved = SQLiteController.getInstance().GetDevice(me());
        assertEquals(List.of(DeviceTrustGroup.KNOWN, AuthState.BLOCKED, AuthState.ALWAYS_ASK),
                List.of(saved.getTrustGroup(), saved.getTransferAuthState(), saved.getBrowseAuthState()));
        pick(browse, "allow");
        assertEquals("allow", ((AutoCompleteTextView) manage.findViewById(R.id.permission_browse)).getText().toString());
        ((SwitchMaterial) manage.findViewById(R.id.isFavorite)).setChecked(true);
        // After browse is set to allow and the favourite switch is turned on, the stored device is
        // FAVORITE with both permissions AUTHORIZED, transfer included though it was blocked one
        // step earlier.
        saved = SQLiteController.getInstance().GetDevice(me());
        assertEquals(List.of(DeviceTrustGroup.FAVORITE, AuthState.AUTHORIZED, AuthState.AUTHORIZED),
                List.of(saved.getTrustGroup(), saved.getTransferAuthState(), saved.getBrowseAuthState()));

        ((EditText) manage.findViewById(R.id.name)).setText("Desk");
        // The title follows the name field as it is typed; the stored name is checked only once
        // the screen is left at the end.
        assertEquals("Desk", title(manage));
        // Picking a permission again keeps the name being typed.
        pick(browse, "allow");
        manage.findViewById(R.id.view_events).findViewById(R.id.root).performClick();
        Activity events = App.next();
        // The events screen's title uses the device's original name, not the "Desk" being typed.
        assertEquals("Events: " + name, title(events));
        manage.findViewById(R.id.manage_backup_tasks).findViewById(R.id.root).performClick();
        Activity tasks = App.next();
        // The backup tasks screen gets this device's id in the "devId" extra.
        assertEquals(List.of(BackupTasksListActivity.class, me()), List.of(tasks.getClass(), tasks.getIntent().getStringExtra("devId")));
        manage.findViewById(R.id.browse_device).findViewById(R.id.root).performClick();
        Activity browsing = App.next();
        assertEquals(List.of(BrowseDeviceActivity.class, name), List.of(browsing.getClass(), title(browsing)));
        RecyclerView categories = browsing.findViewById(R.id.recyclerView);
        // Categories load without a permission question because browse is AUTHORIZED; the wait
        // also needs App.services() to return true.
        App.waitUntil("its categories, without asking: browsing is allowed", () -> App.services() && categories.getAdapter().getItemCount() > 0);

        manage.onBackPressed();
        // Leaving the screen is the point where the typed name "Desk" is found in the database.
        assertEquals("Desk", SQLiteController.getInstance().GetDevice(me()).getDeviceName());
    }

    @Test
    public void blacklistThenRemoveADevice() throws Exception {
        Activity main = App.startToMain();
        // Bob is known, with transfer allowed and browse asking, before he is blacklisted.
        save("bob", "Bob", AuthState.AUTHORIZED, AuthState.ALWAYS_ASK, DeviceTrustGroup.KNOWN);
        Activity manage = tapRow(devicesScreen(main), "Bob");
        manage.findViewById(R.id.add_to_blacklist).findViewById(R.id.root).performClick();
        yes("Bob");
        // Blacklisting asks for a confirmation naming Bob; after yes the management screen closes.
        assertTrue(manage.isFinishing());
        NetworkDevice bob = SQLiteController.getInstance().GetDevice("bob");
        // Blacklisting replaces both permissions with BLOCKED, whatever they were before.
        assertEquals(List.of(DeviceTrustGroup.BLACKLISTED, AuthState.BLOCKED, AuthState.BLOCKED),
                List.of(bob.getTrustGroup(), bob.getTransferAuthState(), bob.getBrowseAuthState()));

        Activity devices = devicesScreen(main);
        App.waitUntil("Bob blocked", () -> rows(devices).containsAll(List.of("# Blocked", "Bob | Transfer: block. Browse: block")));
        manage = tapRow(devices, "Bob");
        // A blacklisted device's screen has no permission_transfer view at all, so findViewById
        // returns null.
        assertNull(manage.findViewById(R.id.permission_transfer));
        manage.findViewById(R.id.btnRemove).performClick();
        yes("Bob");
        assertTrue(manage.isFinishing());
        // Removal deletes the device, so GetDevice gives null for "bob".
        assertNull(SQLiteController.getInstance().GetDevice("bob"));
    }

    /** Answers Yes to the question showing, which names the device. */
    private static void yes(String about) {
        // Takes the most recent dialog, so yes must be called right after the click that opens the
        // question; its message must contain the given name.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains(about));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
    }
}
