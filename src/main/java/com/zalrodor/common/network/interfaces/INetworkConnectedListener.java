package com.zalrodor.common.network.interfaces;

/**
 * Told by NetworkStateReceiver when the network comes up or goes down.
 */
public interface INetworkConnectedListener {
    void onConnected();

    void onDisconnected();
}
