/*
 * Registers each activity with the shared NetworkStateReceiver for its whole life and reports the
 * starting connection state at once from onCreate. Subclass onConnected and onDisconnected
 * handlers therefore run inside super.onCreate.
 */
package com.zalrodor.catchapp.activities.base;

import android.content.res.Configuration;
import android.os.Bundle;

import com.zalrodor.common.network.interfaces.INetworkConnectedListener;
import com.zalrodor.common.network.receivers.NetworkStateReceiver;

public abstract class NetworkStateListeningActivity extends BaseActivity  implements INetworkConnectedListener  {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkStateReceiver.getInstance().addListener(this,this);
        if(NetworkStateReceiver.getInstance().getConnectionType(this.getApplicationContext()) == NetworkStateReceiver.TYPE_NOT_CONNECTED){
            onDisconnected();
        }else {
            onConnected();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a lost connection is reported again on configuration change; a connected state does
        // not call onConnected again.
        if(!NetworkStateReceiver.getInstance().isConnected(this)){
            onDisconnected();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NetworkStateReceiver.getInstance().removeListener(this);
    }
}
