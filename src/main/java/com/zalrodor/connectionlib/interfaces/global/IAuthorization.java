package com.zalrodor.connectionlib.interfaces.global;

import com.zalrodor.connectionlib.enums.AuthType;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;

/**
 *	Interface was added to work with Authorization
 *	when device starts sending authorization request 
 *	or when authorisation process was stopped
 */
public interface IAuthorization {
	
	

	
	/**
	 * when user/system stops authorize request 
	 * or it was successfully authorized
	 * @param deviceId ID of device (MAC address)
	 * @param devInfo read only
	 * @param type
	 * @return (void)
	 */
	public void OnAuthorizeWasStopped(String deviceId, ConnDeviceInfo devInfo, AuthType type);
	
	
	/**
	 * when system starts authorization process, it identifies with devID
	 * @param deviceId ID of device (MAC address)
	 * @param devInfo read only
	 * @param type
	 * @param startAuthorize
	 * @return result of the authorization request
	 */
	public int AuthorizeRequest(String deviceId, ConnDeviceInfo devInfo, AuthType type, boolean startAuthorize);
	
}
