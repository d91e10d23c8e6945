package com.zalrodor.connectionlib.interfaces;

import com.zalrodor.connectionlib.models.ConnDeviceInfo;

/**
 * Same signatures as in IBrowseHandler, so one implementation serves both. result follows the 0 /
 * -1 convention documented below.
 */
public interface IBrowseRequestHandler {

	
	/**
	 *	when bridge starts again request to browse device, it returns
	 *	empty bridge information. To update it, bridge should send request
	 *	through this onSmbStartedBrowsingMe()
	 */
	public void onSmbStartedBrowsingMe(String requestId, ConnDeviceInfo devInfo);	// read only
/**
 * bridge returns value via this method
 * @param result
 * 0  = if everything is OK
 * -1 = if not (connection loss)
 */
	public void onSmbFinishedBrowsingMe(String requestId, int result);
	
	
}
