/*
 * Lists backup tasks, optionally limited to one destination device when the activity is launched
 * with the FILTER_TASKS_BY_DEVICE_ID action and a "devId" extra. It listens for task changes while
 * it exists. Add and remove events update the adapter in place, while status and backup-time
 * events and a swipe refresh rebuild it. The clear button is visible only while the adapter has
 * items. Clearing is confirmed in a dialog and runs off the main thread. Tapping a row opens
 * BackupTaskInfoActivity for that task.
 */
package com.zalrodor.catchapp.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.base.BaseActivity;
import com.zalrodor.catchapp.adapters.BackupTasksListAdapter;
import com.zalrodor.common.tools.UtilsCommon;
import com.zalrodor.connectionlib.enums.BackupTaskChangingEvent;
import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.enums.ETaskStatus;
import com.zalrodor.connectionlib.interfaces.IBackupTaskChangedHandler;
import com.zalrodor.connectionlib.models.BackupTaskBaseInfo;
import com.zalrodor.connectionlib.models.BackupTaskInfo;

import java.util.ArrayList;
import java.util.List;

public class BackupTasksListActivity extends BaseActivity implements IBackupTaskChangedHandler {
    /**
     * Intent action that turns on device filtering; the device id comes from the "devId" extra.
     */
    public final static String FILTER_TASKS_BY_DEVICE_ID = "CatchAppFilterTasksByDeviceId";

    BackupTasksListAdapter listAdapter;
    ListView listView;
    Toolbar toolbar;
    ImageButton clearBtn;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Null unless filtering is on; null or empty is treated as "all devices" everywhere below.
     */
    String deviceId;

    /**
     * Holds the last confirmation dialog so that a repeated tap dismisses it before a new one
     * opens.
     */
    AlertDialog clearTaskDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The UI and adapter are built before registering, so callbacks always find listAdapter
        // set.
        InitUI();

