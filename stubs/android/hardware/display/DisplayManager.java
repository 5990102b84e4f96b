/*
 * Compile-time declaration of the device framework's DisplayManager: the platform's class plus the
 * members that the device's framework adds to it. Only the members that the app calls are declared.
 * On the device, and under Robolectric, the platform's own class is loaded in its place, so these
 * bodies never run; they throw, as SDK stubs do.
 */
package android.hardware.display;

import android.view.Display;

public final class DisplayManager {
    public static final String ACTION_WIFI_DISPLAY_STATUS_CHANGED =
            "android.hardware.display.action.WIFI_DISPLAY_STATUS_CHANGED";
    public static final String EXTRA_WIFI_DISPLAY_STATUS =
            "android.hardware.display.extra.WIFI_DISPLAY_STATUS";
    public static final String DISPLAY_CATEGORY_PRESENTATION =
            "android.hardware.display.category.PRESENTATION";

    public Display[] getDisplays(String category) {
        throw new RuntimeException("Stub!");
    }

    public WifiDisplayStatus getWifiDisplayStatus() {
        throw new RuntimeException("Stub!");
    }

    public void disconnectWifiDisplay() {
        throw new RuntimeException("Stub!");
    }

    public void scanWifiDisplays() {
        throw new RuntimeException("Stub!");
    }

    public void stopScanWifiDisplays() {
        throw new RuntimeException("Stub!");
    }

    public void connectWifiDisplayWithMode(int mode, String deviceAddress) {
        throw new RuntimeException("Stub!");
    }

    public void restartWifiDisplay() {
        throw new RuntimeException("Stub!");
    }

    public void disableWifiDisplay() {
        throw new RuntimeException("Stub!");
    }

    public int checkExceptionalCase() {
        throw new RuntimeException("Stub!");
    }
}
