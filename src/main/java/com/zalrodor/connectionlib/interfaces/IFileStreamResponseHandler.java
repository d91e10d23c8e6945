/*
 * Start and end callbacks for getting a file stream, sharing TaskIdent and file name; the end
 * carries an int result.
 */
package com.zalrodor.connectionlib.interfaces;

import com.zalrodor.connectionlib.models.ConnDeviceInfo;
import com.zalrodor.connectionlib.models.TaskIdent;

public interface IFileStreamResponseHandler {

	
	public void onSmbStartedGettingStream(TaskIdent taskIdent, String fileName, ConnDeviceInfo devInfo);
	
	public void onSmbFinishedGettingStream(TaskIdent taskIdent, String fileName, int result);
	
	
}
