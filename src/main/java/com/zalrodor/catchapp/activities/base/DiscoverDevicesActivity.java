/*
 * Base for screens that search the network for devices. StartDiscovery starts discovery in the
 * connection library, logs an analytics event and starts a three second timer. A DeviceWasFound
 * callback cancels the timer; if the timer runs out it calls onNoDevicesFound, which swaps in a
 * "nobody here" layout with manual IP entry. Connection callbacks from
 * NetworkStateListeningActivity set isNetworkAvailable, and a disconnection replaces the content
 * with a no-connection layout offering the Wi-Fi panel and hotspot setup. Subclasses supply the
 * title, the refresh action and whether helper views may be shown.
 */
package com.zalrodor.catchapp.activities.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.HotspotActivity;
import com.zalrodor.catchapp.fragments.ManuallyEnterIpFragment;
import com.zalrodor.catchapp.tools.AnalyticsHelper;
import com.zalrodor.connectionlib.interfaces.global.IDeviceFound;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;

import java.lang.ref.WeakReference;

public abstract class DiscoverDevicesActivity extends NetworkStateListeningActivity implements IDeviceFound {
  /**
   * Request code used to start HotspotActivity for a result; subclasses can match it in
   * onActivityResult.
   */
  public static final int ENABLE_HOTSPOT_REQUEST_CODE = 977;

  AlertDialog enterIpDialog;
  /**
   * NetworkStateListeningActivity.onCreate calls onConnected or onDisconnected, so this is set
   * during super.onCreate, before this class registers as a device handler.
   */
  boolean isNetworkAvailable = false;

  /**
   * Null when no timer is pending, including after a device has been found.
   */
  DiscoverTimeoutTask timeoutThread;

  /**
   * Cleared whenever a no-connection or nobody-here layout is shown. While it is false, a
   * configuration change rebuilds the nobody-here layout.
   */
  protected boolean isInited = false;

  @Override
  public void DeviceWasFound(String deviceId, ConnDeviceInfo cdi, int discoveryType) {
    // The first device found cancels the timer so the nobody-here layout can't replace results.
    // Later finds see null and do nothing.
    if (timeoutThread != null) {
      timeoutThread.cancel(true);
      timeoutThread = null;
    }
  }

