/*
 * Summarizes one history task: the role, task type, device name and date, an overall error, and
 * the file items collected under it. addFile keeps running success and failure counts. getStatus
 * turns either those counts or the task error into a localized status line. tryUpdateError lets
 * the error be overwritten by any value except the LastFakeDTError marker.
 */
package com.zalrodor.catchapp.models;

import android.content.Context;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.enums.HistoryTaskType;
import com.zalrodor.catchapp.enums.UserStatusRole;
import com.zalrodor.catchcore.tools.CoreUtils;
import com.zalrodor.connectionlib.enums.DTError;

import java.util.ArrayList;

public class HistoryTaskItem {
    private UserStatusRole role;
    private HistoryTaskType type;
    private String deviceName;
    private DTError error;
    private String date;
    private int taskId;

    /**
     * Created empty in the constructor and never reassigned, so getFilesCount starts at 0.
     */
    private ArrayList<HistoryFileItem> files;

    /**
     * These counts change only through addFile; items added straight to the list returned by
     * getFiles are not counted.
     */
    private int successFilesCount = 0;
    private int errorFilesCount = 0;

    public UserStatusRole getRole() {
        return role;
    }

    public HistoryTaskType getType() {
        return type;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDate() {
        return date;
    }

    public DTError getError() {
        return error;
    }

    public int getFilesCount() {
        return files.size();
    }

    public HistoryFileItem getFile(int index) {
        return files.get(index);
    }

    public ArrayList<HistoryFileItem> getFiles() {
        return files;
    }

    public int getTaskId() {
        return taskId;
    }

    public HistoryTaskItem(UserStatusRole role, HistoryTaskType type,
                           String deviceName, String date, DTError error, int taskId) {
        this.role = role;
        this.type = type;
        this.deviceName = deviceName;
        this.error = error;
        this.date = date;
        this.taskId = taskId;

        files = new ArrayList<>();
    }

    public void addFile(HistoryFileItem fileItem) {
        // A null item is ignored and leaves both counts unchanged.
        if (fileItem != null) {
            files.add(fileItem);

            // Any error other than DTERR_SUCCESS, including null, counts as a failure.
            if (fileItem.getError() == DTError.DTERR_SUCCESS)
                successFilesCount++;
            else
                errorFilesCount++;
        }
    }

    public void tryUpdateError(DTError error) {
        // LastFakeDTError leaves the current error in place; any other value, including null,
        // replaces it.
        if (error != DTError.LastFakeDTError) {
            this.error = error;
        }
    }

    public String getStatus(Context context) {
        String statusString = "";

        // For a successful task the line lists the counts. For example, 3 successes and 1 failure
        // give the ok string + ': 3, ' + the fail string + ': 1'. With no files at all, the result
        // is an empty string.
        if (error == DTError.DTERR_SUCCESS) {
            if (successFilesCount > 0)
                statusString = context.getString(R.string.ok) + ": " + successFilesCount;

            if (errorFilesCount > 0) {
                if (!statusString.isEmpty())
                    statusString += ", ";

                statusString += context.getString(R.string.fail) + ": " + errorFilesCount;
            }
        }
        else {
            // Three errors get dedicated short messages; every other error is converted by
            // CoreUtils.getStringFromDTError.
            if (error == DTError.DTERR_AUTH_WIN_GUI_IS_OFF) {
                statusString = context.getString(R.string.err_win_disabled_short);
            }
            else if (error == DTError.DTERR_AUTH_MAC_GUI_IS_OFF) {
                statusString = context.getString(R.string.err_mac_disabled_short);
            }
            else if (error == DTError.DTERR_CONNECT_FAILED) {
                statusString = context.getString(R.string.err_no_response);
            }
            else statusString = CoreUtils.getStringFromDTError(context, error);
        }

        return statusString;
    }
}
