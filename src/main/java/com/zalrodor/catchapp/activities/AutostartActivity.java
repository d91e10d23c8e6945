/*
 * Shows and edits background mode settings that live in AutostartHelper and the saved networks in
 * SQLiteController. onCreate binds the views and builds the requirement rows. onResume rechecks
 * those rows, validates the mode when it is on, then calls refresh, which redraws every view from
 * the stored values. Each user action (switch, time picker, network check box, removal) writes
 * through AutostartHelper or SQLiteController first and then calls refresh. Because refresh sets
 * the switch in code, onSwitchChanged must ignore changes that already match the stored state.
 */
package com.zalrodor.catchapp.activities;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.base.PermissionRequestActivity;
import com.zalrodor.catchapp.database.SQLiteController;
import com.zalrodor.catchapp.models.AutostartNetworkInfo;
import com.zalrodor.catchapp.tools.AnalyticsHelper;
import com.zalrodor.catchapp.tools.AutostartHelper;
import com.zalrodor.catchapp.view.PermissionItemView;
import com.zalrodor.common.tools.UtilsCommon;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Background mode screen: the on/off switch, the daily time window, the saved Wi-Fi networks and
 * the requirements. The window can be changed only while the mode is on, because its setters may
 * schedule the job.
 */
public class AutostartActivity extends PermissionRequestActivity {
    private SwitchMaterial enabledSwitch;
    private Button startAt;
    private Button finishAt;
    private LinearLayout networks;
    private View noNetworks;
    /**
     * Holds the three rows built in prepareRequirements; onResume walks this array, so it must be
     * filled in onCreate.
     */
    private PermissionItemView[] requirements;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autostart);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        enabledSwitch = findViewById(R.id.enabledSwitch);
        // The listener is attached before the first refresh (from onResume), so that refresh's
        // setChecked also reaches onSwitchChanged, where the equality check drops it.
        enabledSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onSwitchChanged(isChecked));
        startAt = findViewById(R.id.startAt);
        startAt.setOnClickListener(v -> pickTime(true));
        finishAt = findViewById(R.id.finishAt);
        finishAt.setOnClickListener(v -> pickTime(false));
        networks = findViewById(R.id.networks);
        noNetworks = findViewById(R.id.noNetworks);
        // Fills requirements; without this call onResume's loop would throw a NullPointerException
        // on the null array.
        prepareRequirements();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requirements may have changed in the system screens this one opens.
        for (PermissionItemView item : requirements)
            item.refreshPermissionState();
        // validate runs before refresh so that refresh shows whatever state validate leaves
        // behind.
        if (AutostartHelper.isEnabled(this))
            AutostartHelper.validate(this);
        refresh();
    }

    private void prepareRequirements() {
        PermissionItemView locationOn = findViewById(R.id.locationOn);
        // Each row gets a check of whether its requirement is met and the action that opens the
        // place to meet it.
        locationOn.setup(() -> AutostartHelper.isLocationOn(this),
                () -> startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        PermissionItemView backgroundLocation = findViewById(R.id.backgroundLocation);
        // This row asks for the permissions in the app instead of opening a system settings
        // screen.
        backgroundLocation.setup(() -> AutostartHelper.hasBackgroundLocationPermission(this), this::requestLocationPermissions);
        PermissionItemView batteryOptimization = findViewById(R.id.batteryOptimization);
        batteryOptimization.setup(() -> AutostartHelper.isBatteryOptimizationOff(this),
                () -> startActivity(new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)));
        requirements = new PermissionItemView[]{locationOn, backgroundLocation, batteryOptimization};
    }

    /**
     * Fine location first; from Android 10 background location is a separate grant asked after it.
     * A refusal opens the app's settings, where both can still be granted.
     */
    private void requestLocationPermissions() {
        // Shared by both refusal paths, fine and background location alike.
        Runnable openSettings = () -> UtilsCommon.openAppSettings(this);
        checkRequestPermissionLegacy(Manifest.permission.ACCESS_FINE_LOCATION, () -> {
            // Posted: granted runnables run while PermissionRequestActivity walks its list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                new Handler(Looper.getMainLooper()).post(() -> checkRequestPermissionLegacy(
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION, null, openSettings));
        }, openSettings);
    }

    /**
     * Reached both from user taps and from refresh calling setChecked.
     */
    private void onSwitchChanged(boolean isChecked) {
        // refresh() sets the switch to the stored state; that change lands here and is ignored.
        if (isChecked == AutostartHelper.isEnabled(this))
            return;
        // Left empty for the enable event; only the disable event gets a flag.
        Bundle bundle = new Bundle();
        if (isChecked) {
            // The first network is the current one; MainActivity offers the next ones while the mode is on.
            if (SQLiteController.getInstance().GetAllAutostartNetworks().isEmpty())
                AutostartHelper.addNetworkToAutostart(this, UtilsCommon.WiFi.getCurrentWifiInfo(this));
            // Short-circuit: enable is tried only when canEnable passes, and a false from either
            // shows the toast.
            if (AutostartHelper.canEnable(this) && AutostartHelper.enable(this, true))
                CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_BACKGROUND_MODE_ENABLED, bundle);
            else
                Toast.makeText(this, R.string.info_background_mode_cannot_enable, Toast.LENGTH_LONG).show();
        } else {
            AutostartHelper.disable(this);
            bundle.putBoolean(AnalyticsHelper.KEY_BACKGROUND_MODE_DISABLE_MANUALLY, true);
            CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_BACKGROUND_MODE_DISABLED, bundle);
        }
        // After a failed enable the stored state is still off, so refresh sets the switch back
        // off; the resulting callback is dropped by the check at the top.
        refresh();
    }

    private void pickTime(boolean isStart) {
        // The dialog opens on the stored time of whichever end was tapped.
        int hour = isStart ? AutostartHelper.getStartHour(this) : AutostartHelper.getFinishHour(this);
        int minute = isStart ? AutostartHelper.getStartMinute(this) : AutostartHelper.getFinishMinute(this);
        new TimePickerDialog(this, (view, hourOfDay, minuteOfHour) -> {
            // Time of day as milliseconds from midnight, e.g. 7:30 gives 25,200,000 + 1,800,000 =
            // 27,000,000.
            long millis = TimeUnit.HOURS.toMillis(hourOfDay) + TimeUnit.MINUTES.toMillis(minuteOfHour);
            if (isStart)
                AutostartHelper.setStartAtMillisFromMidnight(this, millis);
            else
                AutostartHelper.setFinishAtMillisFromMidnight(this, millis);
            // The buttons are redrawn from AutostartHelper, so they show the stored value.
            refresh();
        }, hour, minute, DateFormat.is24HourFormat(this)).show();
    }

    private void refresh() {
        boolean isEnabled = AutostartHelper.isEnabled(this);
        // This call fires onSwitchChanged again; the equality check there prevents a loop.
        enabledSwitch.setChecked(isEnabled);
        startAt.setEnabled(isEnabled);
        finishAt.setEnabled(isEnabled);
        startAt.setText(getString(R.string.info_background_mode_start_at,
                formatTime(AutostartHelper.getStartHour(this), AutostartHelper.getStartMinute(this))));
        finishAt.setText(getString(R.string.info_background_mode_finish_at,
                formatTime(AutostartHelper.getFinishHour(this), AutostartHelper.getFinishMinute(this))));
        refreshNetworks();
    }

    private String formatTime(int hour, int minute) {
        // Zero-padded to two digits, e.g. hour 9 and minute 5 give "09:05".
        return String.format(Locale.getDefault(), "%02d:%02d", hour, minute);
    }

    /**
     * One row per saved network: a check box (only checked networks start the mode) and a remove
     * button.
     */
    private void refreshNetworks() {
        // Rows are rebuilt from the database on every refresh, and each listener captures the info
        // of its own row.
        networks.removeAllViews();
        List<AutostartNetworkInfo> list = SQLiteController.getInstance().GetAllAutostartNetworks();
        // The placeholder is shown only when no network is saved at all.
        noNetworks.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        for (AutostartNetworkInfo info : list) {
            LinearLayout row = new LinearLayout(this);
            MaterialCheckBox checkBox = new MaterialCheckBox(this);
            checkBox.setText(info.getSsid() + "\n" + info.getBssid());
            checkBox.setChecked(info.isChecked());
            // The listener is set after setChecked, so filling in the stored value does not write
            // back to the database.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                SQLiteController.getInstance().UpdateAutostartNetwork(info, isChecked);
                onNetworksChanged();
            });
            // Zero width with weight 1 lets the check box take all the width the remove button
            // leaves.
            row.addView(checkBox, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            ImageButton remove = new ImageButton(this);
            remove.setImageResource(android.R.drawable.ic_menu_delete);
            remove.setOnClickListener(v -> confirmRemove(info));
            row.addView(remove);
            networks.addView(row);
        }
    }

    private void confirmRemove(AutostartNetworkInfo info) {
        new AlertDialog.Builder(this)
                .setTitle(info.getSsid())
                .setMessage(R.string.dlg_remove_network_from_background_mode_body)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // The network is deleted only on OK; Cancel with a null listener just closes
                    // the dialog.
                    SQLiteController.getInstance().DeleteAutostartNetwork(info);
                    onNetworksChanged();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * With the mode on, validate() turns it off when no checked network is left and starts or
     * stops the service for the current network.
     */
    private void onNetworksChanged() {
        if (AutostartHelper.isEnabled(this))
            AutostartHelper.validate(this);
        // Redraws the list from the database, so the changed or removed row shows its new state.
        refresh();
    }
}
