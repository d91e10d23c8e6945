/*
 * Tells a shared set of listeners when a Wi-Fi or Ethernet network becomes available or is lost,
 * and when a local-only hotspot starts, stops or fails. The first addListener registers one system
 * network callback, and removing the last listener unregisters it, so registration follows whether
 * the list is empty. Every listener notification is posted to a main-looper Handler.
 * hotspotReservation is shared between the hotspot methods and getConnectionType, which reports a
 * held reservation as TYPE_HOTSPOT before it looks at any network.
 */
package com.zalrodor.common.network.receivers;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.zalrodor.common.network.interfaces.INetworkConnectedListener;

import java.util.ArrayList;

public class NetworkStateReceiver {
    /**
     * Codes used by getConnectionType; isConnected treats anything other than TYPE_NOT_CONNECTED
     * (0) as connected.
     */
    public static int TYPE_NOT_CONNECTED = 0;
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_ETHERNET = 3;
    public static int TYPE_HOTSPOT = 4;

    /**
     * Notified in insertion order; addListener keeps out duplicates.
     */
    private ArrayList<INetworkConnectedListener> listeners = new ArrayList<>();
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback callback;
    private WifiManager.LocalOnlyHotspotReservation hotspotReservation;

    /**
     * Created eagerly, and with the private constructor it is the only instance, so every caller
     * shares the same listeners and reservation.
     */
    private final static NetworkStateReceiver instance = new NetworkStateReceiver();

    private NetworkStateReceiver()
    {}

    public static NetworkStateReceiver getInstance()
    {
        return instance;
    }

    /**
     * The empty check runs before the add, so only the first listener triggers registration. The
     * callback captures the application context, not the caller's. Adding a listener that is
     * already present is a no-op.
     */
    public void addListener(@NonNull Context context, @NonNull INetworkConnectedListener listener)
    {
        if(this.listeners.size() == 0)
            registerInSystem(context.getApplicationContext());

        if(!this.listeners.contains(listener))
            this.listeners.add(listener);
    }

    /**
     * Removing a listener that is absent while the list is empty calls unregisterInSystem again;
     * any exception from that repeat unregister is swallowed there.
     */
    public void removeListener(@NonNull INetworkConnectedListener listener)
    {
        this.listeners.remove(listener);

        if(this.listeners.size() == 0)
            unregisterInSystem();
    }

    private void registerInSystem(Context context)
    {
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The request names both transports, so the callback fires for networks on either Wi-Fi or
        // Ethernet.
        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);