  @Override
  public abstract void DeviceWasNotFound(int errCode);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Paired with removeDeviceFoundHandler in onDestroy, so the handler holds this activity only
    // while it exists.
    CatchApplication.getCallbackHandler().addDeviceFoundHandler(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The superclass runs first and may already have shown the no-connection layout. In that case
    // onNoDevicesFound returns at once because isNetworkAvailable is false.
    if (!isInited) {
      onNoDevicesFound();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    CatchApplication.getCallbackHandler().removeDeviceFoundHandler(this);
  }

  @Override
  public void onConnected() {
    isNetworkAvailable = true;
  }

  @Override
  public void onDisconnected() {
    isNetworkAvailable = false;
    isInited = false;
    // Android 8.0 and newer gets the layout with a hotspot button; older versions get the plain
    // no-connection layout.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      //for Android 8.0 and newer -> show button allowing user to enable Hotspot
      setContentView(R.layout.activity_devices_no_connection_hotspot);

      Button enableWifiBtn = findViewById(R.id.btnEnableWifi);
      // Settings.Panel.ACTION_WIFI exists only from Android 10, so on 8.0 and 9 the Wi-Fi button
      // is hidden.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        enableWifiBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
            startActivity(panelIntent);
          }
        });
      } else {
        enableWifiBtn.setVisibility(View.GONE);
      }

      Button enableHotspotBtn = findViewById(R.id.btnOpenHotspot);
      if (enableHotspotBtn != null) {
        enableHotspotBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent hotspotIntent = new Intent(DiscoverDevicesActivity.this, HotspotActivity.class);
            // HotspotActivity is given this activity's task id through the "taskId" extra.
            hotspotIntent.putExtra("taskId", getTaskId());
            startActivityForResult(hotspotIntent, ENABLE_HOTSPOT_REQUEST_CODE);
          }
        });
      }

    } else {
      //for Android 7.1.1 and older -> show layout without Hotspot button
      setContentView(R.layout.activity_devices_no_connection);
    }


    // The refresh button is hidden here because there is no network to search, unlike
    // PrepareToolbar, which wires it to Refresh.
    Toolbar tb = findViewById(R.id.toolbar);

    if (tb != null) {
      //prepare tb
      tb.setTitle(getActivityTitle());
      tb.setNavigationOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          finish();
        }
      });

      ImageButton btnRefresh = (ImageButton) tb.findViewById(R.id.btnRefresh);
      if (btnRefresh != null) {
        btnRefresh.setVisibility(View.GONE);
      }

    }
  }

  protected void onNoDevicesFound() {
    // With no network the no-connection layout stays in place, and a subclass can also veto the
    // helper layout through canShowHelperViews.
    if (!isNetworkAvailable) {
      return;
    }

    if (!canShowHelperViews()) {
      return;
    }

    setContentView(R.layout.activity_devices_find_nobody_here);
    isInited = false;

    PrepareToolbar();

    Button addIpManuallyBtn = findViewById(R.id.btnAddManually);
    addIpManuallyBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ShowAddManuallyDialog();
      }
    });
  }

  protected void ShowAddManuallyDialog() {
    if (enterIpDialog != null && enterIpDialog.isShowing()) {
      enterIpDialog.dismiss();
    }

    ManuallyEnterIpFragment miff = new ManuallyEnterIpFragment(DiscoverDevicesActivity.this);
    miff.show(getSupportFragmentManager(), "enter_ip");
  }

  /**
   * Expects the current layout to contain R.id.toolbar. Unlike the no-connection path, it does not
   * check the toolbar for null.
   */
  protected void PrepareToolbar() {
    Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
    tb.setTitle(getActivityTitle());
    tb.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    ImageButton btnRefresh = (ImageButton) tb.findViewById(R.id.btnRefresh);
    if (btnRefresh != null) {
      btnRefresh.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Refresh();
        }
      });
    }
  }

  public abstract boolean canShowHelperViews();

  public abstract boolean isBrowse();

  public abstract String getActivityTitle();

  public abstract void Refresh();

  /**
   * The timer gets this activity as its Context argument and keeps only a weak reference to it.
   */
  protected void StartDiscovery() {
    CatchApplication.getConnectionLibHandler().StartDiscoverDevices();
    timeoutThread = new DiscoverTimeoutTask(this);
    timeoutThread.execute(this);

    Bundle params = new Bundle();
    params.putString(AnalyticsHelper.KEY_DISCOVERY_TYPE, AnalyticsHelper.VALUE_UDP);
    params.putString(AnalyticsHelper.KEY_SOURCE, AnalyticsHelper.VALUE_MANAGE_DEVICES);
    CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_FIND_DEVICE, params);
  }

  @Override
  public abstract int getTaskId();

  public void DiscoverDevice(String deviceIP, int port) {
    CatchApplication.getConnectionLibHandler().DiscoverDevice(deviceIP, port);
  }

  /**
   * True from StartDiscovery until the timer task finishes, unless a found device has already
   * cleared the reference.
   */
  protected boolean isRefreshing() {
    return timeoutThread != null && timeoutThread.getStatus() == AsyncTask.Status.RUNNING;
  }


  /**
   * Static and holding only a weak reference, so a pending timer does not keep a finished activity
   * in memory.
   */
  public static class DiscoverTimeoutTask extends AsyncTask<Context, Void, Context> {
    private WeakReference<DiscoverDevicesActivity> activityRef;

    public DiscoverTimeoutTask(DiscoverDevicesActivity activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    @Override
    protected Context doInBackground(Context... params) {
      try {
        // cancel(true) interrupts this sleep. The interruption is swallowed, and a cancelled
        // AsyncTask calls onCancelled instead of onPostExecute, so no nobody-here layout appears.
        Thread.sleep(3000);
      } catch (InterruptedException e) {
      }
      return params[0];
    }

    @Override
    protected void onPostExecute(Context context) {
      DiscoverDevicesActivity activity = activityRef.get();
      // The activity may have been collected or destroyed during the three seconds; either way
      // nothing is shown.
      if (activity != null && !activity.isDestroyed()) {
        activity.onNoDevicesFound();
      }
    }

  }
}
