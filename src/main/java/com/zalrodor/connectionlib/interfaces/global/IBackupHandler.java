package com.zalrodor.connectionlib.interfaces.global;

import com.zalrodor.connectionlib.enums.BackupTaskChangingEvent;
import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.enums.ETaskStatus;
import com.zalrodor.connectionlib.models.BackupTaskBaseInfo;
import com.zalrodor.connectionlib.models.BackupTaskInfo;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;
import com.zalrodor.connectionlib.models.FSItem;
import com.zalrodor.connectionlib.models.FTFSCategory;
import com.zalrodor.connectionlib.models.TaskProgressInfo;

/**
 *	interface represents realisation of FileTransferFileSystem(FTFS) for providing information
 *  about smartbridge content 
 */
public interface IBackupHandler{
	
	
	/**
	 * onBackupCategoriesGot below is keyed by devId, not requestId. IBackupResponseHandler's
	 * version takes requestId instead.
	 */
	public void onGetBackupCategories(String requestId, String devId);

	/**
	 * onBackupCategoriesGot - in result did of call RequestCategories(devID) function
	 * 
	 * @param categories returns FTFSCategory array, indicating category of SmartBridge content 
	 * @param error
	 */
	public void onBackupCategoriesGot(String devId, FTFSCategory[] categories, DTError error);
	
	
	public void onRequestFolders(String requestId, String thumbnail, String dummy);
	/**
	 * when bridge gets folders request
	 */
	public void onRequestFoldersStarted(String requestId);
	
	public void onRequestFoldersFinished(String requestId, FSItem[] items, DTError error);

	
	
	
	/**
	 * when bridge starts backup creation request
	 */
	public void onSmbStartedBackupTaskCreation(String requestId, ConnDeviceInfo devInfo); // read only
	
	/**
	 * after finished of making request
	 */
	public void onSmbFinishedBackupTaskCreation(String requestId, DTError error);

	
	
	/**
	 * when system starts creating backup
	 * @param requestId to identify process
	 */
	public void onBackupCreationInitStarted(String requestId);
	
	/**
	 * 
	 * @param requestId to identify process
	 * @param devInfo
	 * @param error
	 */
	public void onBackupCreationInitFinished(String requestId, ConnDeviceInfo devInfo, DTError error);
	
	
	/**
	 * Returns an int, while IBackupActions.onCommitBackupTask returns void and takes an error, so
	 * these are distinct methods.
	 */
	public int onCommitBackupTask(BackupTaskInfo backupTaskInfo);
	
	
	public void onBackupTaskCurrentStatusUpdated(BackupTaskBaseInfo backupTaskId, ETaskStatus status);
	
	
	
	
	/**
	 * after system started backup process, UI can cancel it
	 * @return (int)
	 * 0 - id successfully stopped
	 * 1 - there is no such a task to stop
	 */
	public int onRemoveBackupTask(BackupTaskBaseInfo backupTaskInfo);
	
	/**
	 * This notification is separate from the onRemoveBackupTask request above, which returns 0 or
	 * 1.
	 */
	public void onBackupTaskRemoved(BackupTaskBaseInfo backupTaskInfo);
	
	/**
	 * Carries no task or requestId, only the DTError.
	 */
	public void onBackupTasksRemoveFinished(DTError error);
	
	
	
	
	/**
	 * Returns an int status, like onRemoveBackupTask.
	 */
	public int onStartBackupTaskNow(BackupTaskBaseInfo backupTaskInfo);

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
	 * These three update callbacks share their signatures with IBackupTaskChangedHandler, so one
	 * implementation covers both.
	 */
	public void onBackupTaskAdded(BackupTaskInfo backupTaskInfo);
	
	public void onBackupTaskLastStatusUpdated(BackupTaskBaseInfo backupTaskId, BackupTaskChangingEvent event, DTError error);
	
	public void onBackupTaskLastBackupTimeUpdated(BackupTaskBaseInfo backupTaskId, long lastBackupTime);
	
	
	
	
	/**
	 * Matches IBackupProgressHandler.onReceivingBackupProgress, so one method serves both
	 * interfaces.
	 */
	public void onReceivingBackupProgress(BackupTaskBaseInfo backupTaskInfo,
			TaskProgressInfo progressInfo);
	

	

	
	
}
