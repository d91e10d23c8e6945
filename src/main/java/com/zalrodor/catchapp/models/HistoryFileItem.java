/*
 * Read-only record of one file's outcome in a history task: its file type, relative and full
 * paths, transfer error and warning, and a task id. HistoryTaskItem.addFile counts such an item as
 * a success only when its error is DTERR_SUCCESS, and as a failure otherwise.
 */
package com.zalrodor.catchapp.models;

import com.zalrodor.common.filehelper.enums.FileType;
import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.enums.DTWarning;

public class HistoryFileItem {
    private FileType type;
    private String relativePath;
    private String path;
    private DTError error;
    private DTWarning warning;
    private int taskId;

    public HistoryFileItem(FileType type, String relativePath,
                           String path, DTError error, DTWarning warning, int taskId) {
        this.type = type;
        this.relativePath = relativePath;
        this.path = path;
        this.error = error;
        this.warning = warning;
        this.taskId = taskId;
    }

    public FileType getType() {
        return type;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public String getPath() {
        return path;
    }

    public DTError getError() {
        return error;
    }

    public DTWarning getWarning() {
        return warning;
    }

    public int getTaskId() {
        return taskId;
    }
}
