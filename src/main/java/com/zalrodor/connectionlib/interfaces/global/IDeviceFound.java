package com.zalrodor.connectionlib.interfaces.global;

import com.zalrodor.connectionlib.models.ConnDeviceInfo;

/**
 * DeviceWasFound still carries an int result. DeviceWasNotFound passes only an errorCode and no
 * device identifier.
 */
public interface IDeviceFound {
	
	
	/**
	 * when user clicks on the item, we see this method, that getting device connection info
	 * @param devId - device, that was found and clicked
	 * @param devInfo information about found device
	 */
	public void DeviceWasFound(String devId, ConnDeviceInfo devInfo, int result);

	
	/**
	 * in case when user can be tracked by BLE, this method would tell about that, it weren't find
	 */
	public void DeviceWasNotFound(int errorCode);
	

}
