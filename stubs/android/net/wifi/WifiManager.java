/*
 * Compile-time declaration of the device framework's WifiManager: the members that the device's
 * framework adds to the platform's class and that the app calls. On the device, and under
 * Robolectric, the platform's own class is loaded in its place, so these bodies never run; they
 * throw, as SDK stubs do.
 */
package android.net.wifi;

public class WifiManager {
    public boolean setWifiApEnabled(WifiConfiguration wifiConfig, boolean enabled) {
        throw new RuntimeException("Stub!");
    }

    public boolean setWifiIBSSEnabled(boolean enabled) {
        throw new RuntimeException("Stub!");
    }
}
