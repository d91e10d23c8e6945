/*
 * Callback contract for changes to backup tasks; an added task comes with its full BackupTaskInfo,
 * while removal and updates name the task only by its BackupTaskBaseInfo.
 */
package com.zalrodor.connectionlib.interfaces;

import com.zalrodor.connectionlib.enums.BackupTaskChangingEvent;
import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.enums.ETaskStatus;
import com.zalrodor.connectionlib.models.BackupTaskBaseInfo;
import com.zalrodor.connectionlib.models.BackupTaskInfo;

public interface IBackupTaskChangedHandler {
	
	
	public void onBackupTaskAdded(BackupTaskInfo backupTaskInfo);
	
	public void onBackupTaskRemoved(BackupTaskBaseInfo backupTaskId);
	
	public void onBackupTaskLastBackupTimeUpdated(BackupTaskBaseInfo backupTaskId, long lastBackupTime);
	
	public void onBackupTaskCurrentStatusUpdated(BackupTaskBaseInfo backupTaskId, ETaskStatus status);

	/**
	 * Reports the last outcome as an event kind together with its DTError.
	 */
	public void onBackupTaskLastStatusUpdated(BackupTaskBaseInfo backupTaskId, BackupTaskChangingEvent event, DTError error);

}
