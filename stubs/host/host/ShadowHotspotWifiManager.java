// Stands in for the device's Wi-Fi hotspot: Robolectric's WifiManager never answers startLocalOnlyHotspot; this one starts it.
package host;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Random;

@Implements(WifiManager.class)
public class ShadowHotspotWifiManager extends ShadowWifiManager {
    @RealObject
    private WifiManager manager;

    /** Like a device: a hotspot with its own name and an 8-digit key, reported on the handler's thread. */
    @Implementation
    protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
        Random random = new Random();
        SoftApConfiguration config = new SoftApConfiguration.Builder()
                .setSsid("AndroidShare_" + (1000 + random.nextInt(9000)))
                .setPassphrase(String.format("%08d", random.nextInt(100000000)), SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
                .build();
        WifiManager.LocalOnlyHotspotReservation reservation = manager.new LocalOnlyHotspotReservation(config);
        (handler != null ? handler : new Handler(Looper.getMainLooper())).post(() -> callback.onStarted(reservation));
    }
}
