/*
 * Reports a device lookup's result, passing the request code back in both outcomes.
 */
package com.zalrodor.catchapp.interfaces;

import com.zalrodor.catchapp.models.NetworkDevice;

public interface IDeviceFoundActivity {
    void DeviceWasFound(NetworkDevice networkDevice, int requestCode);
    void DeviceWasNotFound(int requestCode);
}
