package com.zalrodor.catchapp.activities;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.base.PermissionRequestActivity;
import com.zalrodor.catchapp.fragments.HotspotFragment;
import com.zalrodor.common.network.receivers.NetworkStateReceiver;
import com.zalrodor.common.tools.UtilsCommon;

/**
 * Starts a local-only hotspot and shows HotspotFragment on it. The hotspot stays on until the
 * fragment's turn-off button, so a transfer started from it goes on after this screen closes.
 */
public class HotspotActivity extends PermissionRequestActivity {
    private int taskId = -1;
    private Runnable onRefreshListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // HotspotFragment has no empty constructor, so saved fragments are not restored; the
        // fragment is added again below.
        super.onCreate(null);
        setContentView(R.layout.activity_hotspot);
        taskId = getIntent().getIntExtra("taskId", -1);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        ImageButton btnRefresh = toolbar.findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(v -> {
            if (onRefreshListener != null)
                onRefreshListener.run();
        });

        // Starting a local-only hotspot needs nearby Wi-Fi devices from Android 13, fine location before.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.NEARBY_WIFI_DEVICES : Manifest.permission.ACCESS_FINE_LOCATION;
        checkRequestPermissionLegacy(permission, this::turnOnHotspot, this::onHotspotFailed);
    }

    private void turnOnHotspot() {
        NetworkStateReceiver receiver = NetworkStateReceiver.getInstance();
        // A hotspot this app still holds is shown again rather than requested a second time.
        if (receiver.getHotspotReservation() != null)
            showHotspot();
        else if (!receiver.turnOnHotspot(this, this::showHotspot, this::onHotspotFailed))
            onHotspotFailed();
    }

    private void showHotspot() {
        if (!UtilsCommon.checkActivity(this))
            return;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new HotspotFragment(this::turnOffHotspot))
                .commitAllowingStateLoss();
    }

    private void turnOffHotspot() {
        NetworkStateReceiver.getInstance().turnOffHotspot();
        finish();
    }

    /**
     * Runs when the permission is refused or the hotspot fails or stops.
     */
    private void onHotspotFailed() {
        if (!UtilsCommon.checkActivity(this))
            return;
        Toast.makeText(this, R.string.err_fail_long, Toast.LENGTH_SHORT).show();
        finish();
    }

    public void setToolbarOnRefreshListener(Runnable listener) {
        this.onRefreshListener = listener;
    }

    @Override
    public int getTaskId() {
        return taskId;
    }
}
