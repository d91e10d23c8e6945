package com.zalrodor.connectionlib.interfaces;

import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;

/**
 * Same two signatures as in IBackupActions and IBackupHandler, so one method can implement all
 * three.
 */
public interface IBackupRequestHandler {
	
	/**
	 * when bridge starts backup creation request
	 */
	public void onSmbStartedBackupTaskCreation(String requestId, ConnDeviceInfo devInfo); // read only
	
	
	/**
	 * after finished of making request
	 */
	public void onSmbFinishedBackupTaskCreation(String requestId, DTError error);
	
}
