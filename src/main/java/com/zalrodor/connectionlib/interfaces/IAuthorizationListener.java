package com.zalrodor.connectionlib.interfaces;

import com.zalrodor.connectionlib.enums.AuthType;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;

/**
 *	Interface was added to work with Authorization
 *	when device starts sending authorization request 
 *	or when authorisation process was stopped
 */
public interface IAuthorizationListener {
	
	/**
	 * when user/system stops authorize request 
	 * or it was successfully authorized
	 * @param deviceId ID of device (MAC address)
	 * @param devInfo read only
	 * @param type
	 * @return (void)
	 */
	public void onAuthorizeRequestRemoved(String deviceId, ConnDeviceInfo devInfo, AuthType type);	// read only
	
	
	/**
	 * when system starts authorization process, it identifies with devID
	 * @param deviceId ID of device (MAC address)
	 * @param devInfo read only
	 * @param type
	 */
	public void onAuthorizeRequestAdded(String deviceId, ConnDeviceInfo devInfo, AuthType type);
}
