/*
 * Start and finish callbacks for a download task, matched by the same TaskIdent; the finish
 * reports an int result.
 */
package com.zalrodor.connectionlib.interfaces;

import com.zalrodor.connectionlib.models.ConnDeviceInfo;
import com.zalrodor.connectionlib.models.TaskIdent;

public interface IBrowseDownloadHandler {

	public void onDownloadTaskStarted(TaskIdent taskIdent, ConnDeviceInfo devInfo);
	
	
	public void onDownloadTaskFinished(TaskIdent taskIdent, int result);
	
}
