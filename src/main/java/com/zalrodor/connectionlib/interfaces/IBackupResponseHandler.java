/*
 * Callback contract for backup setup responses; several steps report a started call keyed by a
 * request id and a finished call with a DTError, while removal and category results arrive only as
 * finished calls.
 */
package com.zalrodor.connectionlib.interfaces;

import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;
import com.zalrodor.connectionlib.models.FSItem;
import com.zalrodor.connectionlib.models.FTFSCategory;

public interface IBackupResponseHandler {

	public void onBackupCreationInitStarted(String requestId);
	
	/**
	 * Pairs with the started call through the same requestId and adds the device info and error.
	 */
	public void onBackupCreationInitFinished(String requestId, ConnDeviceInfo devInfo, DTError error);
	
	public void onBackupTaskCreationStarted(String requestId, ConnDeviceInfo devInfo);
	public void onBackupTaskCreationFinished(String requestId, DTError error);
	
	
	public void onRequestFoldersStarted(String requestId);
	
	public void onRequestFoldersFinished(String requestId, FSItem[] items, DTError error);

	
	public void onBackupTaskRemoveFinished(DTError error);
	
	
	
	//received backup categories
	public void onBackupCategoriesGot(String requestId, FTFSCategory[] categories, DTError error);
	
	
}
