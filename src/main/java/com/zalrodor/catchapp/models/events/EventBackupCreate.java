/*
 * Tracks a backup task that is being set up for a device, together with the task name and base
 * info that are attached once setup is known. The base info getter returns null while the event is
 * ONGOING, so readers only see it after the state has moved on. Cancelling stops the backup task
 * creator for this event's device.
 */
package com.zalrodor.catchapp.models.events;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.enums.events.EventState;
import com.zalrodor.catchapp.enums.events.EventType;
import com.zalrodor.catchapp.models.events.base.EventExpandable;
import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.models.BackupTaskBaseInfo;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;

public class EventBackupCreate extends EventExpandable {


    private String taskName;
    private BackupTaskBaseInfo baseInfo;


    public EventBackupCreate(int eventId, EventState state, String deviceId, ConnDeviceInfo connInfo, long date, DTError error) {
        super(eventId, EventType.BACKUP_CREATE, state, deviceId, connInfo, date, error);
    }

    public String getTaskName() {
        return taskName;
    }

    /**
     * The stored base info is hidden while ONGOING, even if setBackupTaskBaseInfo has already been
     * called. taskName has no such check.
     */
    public BackupTaskBaseInfo getBackupTaskBaseInfo() {
        if (getState() == EventState.ONGOING) return null;
        else return baseInfo;
    }


    public void setBackupTaskBaseInfo(String taskName, BackupTaskBaseInfo baseInfo) {
        this.taskName = taskName;
        this.baseInfo = baseInfo;
    }

    public void cancel() {
        // Stops the creator by device id, not by event id.
        CatchApplication.getConnectionLibHandler().StopThisBackupTaskCreator(this.getDeviceId());
    }


}
