/*
 * Callback reporting that the stream for a TaskIdent closed, with its result.
 */
package com.zalrodor.connectionlib.interfaces;

import com.zalrodor.connectionlib.models.TaskIdent;

public interface IFileStreamHandler {

	//for closing
	public void onStreamClosed(TaskIdent taskIdent, int result); 
	
}
