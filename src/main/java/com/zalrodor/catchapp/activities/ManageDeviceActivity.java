/*
 * Shows and edits one network device passed in through the launching intent under the "device"
 * key, picking one of three layouts: blacklisted, Android TV, or any other device. onCreate loads
 * the device and calls prepare. prepare sets up the toolbar and general fields and, depending on
 * blacklist and TV state, the action rows, the two permission dropdowns and the blacklist row. The
 * favorite switch and the permission dropdowns change the in-memory device and then call prepare
 * again, so each section is rebuilt from the new state. The edited name reaches the device only
 * through save, which runs on back press and on toolbar navigation, while removal goes straight to
 * the database.
 */
package com.zalrodor.catchapp.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.base.BaseActivity;
import com.zalrodor.catchapp.database.SQLiteController;
import com.zalrodor.catchapp.enums.DeviceTrustGroup;
import com.zalrodor.catchapp.models.NetworkDevice;
import com.zalrodor.catchapp.tools.Utils;
import com.zalrodor.catchapp.view.ClickablePreferenceItem;
import com.zalrodor.catchcore.tools.CoreUtils;
import com.zalrodor.common.network.receivers.NetworkStateReceiver;
import com.zalrodor.common.tools.UtilsCommon;
import com.zalrodor.connectionlib.enums.AuthState;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Arrays;
import java.util.List;

public class ManageDeviceActivity extends BaseActivity {

    Toolbar toolbar;

    // general
    private NetworkDevice device;
    /**
     * Shows the validation message for the name field; a null message clears it.
     */
    private TextInputLayout nameLayout;
    /**
     * Stays null until prepareDeviceName first runs; both prepareDeviceName and trySaveName rely
     * on that null state.
     */
    private TextInputEditText name;
    private TextInputEditText ip;
    private TextInputEditText port;
    /**
     * Looked up only for devices that are neither blacklisted nor Android TV, so it stays null
     * otherwise.
     */
    private SwitchMaterial isFavorite;

    // actions
    ClickablePreferenceItem manageBackupTasks;
    /**
     * Like the other action rows, assigned only when prepareActions runs, which is skipped for
     * blacklisted and Android TV devices.
     */
    ClickablePreferenceItem startBrowsing;
    ClickablePreferenceItem viewEvents;

    // permissions
    AutoCompleteTextView transferPermission;
    AutoCompleteTextView browsePermission;

    // blacklist
    ClickablePreferenceItem addToBlacklist;

    /**
     * Builds the intent that opens this screen for one device; onCreate reads it back under the
     * same "device" key.
     */
    public static Intent GetStartActivityIntent(Context context, NetworkDevice device) {
        Intent intent = new Intent(context, ManageDeviceActivity.class);
        intent.putExtra("device", device);
        // FLAG_ACTIVITY_CLEAR_TOP closes any activities stacked above an existing instance in the
        // task, and FLAG_ACTIVITY_NEW_TASK allows the intent to be started from a context that is
        // not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v("ManageDeviceActivity", "onCreate");
        super.onCreate(savedInstanceState);

        if (this.getIntent() != null) {
            // Without a device there is nothing to show, so the screen closes before any layout is
            // set.
            device = this.getIntent().getParcelableExtra("device");
            if (device == null) {
                this.finish();
                return;
            }

            // Blacklisting is checked first, so a blacklisted Android TV still gets the
            // blacklisted layout.
            if (device.isBlacklisted()) {
                setContentView(R.layout.activity_device_manage_blacklisted);
            } else if (device.getConnDeviceInfo().getDeviceType().isAndroidTV()) {
                setContentView(R.layout.activity_device_manage_tv);
            } else {
                setContentView(R.layout.activity_device_manage);
            }
        } else {
            this.finish();
        }

        // The view lookups in prepare only work after one of the layouts above has been set.
        prepare();
    }

    @Override
    public void onBackPressed() {
        // Applies a pending name edit to the device before the activity is closed.
        save();
        super.onBackPressed();
    }

    public void updateToolbarTitle(String name) {
        // Called on each valid keystroke in the name field, so the title follows the name before
        // it is saved.
        this.toolbar.setTitle(name);
    }

    private void prepareToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(device.getDeviceName());

