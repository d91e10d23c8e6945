package com.zalrodor.connectionlib.interfaces;

import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.models.BackupTaskBaseInfo;
import com.zalrodor.connectionlib.models.BackupTaskInfo;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;
import com.zalrodor.connectionlib.models.TaskProgressInfo;

/**
 * The backup request and progress callbacks here have the same signatures as in
 * IBackupRequestHandler, IBackupProgressHandler and IBackupHandler, so a class implementing
 * several of them needs only one method for each.
 */
public interface IBackupActions {

	/**
	 * when bridge starts backup creation request
	 */
	public void onSmbStartedBackupTaskCreation(String requestId, ConnDeviceInfo devInfo); // read only
	
	
	/**
	 * after finished of making request
	 */
	public void onSmbFinishedBackupTaskCreation(String requestId, DTError error);

	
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
	 * Takes the full BackupTaskInfo plus an error and returns void.
	 * IBackupHandler.onCommitBackupTask takes only the task and returns an int, so the two are
	 * separate methods.
	 */
	public void onCommitBackupTask(BackupTaskInfo backupTaskInfo, DTError error);
	
}
