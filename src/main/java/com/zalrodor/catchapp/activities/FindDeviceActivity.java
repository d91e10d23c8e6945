/*
 * Lists network devices for the user to pick, either to send a stored task's files to or to
 * browse. Discovery callbacks arrive in DeviceWasFound and DeviceWasNotFound, which rebroadcast
 * inside the app package. A receiver registered in onResume and removed in onPause turns those
 * broadcasts into list rows through AddDevice, or into an error dialog. The layout is built lazily
 * by InitUI, and the isInited flag guards the paths that touch views. The adapter is built over
 * discoveredDevices, and AddDevice reads that list to find rows already shown.
 */
package com.zalrodor.catchapp.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.base.DiscoverDevicesActivity;
import com.zalrodor.catchapp.adapters.FoundDeviceAdapter;
import com.zalrodor.catchapp.database.SQLiteController;
import com.zalrodor.catchapp.enums.DeviceTrustGroup;
import com.zalrodor.catchapp.interfaces.IFoundDeviceClickedListener;
import com.zalrodor.catchapp.models.NetworkDevice;
import com.zalrodor.catchapp.models.TaskToThrow;
import com.zalrodor.catchapp.tools.AnalyticsHelper;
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
import java.util.Objects;

public class FindDeviceActivity extends DiscoverDevicesActivity implements IFoundDeviceClickedListener {
    /**
     * DISCOVER_DEVICES_ACTION is compared with the launching intent's action to decide whether
     * InitUI starts discovery. The other three actions make up the receiver's filter.
     */
    public final static String DISCOVER_DEVICES_ACTION = "discoverDevicesAction";
    public final static String DEVICE_FOUND_ACTION = "deviceFoundAction";
    public final static String DEVICE_NOT_FOUND_ACTION = "deviceNotFoundAction";
    public final static String CONNECTION_RESULT_ACTION = "connectionResultAction";
    public static final int START_ACTIVITY_REQUEST_CODE = 4565;

