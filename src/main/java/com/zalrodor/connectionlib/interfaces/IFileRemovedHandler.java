/*
 * Callbacks for a file removal request: a started call, per-file results with the file name, and a
 * finished call with the total result.
 */
package com.zalrodor.connectionlib.interfaces;

public interface IFileRemovedHandler {
	
	public void onRemoveFilesStarted(String requestId);

	public void onFileRemoved(String requestId, int result, String fileName);

	public void onRemoveFilesFinished(String requestId, int result);
	
}