        // The toolbar color is computed from the device id string rather than the name, so
        // renaming does not change it.
        toolbar.setBackgroundColor(Utils.GetCatchAlternativeColorFromString(this, device.getDeviceId()));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as onBackPressed: apply the name edit first, then close.
                save();
                ManageDeviceActivity.this.finish();
            }
        });

        ImageButton btnRemove = toolbar.findViewById(R.id.btnRemove);
        // Devices in the FOUND group have no remove button; every other group gets one that asks
        // for confirmation first.
        if (device.getTrustGroup() == DeviceTrustGroup.FOUND) {
            btnRemove.setVisibility(View.GONE);
        } else {
            btnRemove.setVisibility(View.VISIBLE);
            btnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (device.isBlacklisted()) {
                        UtilsCommon.Dialog.showYesNoAlert(ManageDeviceActivity.this,
                                getString(R.string.dlg_remove_device_from_blacklisted_title),
                                getString(R.string.dlg_remove_device_from_blacklisted_body, device.getDeviceName()),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // A blacklisted device only needs its database entry
                                        // removed before closing.
                                        SQLiteController.getInstance().RemoveDevice(device.getDeviceId());
                                        ManageDeviceActivity.this.finish();
                                    }
                                },
                                null);
                    } else {
                        UtilsCommon.Dialog.showYesNoAlert(ManageDeviceActivity.this,
                                getString(R.string.dlg_remove_device_from_auth_title),
                                getString(R.string.dlg_remove_device_from_auth_body, device.getDeviceName()),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // For a device that is not blacklisted, its open transfer
                                        // and browse connections are cancelled first, then its
                                        // database entry is removed.
                                        device.cancelAllTransferConnections();
                                        device.cancelAllBrowseConnections();

                                        SQLiteController.getInstance().RemoveDevice(device.getDeviceId());
                                        ManageDeviceActivity.this.finish();
                                    }
                                },
                                null);
                    }
                }
            });
        }
    }

    /**
     * Runs once from onCreate and again after each favorite or permission change. Toolbar and
     * general fields are always set up. Action rows are added only for non-TV devices, and
     * permissions and the blacklist row only for devices that are not blacklisted, matching the
     * layout chosen in onCreate.
     */
    private void prepare() {
        prepareToolbar();
        prepareGeneral();

        if (!device.isBlacklisted()) {
            if (!device.getConnDeviceInfo().getDeviceType().isAndroidTV()) {
                prepareActions();
            }
            preparePermissions();
            prepareAddToBlacklist();
        }
    }

    // region Prepare
    private void prepareGeneral() {
        prepareDeviceName();
        prepareIp();
        preparePort();
        // The favorite switch follows the same rule as the action rows: only for devices that are
        // neither blacklisted nor Android TV.
        if (!device.isBlacklisted() && !device.getConnDeviceInfo().getDeviceType().isAndroidTV()) {
            prepareIsFavorite();
        }
    }

    /**
     * Sets up the name field and its live validation once. Repeated calls from prepare return
     * early, so the text already typed is not reset to the stored name.
     */
    private void prepareDeviceName() {
        if (name != null) {
            return; // already prepared; keep any unsaved edit in the field
        }
        nameLayout = findViewById(R.id.nameLayout);
        name = findViewById(R.id.name);
        name.setText(device.getDeviceName());

        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Validates on every change. A null message means the name is valid and also
                // clears the error shown on the layout.
                String errMsg = CoreUtils.validateDeviceName(ManageDeviceActivity.this, charSequence.toString());
                nameLayout.setError(errMsg);

                // An invalid name leaves the toolbar showing the last valid one.
                if (errMsg == null) {
                    updateToolbarTitle(charSequence.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void prepareIp() {
        ip = findViewById(R.id.ip);
        ip.setText(device.getConnDeviceInfo().getIp());
    }

    private void preparePort() {
        port = findViewById(R.id.port);
        port.setText(String.valueOf(device.getConnDeviceInfo().getPort()));
    }

    private void prepareIsFavorite() {
        isFavorite = findViewById(R.id.isFavorite);
        isFavorite.setChecked(device.isFavorite());
        isFavorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checked means FAVORITE and unchecked means KNOWN, so toggling off always lands
                // in KNOWN whatever the group was before.
                if (b)
                    device.setTrustGroup(DeviceTrustGroup.FAVORITE);
                else
                    device.setTrustGroup(DeviceTrustGroup.KNOWN);

                // Rebuilds the screen so the sections match the new trust group.
                prepare();
            }
        });
    }
    // endregion

    // region Actions
    private void prepareActions() {
        prepareManageBackupTasks();
        prepareStartBrowsing();
        prepareViewEvents();
    }

    private void prepareManageBackupTasks() {
        manageBackupTasks = findViewById(R.id.manage_backup_tasks);
        manageBackupTasks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ManageDeviceActivity.this, BackupTasksListActivity.class);
                // Passes the device id under "devId" together with a filter action string for the
                // opened list.
                intent.setAction("CatchAppFilterTasksByDeviceId");
                intent.putExtra("devId", device.getDeviceId());
                startActivity(intent);
            }
        });
    }

    private void prepareStartBrowsing() {
        startBrowsing = findViewById(R.id.browse_device);
        startBrowsing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Browsing needs a network connection; without one, only an error dialog is shown.
                if (NetworkStateReceiver.getInstance().isConnected(ManageDeviceActivity.this)) {
                    SQLiteController sqLiteController = SQLiteController.getInstance();
                    // Any group whose value is below KNOWN is raised to KNOWN before the device is
                    // stored; groups at or above KNOWN keep their value.
                    if (device.getTrustGroup().getValue() < DeviceTrustGroup.KNOWN.getValue()) {
                        device.setTrustGroup(DeviceTrustGroup.KNOWN);
                    }
                    // The device is written to the database before the browse screen opens.
                    sqLiteController.AddDevice(device);

                    Intent browseIntent = new Intent(ManageDeviceActivity.this, BrowseDeviceActivity.class);
                    final Bundle bundle = new Bundle();
                    bundle.putParcelable("device", device);
                    // The device travels inside a nested bundle under "browseInfo" rather than as
                    // a direct extra.
                    browseIntent.putExtra("browseInfo", bundle);
                    startActivity(browseIntent);
                } else {
                    UtilsCommon.Dialog.showOkAlert(ManageDeviceActivity.this,
                            getString(R.string.err_fail),
                            getString(R.string.err_wifi_is_disabled),
                            null);
                }
            }
        });
    }

    private void prepareViewEvents() {
        viewEvents = findViewById(R.id.view_events);
        viewEvents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent eventsIntent = new Intent(ManageDeviceActivity.this, EventsActivity.class);
                final Bundle bundle = new Bundle();
                bundle.putParcelable("device", device);
                eventsIntent.putExtra("eventsInfo", bundle);
                startActivity(eventsIntent);
            }
        });
    }
    // endregion

    // region Permissions
    private void preparePermissions() {
        prepareTransfer();
        prepareBrowse();
    }

    /**
     * Fills the transfer permission dropdown from devicePermissionNameArray and shows the current
     * transfer state as its text.
     */
    private void prepareTransfer() {
        transferPermission = findViewById(R.id.permission_transfer);

        List<String> names = Arrays.asList(getResources().getStringArray(R.array.devicePermissionNameArray));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.dropdown_menu_item, names);
        transferPermission.setAdapter(adapter);

        String name = "";
        // AUTHORIZED and BLOCKED are shown in their status colors. ALWAYS_ASK and UNKNOWN share
        // the plain confirmation-required text. Any other state leaves the text empty.
        switch (device.getTransferAuthState()) {
            case AUTHORIZED:
                name = "<font color='" + getResources().getColor(R.color.status_authorized) + "'>" + getString(R.string.allow) + "</font>";
                break;
            case BLOCKED:
                name = "<font color='" + getResources().getColor(R.color.status_not_authorized) + "'>" + getString(R.string.block) + "</font>";
                break;
            case ALWAYS_ASK:
            case UNKNOWN:
                name = getString(R.string.status_confirmation_required);
                break;
        }
        // Passing false sets the text without filtering the dropdown, so the full list of choices
        // still appears.
        transferPermission.setText(Html.fromHtml(name), false);

        transferPermission.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position is used directly as an AuthState id, so the order of
                // devicePermissionNameArray must match those ids.
                device.setTransferAuthState(AuthState.getById(position));
                prepare();
            }
        });
    }

    /**
     * Same steps as prepareTransfer, but for the browse permission and its own auth state.
     */
    private void prepareBrowse() {
        browsePermission = findViewById(R.id.permission_browse);

        List<String> names = Arrays.asList(getResources().getStringArray(R.array.devicePermissionNameArray));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.dropdown_menu_item, names);
        browsePermission.setAdapter(adapter);

        String name = "";
        switch (device.getBrowseAuthState()) {
            case AUTHORIZED:
                name = "<font color='" + getResources().getColor(R.color.status_authorized) + "'>" + getString(R.string.allow) + "</font>";
                break;
            case BLOCKED:
                name = "<font color='" + getResources().getColor(R.color.status_not_authorized) + "'>" + getString(R.string.block) + "</font>";
                break;
            case ALWAYS_ASK:
            case UNKNOWN:
                name = getString(R.string.status_confirmation_required);
                break;
        }
        browsePermission.setText(Html.fromHtml(name), false);

        browsePermission.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // As with transfer, the dropdown position is used directly as the AuthState id.
                device.setBrowseAuthState(AuthState.getById(position));
                prepare();
            }
        });
    }
    // endregion

    // region Blacklist

    private void prepareAddToBlacklist() {
        addToBlacklist = findViewById(R.id.add_to_blacklist);
        addToBlacklist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UtilsCommon.Dialog.showYesNoAlert(ManageDeviceActivity.this,
                        getString(R.string.dlg_blacklist_title),
                        String.format(getString(R.string.dlg_blacklist_body), device.getDeviceName()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the in-memory device is moved to BLACKLISTED before the
                                // screen closes.
                                device.setTrustGroup(DeviceTrustGroup.BLACKLISTED);
                                ManageDeviceActivity.this.finish();
                            }
                        }, null);
            }
        });
    }
    // endregion

    // region Save

    public void save() {
        trySaveName();
    }

    /**
     * Applies the typed name as the device's custom name, but only when the name has changed and
     * passes the same validation as the text watcher.
     */
    public void trySaveName() {
        if (name != null && name.getText() != null) {
            String newDeviceName = name.getText().toString();
            // Leaving the name unchanged keeps the device's existing name instead of setting it as
            // a custom name.
            if (newDeviceName.equals(device.getDeviceName())) {
                return; // nothing to save
            }

            // An invalid name is dropped without a message, and the device keeps its previous
            // name.
            String errMsg = CoreUtils.validateDeviceName(this, newDeviceName);
            if (errMsg == null) {
                device.setCustomName(newDeviceName);
            }
        }
    }
    // endregion

}
