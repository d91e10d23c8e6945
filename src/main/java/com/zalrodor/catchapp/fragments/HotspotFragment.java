/*
 * Lists devices discovered while this phone serves a local-only hotspot and acts on a tap.
 * onCreateView registers the fragment for device-found callbacks, starts discovery and shows the
 * hotspot name and key; onDestroy unregisters it. Each found device is resolved against the
 * database on the UI thread, logged to analytics and added to the adapter once. A tap either sends
 * the activity's pending task to that device and closes the activity, or opens the device's
 * management screen.
 */
package com.zalrodor.catchapp.fragments;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.HotspotActivity;
import com.zalrodor.catchapp.activities.ManageDeviceActivity;
import com.zalrodor.catchapp.adapters.FoundDeviceAdapter;
import com.zalrodor.catchapp.database.SQLiteController;
import com.zalrodor.catchapp.enums.DeviceTrustGroup;
import com.zalrodor.catchapp.interfaces.IFoundDeviceClickedListener;
import com.zalrodor.catchapp.models.NetworkDevice;
import com.zalrodor.catchapp.tools.AnalyticsHelper;
import com.zalrodor.catchapp.tools.LogHelper;
import com.zalrodor.catchapp.tools.Utils;
import com.zalrodor.common.network.receivers.NetworkStateReceiver;
import com.zalrodor.common.tools.UtilsCommon;
import com.zalrodor.connectionlib.enums.AuthState;
import com.zalrodor.connectionlib.interfaces.global.IDeviceFound;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;

import java.util.ArrayList;

public class HotspotFragment extends Fragment implements IDeviceFound, IFoundDeviceClickedListener {

	/**
	 * Minimum ms between refreshes: with lastClickTime at 5000, a refresh at 5600 is ignored and
	 * one at 6000 proceeds.
	 */
	public static final long CLICK_INTERVAL = 1000;

	long lastClickTime;

	private FoundDeviceAdapter adapter;
	private ListView listView;
	private View view;
	private Toolbar toolbar;
	private ArrayList<NetworkDevice> discoveredDevices = new ArrayList<>();

	private Runnable turnOffHotspotRunnable;

	/**
	 * The runnable is run unchanged when the Turn off button is clicked.
	 */
	public HotspotFragment(Runnable turnOffHotspotRunnable) {
		super();
		this.turnOffHotspotRunnable = turnOffHotspotRunnable;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_hotspot, container, false);

		HotspotActivity hotspotActivity = (HotspotActivity) getActivity();
		if (hotspotActivity != null)
		{
			hotspotActivity.setToolbarOnRefreshListener(new Runnable()
			{
				@Override
				public void run()
				{
					refresh();
				}
			});
		}

		// The handler is added before discovery starts so devices found right away reach
		// DeviceWasFound.
		CatchApplication.getCallbackHandler().addDeviceFoundHandler(this);
		CatchApplication.getCallbackHandler().InitLib();
		CatchApplication.getConnectionLibHandler().StartDiscoverDevices();

