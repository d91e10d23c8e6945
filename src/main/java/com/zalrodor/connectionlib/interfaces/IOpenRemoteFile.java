/*
 * Callback contract for receiving files from a remote device and opening them, with start,
 * progress and finish calls for each file and for the whole task, plus requests to open a complete
 * or partially downloaded file.
 */
package com.zalrodor.connectionlib.interfaces;

import com.zalrodor.connectionlib.models.ConnDeviceInfo;
import com.zalrodor.connectionlib.models.SendingTask;
import com.zalrodor.connectionlib.models.TaskIdent;
import com.zalrodor.connectionlib.models.TaskProgressInfo;

public interface IOpenRemoteFile {

	public void onFileReceivingStarted(TaskIdent taskIdent, String filePath, String fileName);
	
	public void onFileReceivingFinished(TaskIdent taskIdent, int filesCounter, int errorCode,
			String fileDoneSizeStr, String filePath, String fileName);
	
	// -1 - some unexpected error have occurred  

	public void onFileReceivingUpdateProgress(TaskIdent taskIdent, String fileName, int progVal);

	
	/**
	 * The task start is keyed by smbId and a SendingTask, unlike the other task calls, which take
	 * a TaskIdent.
	 */
	public void onReceivingTaskStarted(String smbId, ConnDeviceInfo connInfo, SendingTask sendingTask);
	
	public void onReceivingTaskFinished(TaskIdent taskIdent, int flag);
	
	public void onReceivingTaskProgress(TaskIdent taskIdent, TaskProgressInfo progressInfo);	
	
	
	
	
	
	public void onOpenFile(TaskIdent taskIdent, String targetPath);
	
	public void onOpenPartiallyDownloadedFile(TaskIdent taskIdent, String fileName, String dirPath);
	
}
