package com.zalrodor.connectionlib.interfaces;

import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.models.BackupTaskBaseInfo;
import com.zalrodor.connectionlib.models.TaskProgressInfo;

/**
 * These signatures match the ones in IBackupHandler, so a class implementing both needs one method
 * per callback.
 */
public interface IBackupProgressHandler {
	
	
	/**
	 * when bridge starts sending some backup info
	 */
	public void onBackupTaskStarted(BackupTaskBaseInfo backupTaskInfo); // read only
	
	
	/**
	 * backup task XXX has finished
	 * @param backupTaskInfo
	 * @param error
	 */
	public void onBackupTaskFinished(BackupTaskBaseInfo backupTaskInfo, DTError error);	

	/**
	 * bridge sending some backup progress
	 * @param backupTaskInfo
	 * @param progressInfo
	 */
	public void onSendingBackupProgress(BackupTaskBaseInfo backupTaskInfo, TaskProgressInfo progressInfo); // read only
	
	/**
	 * Counterpart of onSendingBackupProgress with the same parameter types, so progress handling
	 * can be shared between the two.
	 */
	public void onReceivingBackupProgress(BackupTaskBaseInfo backupTaskInfo, TaskProgressInfo progressInfo);
	
	
}