        CatchApplication.getCallbackHandler().addBackupTaskChangedHandler(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        CatchApplication.getCallbackHandler().removeBackupTaskChangedHandler(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // With an empty list the whole layout and adapter are rebuilt; a non-empty list keeps its
        // current views.
        if (listAdapter != null && listAdapter.getCount() == 0) {
            InitUI();
        }
    }

    /**
     * Calls setContentView each time, so every view field and listener is reassigned. deviceId is
     * set only on the filter branch.
     */
    private void InitUI() {
        setContentView(R.layout.activity_backup_tasks);

        listView = (ListView) findViewById(R.id.list);

        if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals(FILTER_TASKS_BY_DEVICE_ID)) {
            deviceId = getIntent().getStringExtra("devId");
            listAdapter = new BackupTasksListAdapter(this, deviceId);
        } else {
            listAdapter = new BackupTasksListAdapter(this);
        }

        listView.setAdapter(listAdapter);
        listView.setFocusable(false);

        View empty = findViewById(R.id.empty);

        // The copy-link button sits inside the empty view and shares a download link as text.
        View copyLinkBtn = empty.findViewById(R.id.btnCopyDownloadLink);

        copyLinkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UtilsCommon.shareText(BackupTasksListActivity.this, "https://downloads.example/transfer-files-from-pc-to-android-ios");
            }
        });

        // The empty view, with its copy-link button, is shown whenever the adapter has no items.
        listView.setEmptyView(empty);

        listView.setItemsCanFocus(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BackupTaskInfo taskInfo = listAdapter.getItem(position);

                ShowBackupTaskInfo(taskInfo);
            }
        });

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        clearBtn = toolbar.findViewById(R.id.btnClear);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clearTaskDialog != null) {
                    clearTaskDialog.dismiss();
                }

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BackupTasksListActivity.this);
                alertDialogBuilder.setTitle(getString(R.string.dlg_clear_all_backup_tasks_title));
                alertDialogBuilder.setMessage(getString(R.string.dlg_clear_all_backup_tasks_body));

                alertDialogBuilder.setCancelable(true);

                alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removal runs off the main thread. Under a device filter it takes only
                        // the tasks for that destination device.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                BackupTaskInfo[] backupTaskInfos = CatchApplication.getConnectionLibHandler().GetBackupTasks();
                                // With no device filter every task is removed; otherwise only the
                                // tasks whose destination matches deviceId.
                                if (deviceId != null && !deviceId.isEmpty()) {
                                    List<BackupTaskInfo> filtered = new ArrayList<>();
                                    for (BackupTaskInfo task : backupTaskInfos) {
                                        if (deviceId.equals(task.getDestinationDeviceId())) {
                                            filtered.add(task);
                                        }
                                    }
                                    backupTaskInfos = filtered.toArray(new BackupTaskInfo[0]);
                                }
                                CatchApplication.getConnectionLibHandler().RemoveBackupTasks(backupTaskInfos);
                            }
                        }).start();

                        // The list is emptied right away, without waiting for the background
                        // removal to finish.
                        listAdapter.clear();
                        listAdapter.notifyDataSetChanged();

                        setClearBtnVisibility();
                    }
                });

                alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                clearTaskDialog = alertDialogBuilder.show();

            }
        });

        setClearBtnVisibility();

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Refresh();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_orange_light, android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_red_light);
    }

    /**
     * Always builds the adapter with the two-argument constructor, passing deviceId even when it
     * is null, and stops the refresh spinner.
     */
    public void Refresh() {
        this.listAdapter = new BackupTasksListAdapter(this, deviceId);
        listView.setAdapter(this.listAdapter);

        swipeRefreshLayout.setRefreshing(false);

        setClearBtnVisibility();
    }

    private void setClearBtnVisibility() {
        // INVISIBLE rather than GONE, so the toolbar layout keeps the button's space.
        int visibility = listAdapter.getCount() > 0 ? View.VISIBLE : View.INVISIBLE;
        clearBtn.setVisibility(visibility);
    }

    /**
     * These extra keys must match the ones BackupTaskInfoActivity reads in onCreate.
     */
    private void ShowBackupTaskInfo(BackupTaskInfo info) {
        Intent intent = new Intent(this, BackupTaskInfoActivity.class);

        intent.putExtra("destinationDeviceId", info.getDestinationDeviceId());
        intent.putExtra("sourceDeviceId", info.getSourceDeviceId());
        intent.putExtra("taskId", info.getTaskId());

        startActivity(intent);
    }

    @Override
    public void onBackupTaskRemoved(BackupTaskBaseInfo info) {
        // Removal events are not filtered by device; the adapter is changed only on the main
        // thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listAdapter.remove(info);

                setClearBtnVisibility();
            }
        });
    }

    @Override
    public void onBackupTaskAdded(BackupTaskInfo task) {
        // Tasks added for other destination devices are ignored while filtering.
        if (deviceId == null || deviceId.isEmpty() || deviceId.equals(task.getDestinationDeviceId())) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listAdapter.add(task);
                    listAdapter.notifyDataSetChanged();

                    setClearBtnVisibility();
                }
            });
        }
    }

    @Override
    public void onBackupTaskCurrentStatusUpdated(BackupTaskBaseInfo info, ETaskStatus status) {
        // Status changes are checked against the filter but produce no update.
        if (deviceId == null || deviceId.isEmpty() || deviceId.equals(info.getDestinationDeviceId())){

        }
    }

    @Override
    public void onBackupTaskLastStatusUpdated(BackupTaskBaseInfo info, BackupTaskChangingEvent status, DTError errorCode) {
        if (deviceId == null || deviceId.isEmpty() || deviceId.equals(info.getDestinationDeviceId())){
            // Replaces the adapter wholesale so each row shows the new last status. The
            // clear-button visibility is not recomputed here.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listAdapter = new BackupTasksListAdapter(BackupTasksListActivity.this, deviceId);
                    listView.setAdapter(listAdapter);
                }
            });
        }
    }

    @Override
    public void onBackupTaskLastBackupTimeUpdated(BackupTaskBaseInfo info, long lastBackupTime) {
        if (deviceId == null || deviceId.isEmpty() || deviceId.equals(info.getDestinationDeviceId())){
            // Same full rebuild as for a status change, so each row shows the new last backup
            // time.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listAdapter = new BackupTasksListAdapter(BackupTasksListActivity.this, deviceId);
                    listView.setAdapter(listAdapter);
                }
            });
        }
    }
}