        // Each registration builds a new callback and overwrites the field, so unregisterInSystem
        // removes the most recently registered one.
        this.callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                Log.i("NetworkStateReceiver", "On network available");
                // Network callbacks arrive off the main thread. Posting here means listeners
                // always run, and the list is always walked, on the main thread. The context used
                // is the application context of the one from the first addListener call.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        for (INetworkConnectedListener listener :
                                listeners) {
                            listener.onConnected();
                        }
                    }
                });
            }

            @Override
            public void onLost(@NonNull Network network) {
                Log.i("NetworkStateReceiver", "On network lost");
                // Same posting pattern as onAvailable, but calling onDisconnected.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        for (INetworkConnectedListener listener :
                                listeners) {
                            listener.onDisconnected();
                        }
                    }
                });
            }
        };
        // If the service is unavailable, the callback is built but never registered, and
        // unregisterInSystem later skips it because the manager is null.
        if(this.connectivityManager != null)
            this.connectivityManager.registerNetworkCallback(builder.build(), this.callback);
    }

    private void unregisterInSystem()
    {
        try {
            // The null checks cover removeListener being called before any registration.
            if(this.connectivityManager != null && this.callback != null)
                this.connectivityManager.unregisterNetworkCallback(this.callback);
        } catch (Exception ex) {}
    }

    /**
     * A true result only means the start request was accepted; success or failure arrives later
     * through onSuccess or onFail. It returns false below API 26, when WifiManager is unavailable,
     * or when startLocalOnlyHotspot throws IllegalStateException.
     */
    public boolean turnOnHotspot(@NonNull Activity activity, @NonNull Runnable onSuccess, @NonNull Runnable onFail)
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return false;

        WifiManager manager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if(manager == null)
            return false;

        try {
            // The callbacks are delivered on new Handler(), which is bound to the calling thread's
            // looper, so this must be called from a thread that has one.
            manager.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                @Override
                public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
                    super.onStarted(reservation);
                    Log.i("NetworkStateReceiver", "Hotspot started");
                    // Stored before onSuccess runs, so onSuccess can already read
                    // getHotspotReservation and see TYPE_HOTSPOT from getConnectionType.
                    hotspotReservation = reservation;
                    onSuccess.run();
                    new Handler(activity.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            for (INetworkConnectedListener listener :
                                    listeners) {
                                listener.onConnected();
                            }
                        }
                    });
                }

                @Override
                public void onStopped() {
                    super.onStopped();
                    Log.i("NetworkStateReceiver", "Hotspot stopped");
                    // Both onStopped and onFailed clear the reservation and run onFail, so a stop
                    // started by the system and a failed start look the same to the caller.
                    hotspotReservation = null;
                    onFail.run();
                    new Handler(activity.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            for (INetworkConnectedListener listener :
                                    listeners) {
                                listener.onDisconnected();
                            }
                        }
                    });
                }

                @Override
                public void onFailed(int reason) {
                    super.onFailed(reason);
                    Log.i("NetworkStateReceiver", "Hotspot failed");
                    hotspotReservation = null;
                    onFail.run();
                    new Handler(activity.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            for (INetworkConnectedListener listener :
                                    listeners) {
                                listener.onDisconnected();
                            }
                        }
                    });
                }
            }, new Handler());

            return true;
        } catch (IllegalStateException ex)
        {
            return false;
        }
    }

    /**
     * Does nothing when no reservation is held; otherwise it closes the reservation and clears the
     * field so getConnectionType stops reporting TYPE_HOTSPOT.
     */
    public void turnOffHotspot()
    {
        WifiManager.LocalOnlyHotspotReservation reservation = this.getHotspotReservation();

        if(reservation != null) {
            Log.i("NetworkStateReceiver", "Disabling hotspot");
            reservation.close();
            this.hotspotReservation = null;
        }
    }

    public WifiManager.LocalOnlyHotspotReservation getHotspotReservation()
    {
        return this.hotspotReservation;
    }

    public boolean isConnected(Context context)
    {
        return getInstance().getConnectionType(context) != TYPE_NOT_CONNECTED;
    }

    /**
     * Priority is hotspot, then Wi-Fi, then Ethernet. For example, capabilities with both Wi-Fi
     * and Ethernet transports return TYPE_WIFI (1). Mobile transports are not tested, so a
     * cellular-only network gives TYPE_NOT_CONNECTED.
     */
    public int getConnectionType(Context context) {
        if(this.hotspotReservation != null)
            return TYPE_HOTSPOT;

        int result = TYPE_NOT_CONNECTED;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(cm == null)
            return result;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());

            // A null capabilities result returns TYPE_NOT_CONNECTED.
            if(capabilities == null)
                return result;

            result = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? TYPE_WIFI : result;

            if(result == TYPE_NOT_CONNECTED)
                result = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? TYPE_ETHERNET : result;

            return result;
        } else {
            // Before API 23 the per-type NetworkInfo is queried instead. If the Wi-Fi info is
            // null, the method returns TYPE_NOT_CONNECTED without checking Ethernet.
            NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if(networkInfo == null)
                return result;

            result = networkInfo.isConnected() ? TYPE_WIFI : result;

            if(result == TYPE_NOT_CONNECTED)
            {
                networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

                if(networkInfo == null)
                    return result;

                result = networkInfo.isConnected() ? TYPE_ETHERNET : result;
            }
            return result;
        }
    }
}
