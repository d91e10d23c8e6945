package com.zalrodor.connectionlib.interfaces;

import com.zalrodor.connectionlib.models.FTFSList;

public interface IRequestContentFinished {

	/**
	 * Same signature as IBrowseResponseHandler.onRequestContentFinished, so one method implements
	 * both.
	 */
	public void onRequestContentFinished(String requestId, FTFSList content, int result);
	
}
