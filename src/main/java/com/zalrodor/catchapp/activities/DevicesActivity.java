/*
 * Shows the devices stored in the local database, grouped into favorite, known, found and
 * blacklisted sections, and merges in devices reported by network discovery. The base
 * DiscoverDevicesActivity runs discovery and calls back DeviceWasFound, DeviceWasNotFound and
 * onNoDevicesFound. The two Device callbacks post their work with runOnUiThread before touching
 * views. The views are built by InitUI, guarded by the inherited isInited flag: on connection, on
 * the first found device, or on the first Refresh. Each InitUI or later Refresh builds a fresh
 * adapter from the database and starts a new discovery. Tapping a device row opens
 * ManageDeviceActivity for it.
 */
package com.zalrodor.catchapp.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.base.DiscoverDevicesActivity;
import com.zalrodor.catchapp.database.SQLiteController;
import com.zalrodor.catchapp.enums.DeviceTrustGroup;
import com.zalrodor.catchapp.models.NetworkDevice;
import com.zalrodor.catchapp.tools.LogHelper;
import com.zalrodor.catchapp.tools.Utils;
import com.zalrodor.catchcore.tools.CoreUtils;
import com.zalrodor.common.tools.UtilsCommon;
import com.zalrodor.connectionlib.enums.AuthState;
import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class DevicesActivity extends DiscoverDevicesActivity {

    SwipeRefreshLayout swipeRefreshLayout;
    ListView listView;
    ListViewAdapter listAdapter;
    ProgressBar progressBar;

    @Override
    public int getTaskId() {
        return -1;
    }

    @Override
    public boolean isBrowse() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A refresh on resume happens only when the list already has rows; before InitUI the
        // adapter is null, and an empty list is left to the discovery callbacks.
        if (listAdapter != null) {
            if (listAdapter.getCount() > 0)
                Refresh();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean canShowHelperViews() {
        // Helper views are allowed only while the list is empty; this reads listAdapter, which
        // InitUI creates.
        return listAdapter.getCount() == 0;
    }

    @Override
    public String getActivityTitle() {
        return getString(R.string.menu_devices);
    }

    @Override
    public void onNoDevicesFound() {
        super.onNoDevicesFound();

        // swipeRefreshLayout is assigned only in InitUI, so it may still be null here.
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void DeviceWasFound(final String devID, final ConnDeviceInfo connDeviceInfo, final int discoveryType) {
        super.DeviceWasFound(devID, connDeviceInfo, discoveryType);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The list must exist before a device can be added to it, so the first discovery
                // result can build the whole UI.
                if (!isInited)
                    InitUI();

                SQLiteController sqLiteController = SQLiteController.getInstance();
                // Finds the stored device with this ID and gives it the fresh connection info; the
                // loop stops at the first match.
                for (NetworkDevice iDev : sqLiteController.GetAllDevices()) {
                    if (iDev.getDeviceId().equals(devID)) {
                        iDev.setConnDeviceInfo(connDeviceInfo);
                        break;
                    }
                }

                NetworkDevice device = sqLiteController.GetDevice(devID);
                // An ID missing from the database becomes a new FOUND device that asks for both
                // transfer and browse permission, named from its connection info; a blacklisted
                // device is dropped only when discoveryType is 0 and is listed for other types.
                if (device == null)
                    device = new NetworkDevice(devID, connDeviceInfo, connDeviceInfo.getName(), AuthState.ALWAYS_ASK, AuthState.ALWAYS_ASK, DeviceTrustGroup.FOUND);
                else if (device.isBlacklisted() && discoveryType == 0) {
                    Log.v("FindDeviceActivity", "DeviceWasFound but was blacklisted: " + LogHelper.Format(device));
                    return;
                }

                // addFound marks the row online and rebuilds the grouped list.
                listAdapter.addFound(device);

                // Only discoveryType 2 scrolls to the device and highlights it; any other type
                // clears the highlight, but only if it was on this same device.
                if (discoveryType == 2) {
                    // Scroll to discovered device and emphasize it
                    listView.smoothScrollToPosition(listAdapter.getPosition(device.getDeviceId()));
                    listAdapter.highlight(device.getDeviceId());

                }
                else {
                    listAdapter.dontHighlight(device.getDeviceId());
                }

                swipeRefreshLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void DeviceWasNotFound(final int err) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The numeric error is mapped to a DTError and then to a readable message, shown
                // in an OK dialog titled with the app name.
                String client_message = CoreUtils.getStringFromDTError(getApplicationContext(), DTError.getById(err));

                UtilsCommon.Dialog.showOkAlert(DevicesActivity.this, getResources().getString(R.string.app_name), client_message, null);

		        swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void Refresh() {
        // Can not be in progress
        if (!isRefreshing()) {
            // The first call builds the whole UI, which also starts discovery. Later calls show
            // the spinner and replace the adapter with one rebuilt from the database, which drops
            // online flags and any found devices not stored there. Then discovery starts again.
            if (!isInited) {
                InitUI();
            } else {
                progressBar.setVisibility(View.VISIBLE);
                listAdapter = new ListViewAdapter(this);
                listView.setAdapter(listAdapter);
                StartDiscovery();
            }
        }
    }

    @Override
    public void onConnected() {
        super.onConnected();

        // Each connection rebuilds the UI: the layout is set again, a new adapter is made and
        // discovery restarts.
        InitUI();
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();

        // After a disconnect the UI is rebuilt only when the database still holds at least one
        // device.
        if (SQLiteController.getInstance().GetAllDevices().size() > 0)
            InitUI();
    }

    /**
     * Initializes (or reinitializes) the user interface
     */
    private void InitUI() {
        // Set first so that DeviceWasFound and Refresh, which check this flag, do not call InitUI
        // again.
        isInited = true;

        // Setting the content view replaces the whole layout, so every view field below is looked
        // up again.
        setContentView(R.layout.activity_devices);
        PrepareToolbar();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShowAddManuallyDialog();
                }
            });
        }

        progressBar = findViewById(R.id.progressbar);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);

                Refresh();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_orange_light,
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_red_light);

        listView = findViewById(android.R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));

        // The adapter constructor uses swipeRefreshLayout and progressBar, so both must be
        // assigned before this line.
        listAdapter = new ListViewAdapter(DevicesActivity.this);
        listView.setAdapter(listAdapter);
        StartDiscovery();
    }

    /// ListViewAdapter
    private class ListViewAdapter extends BaseAdapter {
        LayoutInflater inflater;
        /**
         * items is the flat list the ListView shows, headers included; reorderList rebuilds it
         * from the four group lists, which hold device rows only.
         */
        ArrayList<Item> items = new ArrayList<>();
        List<Item> favorites = new ArrayList<>();
        List<Item> known = new ArrayList<>();
        List<Item> found = new ArrayList<>();
        List<Item> blacklisted = new ArrayList<>();

        /**
         * Unwraps the NetworkDevice objects of one group, skipping any header entries.
         */
        public List<NetworkDevice> getFavorites() {
            List<NetworkDevice> devs = new ArrayList<>();
            for (Item item : favorites) {
                if (item.isHeader()) continue;
                devs.add((NetworkDevice)item.getData());
            }
            return devs;
        }

        public List<NetworkDevice> getKnown() {
            List<NetworkDevice> devs = new ArrayList<>();
            for (Item item : known) {
                if (item.isHeader()) continue;
                devs.add((NetworkDevice)item.getData());
            }
            return devs;
        }

        public List<NetworkDevice> getBlacklisted() {
            List<NetworkDevice> devs = new ArrayList<>();
            for (Item item : blacklisted) {
                if (item.isHeader()) continue;
                devs.add((NetworkDevice)item.getData());
            }
            return devs;
        }

        /**
         * Returns an index into items, headers counted, which matches the ListView position. With
         * one favorite and one known device the rows are [header, favorite, header, known], so the
         * known device is at 3. The result is -1 for a null or empty ID or one not in the list.
         */
        public int getPosition(String devId) {
            int pos = -1;

            if (devId == null || devId.isEmpty())
                return pos;

            for (Item item : items) {
                if (item.isHeader()) continue;

                NetworkDevice dev = (NetworkDevice) item.getData();
                if (dev.getDeviceId().equals(devId)) {
                    // Item does not override equals, so indexOf finds this exact object.
                    pos = items.indexOf(item);
                    break;
                }
            }

            return pos;
        }

        /**
         * Appends to items directly, outside the group lists, so the next reorderList drops the
         * row.
         */
        public void add(NetworkDevice dev) {
            items.add(new DeviceItem(dev));
        }

        /**
         * Wraps either a header's title string or a NetworkDevice; isHeader tells getView and the
         * lookup methods which cast is valid.
         */
        public abstract class Item {
            private Object data;

            Item(Object data) {
                this.data = data;
            }

            abstract boolean isHeader();

            public Object getData() {
                return data;
            }
        }

        public class HeaderItem extends Item {
            public HeaderItem(Object data) {
                super(data);
            }

            @Override
            boolean isHeader() {
                return true;
            }
        }

        public class DeviceItem extends Item {
            /**
             * False by default, and only addFound sets it, so devices loaded from the database
             * show as offline until discovery reports them.
             */
            private boolean isOnline;

            public DeviceItem(Object data) {
                super(data);
            }

            @Override
            boolean isHeader() {
                return false;
            }

            public boolean getIsOnline() {
                return isOnline;
            }

            public void setIsOnline(boolean isOnline) {
                this.isOnline = isOnline;
            }
        }

        public ListViewAdapter(Context context) {
            // Build favorites, known, found, blacklisted
            List<NetworkDevice> devices = SQLiteController.getInstance().GetAllDevices();
            // When the database has devices the list has content at once, so both progress
            // indicators are hidden here; otherwise they stay until a callback clears them.
            if (devices.size() > 0) {
                swipeRefreshLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
            }
            // Sorts each stored device into its group by trust group; a device in any other group
            // is not listed.
            for (NetworkDevice device : devices) {
                if (device.getTrustGroup().equals(DeviceTrustGroup.FAVORITE)) {
                    favorites.add(new DeviceItem(device));
                }
                else if (device.getTrustGroup().equals(DeviceTrustGroup.KNOWN)) {
                    known.add(new DeviceItem(device));
                }
                else if (device.getTrustGroup().equals(DeviceTrustGroup.FOUND)) {
                    found.add(new DeviceItem(device));
                }
                else if (device.getTrustGroup().equals(DeviceTrustGroup.BLACKLISTED)) {
                    blacklisted.add(new DeviceItem(device));
                }
            }

            reorderList();

            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Rebuild order is favorites, known, found, blacklisted, and each group gets a header only
         * when non-empty. For example, two favorites, no known and one found device give [favorite
         * header, fav1, fav2, found header, found1], a count of 5.
         */
        private void reorderList() {
            items.clear();

            if (favorites.size() > 0) {
                HeaderItem favHeader = new HeaderItem(getString(R.string.item_devices_group_favorite));
                items.add(favHeader);
                items.addAll(favorites);
            }

            if (known.size() > 0) {
                HeaderItem knownHeader = new HeaderItem(getString(R.string.item_devices_group_known));
                items.add(knownHeader);
                items.addAll(known);
            }

            if (found.size() > 0) {
                HeaderItem foundHeader = new HeaderItem(getString(R.string.item_devices_group_found));
                items.add(foundHeader);
                items.addAll(found);
            }

            if (blacklisted.size() > 0) {
                HeaderItem blacklistedHeader = new HeaderItem(getString(R.string.item_devices_group_blacklisted));
                items.add(blacklistedHeader);
                items.addAll(blacklisted);
            }

			// Tells the ListView to redraw from the rebuilt items.
			notifyDataSetChanged();
        }

        public boolean contains(String devId) {
            if (devId == null || devId.isEmpty())
                return false;

            for (Item item : items) {
                if (item.isHeader()) continue;

                NetworkDevice dev = (NetworkDevice) item.getData();
                if (devId.equals(dev.getDeviceId()))
                    return true;
            }

            return false;
        }

        /**
         * A device not yet listed joins the found group as online. A device already listed keeps
         * its row and group and is only marked online. The list is rebuilt in both cases.
         */
        public void addFound(NetworkDevice device) {
            DeviceItem devItem = new DeviceItem(device);
            devItem.setIsOnline(true);

            // Goes through the activity's listAdapter field, which is this adapter when called as
            // listAdapter.addFound.
            if (!listAdapter.contains(device.getDeviceId())) {
                found.add(devItem);
            }
            else {
                // contains has just confirmed the ID, so getPosition returns a valid row index
                // here.
                Item foundItem = listAdapter.getItem(listAdapter.getPosition(device.getDeviceId()));
                if (foundItem.isHeader())
                    return;
                DeviceItem deviceItem = (DeviceItem) foundItem;
                deviceItem.setIsOnline(true);
            }

            reorderList();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Item getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports ID 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused; each call inflates a new row, with different layouts for
            // headers and devices.
            Item item = items.get(position);

            View view;
            if (item.isHeader()) {
                view = inflater.inflate(R.layout.listview_item_auth_device_group, parent, false);
                // Header rows are disabled, and they get no click listener.
                view.setEnabled(false);
                ((TextView)view.findViewById(R.id.title)).setText(String.valueOf(item.getData()));
            }
            else {
                view = inflater.inflate(R.layout.listview_item_device, parent, false);
                final NetworkDevice device = (NetworkDevice)item.getData();

                ImageView iconOnlineIndicator = view.findViewById(R.id.iconOnlineIndicator);
                // Blacklisted devices never show the online indicator; other devices show it only
                // after addFound has marked them online.
                if (device.isBlacklisted()) {
                    iconOnlineIndicator.setVisibility(View.GONE);
                }
                else {
                    if (((DeviceItem)item).getIsOnline())
                        iconOnlineIndicator.setImageResource(R.drawable.icon_device_online);
                    else
                        iconOnlineIndicator.setVisibility(View.GONE);
                }

                ImageView icon = view.findViewById(R.id.icon);

                // The Android icon is the default, and the switch picks an icon per device type; a
                // type not listed keeps the default.
                int imageResource = getResources().getIdentifier("ic_android", "drawable", getPackageName());

                switch (device.getConnDeviceInfo().getDeviceType()) {
                    case eUnknownDevType:
                        imageResource = getResources().getIdentifier("ic_android", "drawable", getPackageName());
                        break;
                    case eWindowsDevType:
                        imageResource = getResources().getIdentifier("ic_desktop_win", "drawable", getPackageName());
                        break;
                    case eAndroidDevType:
                        imageResource = getResources().getIdentifier("ic_android", "drawable", getPackageName());
                        break;
                    case eIOSDevType:
                        imageResource = getResources().getIdentifier("ic_ios", "drawable", getPackageName());
                        break;
                    case eMACDevType:
                        imageResource = getResources().getIdentifier("ic_desktop_mac", "drawable", getPackageName());
                        break;
                }

                icon.setImageResource(imageResource);
                Utils.SetCatchColorFromString(icon, device.getDeviceId());

                TextView deviceName = view.findViewById(R.id.deviceName);
                deviceName.setText(device.getDeviceName());

                TextView state = view.findViewById(R.id.state);

                // Builds an HTML status string: a transfer part and then a browse part, each added
                // only for AUTHORIZED or BLOCKED and coloured by a colour resource. If neither
                // state adds anything, the confirmation-required text is shown instead.
                String info = "";
                switch (device.getTransferAuthState()) {
                    case AUTHORIZED:
                        info+= getString(R.string.info_transfer);
                        info+=" <font color='" + getResources().getColor(R.color.status_authorized) + "'>" + getString(R.string.allow) + "</font>. ";
                        break;
                    case BLOCKED:
                        info+= getString(R.string.info_transfer);
                        info+=" <font color='" + getResources().getColor(R.color.status_not_authorized) + "'>" + getString(R.string.block) + "</font>. ";
                        break;
                }

                switch (device.getBrowseAuthState()) {
                    case AUTHORIZED:
                        info+= getString(R.string.info_browse);
                        info+=" <font color='" + getResources().getColor(R.color.status_authorized) + "'>" + getString(R.string.allow) + "</font>";
                        break;
                    case BLOCKED:
                        info+= getString(R.string.info_browse);
                        info+=" <font color='" + getResources().getColor(R.color.status_not_authorized) + "'>" + getString(R.string.block) + "</font>";
                        break;
                }

                state.setText(Html.fromHtml(info.isEmpty() ? getString(R.string.status_confirmation_required) : info));

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = ManageDeviceActivity.GetStartActivityIntent(DevicesActivity.this, device);
                        startActivity(intent);
                    }
                });

                // Only the row of the highlighted device blinks; every other device row gets a
                // transparent background.
                if ((device.getDeviceId()).equals(highlightedDeviceId)) {
                    blink(view);
                }
                else {
                    view.setBackgroundColor(Color.TRANSPARENT);
                }
            }

            return view;
        }

        /**
         * Holds at most one ID; a new highlight replaces the previous one.
         */
        String highlightedDeviceId;
		public void highlight(String devId)
        {
            highlightedDeviceId = devId;
			notifyDataSetChanged();
        }
		
		public void dontHighlight(String devId)
        {
            // Clears only when the given ID is the highlighted one, so a later result for another
            // device leaves the highlight in place.
            if (highlightedDeviceId != null && highlightedDeviceId.equals(devId)) {
                highlightedDeviceId = null;
                notifyDataSetChanged();
            }
        }

        public void blink(final View vi) {
            // Sets the selector colour as background and runs a 300 ms alpha animation to 1 with
            // an empty end action; nothing here resets the background afterwards.
            vi.setBackgroundColor(vi.getResources().getColor(R.color.colorOnBackgroundSelector));
            vi.animate().setDuration(300).alpha(1).withEndAction(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }
}
