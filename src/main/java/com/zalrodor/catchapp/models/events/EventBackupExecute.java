/*
 * Tracks the run of one backup task on a device. The task name and base info are fixed at
 * construction. Progress info is pushed in from outside through its setter and stays null until
 * the first update. Unlike the creation event, this class extends Event directly, so it has none
 * of the expandable or action-list behaviour.
 */
package com.zalrodor.catchapp.models.events;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.enums.events.EventState;
import com.zalrodor.catchapp.enums.events.EventType;
import com.zalrodor.catchapp.models.events.base.Event;
import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.models.BackupTaskBaseInfo;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;
import com.zalrodor.connectionlib.models.TaskProgressInfo;

public class EventBackupExecute extends Event {

    private String taskName;
    private BackupTaskBaseInfo backupTaskBaseInfo;
    /**
     * Null until setProgressInfo is called, so callers must handle a missing value.
     */
    private TaskProgressInfo progressInfo;



    public EventBackupExecute(int eventId, EventState state, String deviceId, ConnDeviceInfo connInfo, long date, DTError error, String taskName, BackupTaskBaseInfo backupTaskBaseInfo) {
        super(eventId, EventType.BACKUP_EXECUTE, state, deviceId, connInfo, date, error);
        this.taskName = taskName;
        this.backupTaskBaseInfo = backupTaskBaseInfo;
    }



    public String getTaskName() {
        return taskName;
    }

    public BackupTaskBaseInfo getBackupTaskBaseInfo() {
        return backupTaskBaseInfo;
    }

    public TaskProgressInfo getProgressInfo() {
        return progressInfo;
    }

    public void setProgressInfo(TaskProgressInfo progressInfo) {
        this.progressInfo = progressInfo;
    }

    public void cancel() {
        // Cancels through the base info given to the constructor. A null there is passed straight
        // to the handler.
        CatchApplication.getConnectionLibHandler().CancelBackupTask(this.backupTaskBaseInfo);
    }


}
