/*
 * Base for connection services that ties the library and a Wi-Fi lock to the service's lifetime.
 * onCreate initialises the library through the callback handler, registers the subclass's listener
 * with setHandler, and holds a high-performance Wi-Fi lock. onDestroy removes the listener and
 * releases the lock. Subclasses supply setHandler and removeHandler and may override
 * notifyGuiOnInit.
 */
package com.zalrodor.catchapp.services.base;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import com.zalrodor.catchapp.CatchApplication;

public abstract class BaseConnectionService extends BaseForegroundSingleNotificationService
{
    private WifiManager.WifiLock wifiLock;

    abstract public void setHandler();

    abstract public void removeHandler();

    public String getServiceName()
    {
        return this.getClass().getSimpleName();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        stopSelf();
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate()
    {
        Log.v("BaseConnectionService", "onCreate: " + getServiceName());

        // The library is initialised before setHandler, so listeners are only registered once it
        // exists.
        CatchApplication.getCallbackHandler().InitLib(notifyGuiOnInit());
        setHandler();

        // Acquire a WifiLock to ensure the Wi-Fi stays alive
        WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null)
        {
            // A full high-performance lock is acquired once here and released once in onDestroy.
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MyWifiLock");
            wifiLock.acquire();
        }

        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        removeHandler();

        // isHeld guards the case where no WifiManager was available and the lock was never
        // acquired.
        if (wifiLock != null && wifiLock.isHeld())
        {
            // Release the WifiLock when the service is no longer needed
            wifiLock.release();
        }

        super.onDestroy();
    }

    /**
     * The value is passed to InitLib in onCreate, and subclasses can override it to return false.
     */
    public boolean notifyGuiOnInit(){return true;}
}
