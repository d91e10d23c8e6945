/*
 * Lists backup tasks from the connection library, either all of them or only those for one
 * destination device, and renders each with its name, its last successful backup time and a colour
 * icon. The delete icon opens a confirmation dialog and, on OK, asks the library to remove the
 * task on a background thread. The adapter's list is only changed through clear, remove, add and
 * addAll; of these, remove and add refresh the view.
 */
package com.zalrodor.catchapp.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.tools.Utils;
import com.zalrodor.common.tools.UtilsCommon;
import com.zalrodor.connectionlib.models.BackupTaskBaseInfo;
import com.zalrodor.connectionlib.models.BackupTaskInfo;

import java.util.ArrayList;
import java.util.Arrays;

public class BackupTasksListAdapter extends BaseAdapter {
    private ArrayList<BackupTaskInfo> items;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Holds the open confirmation dialog so that a new tap can dismiss it first, leaving at most
     * one open.
     */
    private AlertDialog clearTaskDialog = null;

    public BackupTasksListAdapter(Context context) {
        this(context, null);
    }

    public BackupTasksListAdapter(Context context, String destinationDeviceId) {
        this.context = context;

        // A null or empty device id means no filter, so every task is copied in; otherwise only
        // tasks whose destination id equals it are kept.
        if (destinationDeviceId == null || destinationDeviceId.isEmpty())
            items = new ArrayList<>(Arrays.asList(CatchApplication.getConnectionLibHandler().GetBackupTasks()));
        else {
            items = new ArrayList<>();
            for (BackupTaskInfo t : CatchApplication.getConnectionLibHandler().GetBackupTasks())
                if (t.getDestinationDeviceId().equals(destinationDeviceId))
                    items.add(t);
        }

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void clear() {
        // The view is not notified here, so the caller must call notifyDataSetChanged for the rows
        // to disappear.
        items = new ArrayList<>();
    }

    public void remove(BackupTaskBaseInfo backupTaskBaseInfo) {
        BackupTaskInfo backupTaskInfo = null;
        // The loop keeps the last task equal to the given base info; if none matches nothing is
        // removed, but the view is still notified.
        for (BackupTaskInfo t : items) {
            if (backupTaskBaseInfo.equals(t)) backupTaskInfo = t;
        }

        if (backupTaskInfo != null) {
            items.remove(backupTaskInfo);
        }
        notifyDataSetChanged();
    }

    public void add(BackupTaskInfo info) {
        items.add(info);
        notifyDataSetChanged();
    }

    public void addAll(ArrayList<BackupTaskInfo> items) {
        // Unlike add, this does not notify the view.
        this.items.addAll(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public BackupTaskInfo getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    public ArrayList<BackupTaskInfo> getAll() {
        return items;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row view is reused as is; every field below is set again, so no value from an
        // earlier row stays behind.
        if (view == null) {
            view = inflater.inflate(R.layout.listview_item_backup_task, viewGroup, false);
        }

        final BackupTaskInfo task = items.get(i);

        TextView taskName = view.findViewById(R.id.taskName);
        taskName.setText(task.getName());

        TextView state = view.findViewById(R.id.state);
        // A time of 0 means no backup has finished yet, so a not-finished status text goes into
        // the same succeeded-on format in place of a date.
        if (task.getLastSucessfulBackupTime() == 0) {
            state.setText(context.getString(R.string.info_succeeded_on, context.getString(R.string.status_backup_task_not_finished_yet)));
        } else {
            String dateStr = UtilsCommon.Convertor.msToReadableDate(task.getLastSucessfulBackupTime());
            state.setText(context.getString(R.string.info_succeeded_on, dateStr));
        }

        ImageView delete = view.findViewById(R.id.remove);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clearTaskDialog != null) {
                    clearTaskDialog.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.dlg_clear_backup_task_title));
                builder.setMessage(context.getString(R.string.dlg_clear_backup_task_body));
                builder.setCancelable(true);
                builder.setPositiveButton(context.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The removal runs off the UI thread; this adapter's list is not
                                // changed here, so the row stays until remove is called.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        CatchApplication.getConnectionLibHandler().RemoveBackupTasks(new BackupTaskBaseInfo[]{task});
                                    }
                                }).start();
                            }
                        });
                // The negative button has an empty handler; tapping it only closes the dialog.
                builder.setNegativeButton(context.getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                clearTaskDialog = builder.show();
            }
        });

        ImageView iconView = view.findViewById(R.id.icon);
        // The icon colour comes from the task's backup job tag.
        Utils.SetCatchColorFromString(iconView, task.getBackupJobTag());

        return view;
    }
}