		Button btnTurnOff = (Button) view.findViewById(R.id.btnTurnOff);
		btnTurnOff.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				turnOffHotspotRunnable.run();
			}
		});

		updateInfo();
		this.adapter =  new FoundDeviceAdapter(getContext(), R.layout.listview_item_device_discovered, discoveredDevices);
		adapter.SubscribeOnChecked(this);

		listView = (ListView) view.findViewById(R.id.listview);
		listView.setAdapter(adapter);
		listView.setEmptyView(view.findViewById(R.id.emptyListView));

		return view;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		CatchApplication.getCallbackHandler().removeDeviceFoundHandler(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Rescans only when something is already listed.
		if (adapter.getCount() > 0)
		{
			refresh();
		}
	}

	private void refresh()
	{
		if (System.currentTimeMillis() - lastClickTime < CLICK_INTERVAL) {
			return;
		}
		lastClickTime = System.currentTimeMillis();
		// The list is emptied before a new scan; devices still present come back through
		// DeviceWasFound.
		adapter.clear();
		adapter.notifyDataSetChanged();
		CatchApplication.getConnectionLibHandler().StartDiscoverDevices();
	}

	private void updateInfo()
	{
		// The SSID, key and Turn off button visibility are set only on Android O and later; below
		// that the layout's defaults stay.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			TextView hotspotInfo = (TextView) view.findViewById(R.id.hotspotInfo);
			WifiManager.LocalOnlyHotspotReservation hotspotReservation = NetworkStateReceiver.getInstance().getHotspotReservation();
			hotspotInfo.setText(getString(R.string.info_hotspot_name_and_password,
					hotspotReservation.getWifiConfiguration().SSID,
					hotspotReservation.getWifiConfiguration().preSharedKey));
			((Button) view.findViewById(R.id.btnTurnOff)).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void DeviceWasFound(final String devID, final ConnDeviceInfo connDeviceInfo, final int discoveryType)
	{
		Activity activity = getActivity();
		// Drops the callback when checkActivity rejects the host activity, which is null once the
		// fragment is detached.
		if (!UtilsCommon.checkActivity(activity))
		{
			return;
		}

		// Adapter changes must happen on the UI thread, so all the work is posted there.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// update Conn info
				SQLiteController db = SQLiteController.getInstance();
				// Writes the fresh connection info into the matching device object from
				// GetAllDevices; the first match ends the loop.
				for (NetworkDevice dev : db.GetAllDevices())
				{
					if (dev.getDeviceId().equals(devID))
					{
						dev.setConnDeviceInfo(connDeviceInfo);
						break;
					}
				}


				NetworkDevice networkDevice = db.GetDevice(devID);
				if (networkDevice == null)
				{
					// A device missing from the database is listed as FOUND with ALWAYS_ASK for
					// both auth states.
					networkDevice = new NetworkDevice(devID, connDeviceInfo, connDeviceInfo.getName(), AuthState.ALWAYS_ASK, AuthState.ALWAYS_ASK, DeviceTrustGroup.FOUND);
				}
				else if (networkDevice.isBlacklisted() && discoveryType == 0)
				{
					// Known blacklisted devices are skipped only when discoveryType is 0; for
					// other values they are still listed.
					Log.v("HotspotFragment", "DeviceWasFound but was blacklisted: " + LogHelper.Format(networkDevice));
					return;
				}

				Log.v("HotspotFragment", "DeviceWasFound: " + LogHelper.Format(networkDevice));

				Bundle bundle = new Bundle();
				bundle.putString(AnalyticsHelper.KEY_DEVICE_TYPE, networkDevice.getConnDeviceInfo().getDeviceType().name());
				bundle.putString(AnalyticsHelper.KEY_DEVICE_TRUST_GROUP, networkDevice.getTrustGroup().name());
				bundle.putString(AnalyticsHelper.KEY_DISCOVERY_TYPE, AnalyticsHelper.VALUE_HOTSPOT);
				CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_DEVICE_FOUND, bundle);

				// Keeps a device reported several times to a single entry.
				if (!adapter.contains(networkDevice))
				{
					adapter.add(networkDevice);
				}
			}
		});
	}

	@Override
	public void DeviceWasNotFound(int errorEnum)
	{

	}

	@Override
	public void OnDeviceClicked(NetworkDevice networkDevice)
	{
		HotspotActivity activity = (HotspotActivity) getActivity();
		if (activity == null)
		{
			return;
		}
		final int taskId = activity.getTaskId();
		// With a task id other than -1 the tap throws that task's files, but only if the
		// application still holds a task for that id.
		if (taskId != -1)
		{
			if (CatchApplication.getApplication().getTaskToThrowById(taskId) == null)
			{
				return;
			}

			Utils.SendFiles(networkDevice.getDeviceId(), networkDevice.getConnDeviceInfo(), taskId, true);
			// RESULT_OK tells the caller the files were handed off before the activity closes.
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
		}
		else
		{
			startActivity(ManageDeviceActivity.GetStartActivityIntent(getContext(), networkDevice));
		}
	}
}
