/*
 * Callback invoked with the network device the user clicked.
 */
package com.zalrodor.catchapp.interfaces;

import com.zalrodor.catchapp.models.NetworkDevice;

public interface IFoundDeviceClickedListener {
    void OnDeviceClicked(NetworkDevice networkDevice);
}