    /**
     * Minimum gap in milliseconds between two accepted device clicks; a second click 400 ms after
     * the first is dropped by OnDeviceClicked.
     */
    public final static long CLICK_INTERVAL = 1000;
    View emptyView;
    ProgressBar progressBar;
    /**
     * Handed to the adapter in InitUI; AddDevice searches it by device id to decide between adding
     * a row and updating an existing one.
     */
    ArrayList<NetworkDevice> discoveredDevices = new ArrayList<>();
    FoundDeviceAdapter listAdapter = null;
    ListView listView;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Stays -1 when the launching intent carries no taskId; it picks the task whose files
     * StartServiceToSendFiles sends.
     */
    int taskId = -1;
    BroadcastReceiver receiver;
    boolean isBrowse = false;
    /**
     * Starts at 0, so the first click is always far more than CLICK_INTERVAL after it and is
     * accepted.
     */
    long lastClickTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            isBrowse = intent.getBooleanExtra("isBrowse", false);
            taskId = intent.getIntExtra("taskId", -1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume; while paused no receiver is registered, so
        // found devices broadcast in that time never become rows.
        unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The private helper builds a fresh receiver on each resume and stores it in the field
        // that onPause unregisters.
        registerReceiver();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result for ENABLE_HOTSPOT_REQUEST_CODE is passed back to the caller unchanged, and this
        // activity then closes.
        if (requestCode == ENABLE_HOTSPOT_REQUEST_CODE) {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onConnected() {
        super.onConnected();

        // Unlike the other callers, this call isn't guarded by isInited, so each connection sets
        // the layout again and builds a new adapter over the same discoveredDevices list.
        InitUI();
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();

        StartDiscovery();
    }

    @Override
    public int getTaskId() {
        return taskId;
    }

    @Override
    public boolean isBrowse() {
        return isBrowse;
    }

    @Override
    public boolean canShowHelperViews() {
        // The isInited test comes first so listAdapter, which is null until InitUI runs, is never
        // read before the UI exists.
        return !isInited || listAdapter.getCount() <= 0;
    }

    @Override
    public String getActivityTitle() {
        return getString(R.string.activity_title_find_device);
    }

    @Override
    public void DeviceWasFound(final String devID, ConnDeviceInfo connDeviceInfo, final int discoveryType) {
        super.DeviceWasFound(devID, connDeviceInfo, discoveryType);

        // Posted to the UI thread because InitUI and the views it creates must be touched there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isInited)
                    InitUI();

                // Stored records with the same id get the new connection info; the loop stops at
                // the first match.
                SQLiteController controller = SQLiteController.getInstance();
                for (NetworkDevice device : controller.GetAllDevices()) {
                    if (device.getDeviceId().equals(devID)) {
                        device.setConnDeviceInfo(connDeviceInfo);
                        break;
                    }
                }
                // An unknown id becomes a new FOUND record named from the connection info, with
                // ALWAYS_ASK for both auth states; a known id keeps its stored record.
                NetworkDevice device = controller.GetDevice(devID);
                if (device == null) {
                    device = new NetworkDevice(devID, connDeviceInfo, connDeviceInfo.getName(), AuthState.ALWAYS_ASK,
                            AuthState.ALWAYS_ASK, DeviceTrustGroup.FOUND);
                } else if (device.isBlacklisted() && discoveryType == 0) {
                    // Blacklisted devices are skipped only for discovery type 0 (UDP)
                    Log.v("FindDeviceActivity", "DeviceWasFound but was blacklisted: " + LogHelper.Format(device));
                    return;
                }

                Log.v("FindDeviceActivity", "DeviceWasFound: " + LogHelper.Format(device));

                Bundle params = new Bundle();
                params.putString(AnalyticsHelper.KEY_DEVICE_TYPE, device.getConnDeviceInfo().getDeviceType().name());
                params.putString(AnalyticsHelper.KEY_DEVICE_TRUST_GROUP, device.getTrustGroup().name());
                // Discovery type 2 is TCP, anything else is reported as UDP
                params.putString(AnalyticsHelper.KEY_DISCOVERY_TYPE,
                        discoveryType == 2 ? AnalyticsHelper.VALUE_TCP : AnalyticsHelper.VALUE_UDP);
                CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_DEVICE_FOUND, params);

                // The row is added by the receiver, not here, so the list only changes while the
                // activity is resumed.
                Intent intent = new Intent(DEVICE_FOUND_ACTION);
                intent.setPackage(getPackageName());
                intent.putExtra("device", device);
                intent.putExtra("discoveryType", discoveryType);
                sendBroadcast(intent);
            }
        });
    }

    @Override
    public void DeviceWasNotFound(int errorCode) {
        // No hop to the UI thread is needed here because the dialog is shown from the receiver's
        // onReceive.
        Log.v("FindDeviceActivity", "DeviceWasNotFound: " + DTError.getById(errorCode));

        Intent intent = new Intent(DEVICE_NOT_FOUND_ACTION);
        intent.setPackage(getPackageName());
        intent.putExtra("error", errorCode);
        sendBroadcast(intent);
    }

    @Override
    public void OnDeviceClicked(NetworkDevice device) {
        // Clicks inside CLICK_INTERVAL of the last accepted one are ignored, so a double tap
        // doesn't start two transfers or two browse screens.
        if (System.currentTimeMillis() - lastClickTime < CLICK_INTERVAL)
            return;

        SQLiteController controller = SQLiteController.getInstance();
        // Any trust group ranked below KNOWN is raised to KNOWN before the device is stored;
        // higher groups are kept as they are.
        if (device.getTrustGroup().getValue() < DeviceTrustGroup.KNOWN.getValue())
            device.setTrustGroup(DeviceTrustGroup.KNOWN);
        controller.AddDevice(device);

        if (isBrowse)
            StartBrowseActivity(device);
        else
            StartServiceToSendFiles(device);

        Bundle params = new Bundle();
        params.putString(AnalyticsHelper.KEY_SOURCE, isBrowse ? AnalyticsHelper.VALUE_BROWSE :
                AnalyticsHelper.VALUE_TRANSFER);
        // The logged count is the number of rows in the list at the moment of the click.
        params.putInt(AnalyticsHelper.KEY_COUNT, listAdapter.getCount());
        CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_TOTAL_FOUND_DEVICES, params);

        // Set only after the action has started, so dropped clicks don't push the window forward.
        lastClickTime = System.currentTimeMillis();
    }

    /**
     * isInited is set before anything else because InitUI can reach StartServiceToDiscover,
     * FillSavedDevices and AddDevice, which each call InitUI again while the flag is false.
     */
    private void InitUI() {
        isInited = true;

        setContentView(R.layout.activity_devices_find);
        PrepareToolbar();

        progressBar = findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);

        listView = findViewById(R.id.list);

        // The adapter works over discoveredDevices, which AddDevice later searches to find
        // existing rows.
        listAdapter = new FoundDeviceAdapter(this, R.layout.listview_item_device_discovered, discoveredDevices);
        listAdapter.SubscribeOnChecked(this);

        listView.setAdapter(listAdapter);
        // A row tap takes the same path as the adapter subscription above, ending in
        // OnDeviceClicked.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NetworkDevice device = listAdapter.getItem(position);
                OnDeviceClicked(device);
            }
        });

        emptyView = findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        FloatingActionButton fabAdd = findViewById(R.id.fab);
        // The layout may lack the add button, so its listener is only set when the view exists.
        if (fabAdd != null) {
            fabAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShowAddManuallyDialog();
                }
            });
        }
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Refresh();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_orange_light,
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_red_light);

        // Discovery starts here only when the activity was launched with DISCOVER_DEVICES_ACTION;
        // otherwise InitUI just builds the views.
        Intent intent = getIntent();
        if (Objects.equals(intent.getAction(), DISCOVER_DEVICES_ACTION)) {
            CatchApplication.getCallbackHandler().InitLib();
            StartServiceToDiscover();

            Bundle params = new Bundle();
            params.putString(AnalyticsHelper.KEY_DISCOVERY_TYPE, AnalyticsHelper.VALUE_UDP);
            params.putString(AnalyticsHelper.KEY_SOURCE, isBrowse ? AnalyticsHelper.VALUE_BROWSE : AnalyticsHelper.VALUE_TRANSFER);
            CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_FIND_DEVICE, params);
        }
    }

    @Override
    public void Refresh() {
        // The adapter only exists after InitUI; when it doesn't, StartServiceToDiscover builds the
        // UI itself.
        if (isInited) {
            listAdapter.clear();
        }
        StartServiceToDiscover();

        Bundle params = new Bundle();
        params.putString(AnalyticsHelper.KEY_DISCOVERY_TYPE, AnalyticsHelper.VALUE_UDP);
        params.putString(AnalyticsHelper.KEY_SOURCE, isBrowse ? AnalyticsHelper.VALUE_BROWSE : AnalyticsHelper.VALUE_TRANSFER);
        CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_FIND_DEVICE, params);
    }

    /**
     * Favorites are listed first, of any device type. Then KNOWN devices that aren't Android TV
     * are added. A favorite that is also KNOWN shows once, because AddDevice matches rows by
     * device id.
     */
    private void FillSavedDevices() {
        List<NetworkDevice> devices = SQLiteController.getInstance().GetAllDevices();
        // Saved devices are added with discovery type 0
        for (NetworkDevice device : devices) {
            if (device.isFavorite())
                AddDeviceFavorite(device, 0);
        }
        for (NetworkDevice device : devices) {
            if (device.getConnDeviceInfo().getDeviceType().isAndroidTV())
                continue;

            if (device.getTrustGroup() == DeviceTrustGroup.KNOWN) {
                AddDeviceKnown(device, 0);
            }
        }
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DEVICE_FOUND_ACTION);
        intentFilter.addAction(DEVICE_NOT_FOUND_ACTION);
        intentFilter.addAction(CONNECTION_RESULT_ACTION);

        // The receiver runs on the main thread, so it can add rows and show dialogs directly.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null)
                    return;

                switch (action) {
                    case DEVICE_FOUND_ACTION:
                        // A missing discoveryType reads as 0, the non-highlighting path in
                        // AddDevice.
                        int discoveryType = intent.getIntExtra("discoveryType", 0);
                        NetworkDevice device = intent.getParcelableExtra("device");

                        AddDeviceFound(device, discoveryType);
                        break;

                    case DEVICE_NOT_FOUND_ACTION:
                        int errorCode = intent.getIntExtra("error", 0);
                        String errorMessage = CoreUtils.getStringFromDTError(getApplicationContext(),
                                DTError.getById(errorCode));
                        UtilsCommon.Dialog.showOkAlert(FindDeviceActivity.this,
                                getResources().getString(R.string.app_name), errorMessage, null);
                        break;

                    case CONNECTION_RESULT_ACTION:
                        // The result is set to RESULT_OK whatever the error, but the activity
                        // closes only when the error is DTERR_SUCCESS.
                        DTError error = (DTError) intent.getSerializableExtra("error");
                        FindDeviceActivity.this.setResult(Activity.RESULT_OK);

                        if (error == DTError.DTERR_SUCCESS) {
                            FindDeviceActivity.this.setResult(Activity.RESULT_OK);
                            finish();
                        }
                        break;
                }
            }
        };
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so it takes no
        // broadcasts from other apps; older versions use the plain two-argument call.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(this.receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(this.receiver, intentFilter);
    }

    /**
     * AddDeviceFavorite, AddDeviceKnown and AddDeviceFound all pass through to AddDevice with the
     * activity's list view and adapter.
     */
    private void AddDeviceFavorite(NetworkDevice device, int discoveryType) {
        AddDevice(listView, listAdapter, device, discoveryType);
    }

    private void AddDeviceKnown(NetworkDevice device, int discoveryType) {
        AddDevice(listView, listAdapter, device, discoveryType);
    }

    private void AddDeviceFound(NetworkDevice device, int discoveryType) {
        AddDevice(listView, listAdapter, device, discoveryType);
    }

    /**
     * Builds the UI if needed, then adds the device or updates the existing row with the same id.
     * When more than one row has that id, the last one matched wins. Afterwards it sets
     * highlighting and clears the loading and empty views. For example, if A is found over TCP,
     * then B over TCP, A loses its highlight and B gets it. If A is then found over UDP, its
     * highlight is removed again, which leaves it unhighlighted.
     */
    private void AddDevice(ListView listView, FoundDeviceAdapter adapter, NetworkDevice device, int discoveryType) {
        if (!isInited)
            InitUI();

        NetworkDevice foundDevice = null;
        if (discoveredDevices.size() > 0) {
            for (NetworkDevice d : discoveredDevices) {
                if (d.getDeviceId().equals(device.getDeviceId()))
                    foundDevice = d;
            }
        }

        if (foundDevice == null)
            adapter.add(device);
        else {
            // Only the connection info of the existing row is refreshed; its other fields stay as
            // first added.
            if (!foundDevice.getConnDeviceInfo().equals(device.getConnDeviceInfo())) {
                foundDevice.setConnDeviceInfo(device.getConnDeviceInfo());
            }
            // Switching to the instance already in the list makes the position lookup and
            // highlight below act on the row being shown.
            device = foundDevice;
        }

        // Reattaches the adapter if the list view has none, so the row just added can be
        // displayed.
        if (listView.getAdapter() == null) {
            listView.setAdapter(adapter);
        }

        // Devices found over TCP (discovery type 2) are scrolled to and highlighted
        if (discoveryType == 2) {
            listView.smoothScrollToPosition(adapter.getPosition(device));

            if (discoveredDevices.size() > 0) {
                for (NetworkDevice d : discoveredDevices) {
                    adapter.removeFromHighlight(d.getDeviceId());
                }
            }

            adapter.addToHighlight(device.getDeviceId());
        } else {
            adapter.removeFromHighlight(device.getDeviceId());
        }

        // Any added row, saved or discovered, hides the progress and empty views and stops the
        // swipe-refresh spinner.
        progressBar.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);

        adapter.notifyDataSetChanged();
    }

    void StartServiceToDiscover() {
        if (!isInited)
            InitUI();

        // Saved devices are listed before discovery starts, so the progress bar below appears only
        // when there are no saved devices to show.
        FillSavedDevices();
        StartDiscovery();

        emptyView.setVisibility(View.GONE);
        if (discoveredDevices.size() == 0)
            progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Nothing happens when no task is stored under taskId. A task marked for deletion first asks
     * the user. The first listener sends it unchanged. The second replaces the stored task with
     * one whose shouldDelete is false, then sends. Either answer sends the files.
     */
    void StartServiceToSendFiles(NetworkDevice device) {
        CatchApplication app = (CatchApplication) getApplication();
        TaskToThrow task = app.getTaskToThrowById(taskId);
        if (task == null)
            return;

        if (task.shouldDelete()) {
            String body = task.getItemsResults().size() == 1 ? getString(R.string.dlg_delete_file_body) :
                    getString(R.string.dlg_delete_files_body);
            UtilsCommon.Dialog.showYesNoAlert(this, getString(R.string.dlg_delete_file_after_send_title), body,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            StartSendService(device);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            app.removeTaskToThrowById(taskId);
                            task.setShouldDelete(false);
                            app.addTaskToThrow(task);

                            StartSendService(device);
                        }
                    }
            );
        } else {
            StartSendService(device);
        }
    }

    void StartSendService(NetworkDevice device) {
        Utils.SendFiles(device.getDeviceId(), device.getConnDeviceInfo(), taskId, true);
    }

    /**
     * The device travels inside a nested Bundle under the "browseInfo" extra, not as a direct
     * extra.
     */
    void StartBrowseActivity(NetworkDevice device) {
        Intent intent = new Intent(this, BrowseDeviceActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("device", device);
        intent.putExtra("browseInfo", bundle);
        startActivity(intent);
    }
}
