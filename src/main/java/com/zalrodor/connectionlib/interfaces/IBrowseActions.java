/*
 * Callback contract for the results of file actions on a browsed device; each of the first five
 * calls names its request id and ends with a DTError, while a download request carries the device,
 * size, target and file list instead.
 */
package com.zalrodor.connectionlib.interfaces;

import android.net.Uri;

import com.zalrodor.common.filehelper.models.DeleteFileInfo;
import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;
import com.zalrodor.connectionlib.models.SaveTo;

public interface IBrowseActions {

	public void onFileRemoved(String requestId, DeleteFileInfo deletedInfo, DTError error);
	
	public void onFileGrabbed(String requestId, Uri uri, String folderName, DTError error);
	
	public void onFileRenamed(String requestId, Uri uri, String newName, DTError error);
	
	/**
	 * Receives the Uri before and after the move plus the new name.
	 */
	public void onFileThrown(String requestId, Uri uri, Uri uri_new, String newName, DTError error);
	
	public void onFolderCreated(String requestId, Uri uriFrom, String name, DTError error);
	
	public void onDownloadFiles(String devId, ConnDeviceInfo devInfo, int fileSize, 
		SaveTo saveTo, String[] files);
	
}
