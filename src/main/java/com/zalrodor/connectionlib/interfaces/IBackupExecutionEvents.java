package com.zalrodor.connectionlib.interfaces;

import com.zalrodor.connectionlib.models.BackupTaskBaseInfo;

/**
 * Handler just works with task executing event
 */
public interface IBackupExecutionEvents {
	
	
	/**
	 * backup task XXX has finished
	 * must be primary registered to notify system about such kind of event
	 * @param backupTaskInfo
	 */
	public void onBackupFinished(BackupTaskBaseInfo backupTaskInfo);
	
}
