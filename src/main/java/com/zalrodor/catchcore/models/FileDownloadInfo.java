/*
 * Pairs a download task's identifier, fixed at construction, with a progress value that starts at
 * 0 and is updated through setProgress.
 */
package com.zalrodor.catchcore.models;

import com.zalrodor.connectionlib.models.TaskIdent;

public class FileDownloadInfo {

    private final TaskIdent taskIdent;
    private int progress;

    public FileDownloadInfo(final TaskIdent ident) {
        taskIdent = ident;
    }

    public TaskIdent getTaskIdent() {
        return taskIdent;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
