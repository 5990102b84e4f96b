/*
 * Compile-time declaration of the device framework's WifiDisplayStatus: the platform's class plus
 * getConnectedState(), which the device's framework adds. Only the members that the app calls are
 * declared. On the device, and under Robolectric, the platform's own class is loaded in its place,
 * so these bodies never run; they throw, as SDK stubs do. Not final, so that the app's cast of a
 * Parcelable extra to it compiles without declaring Parcelable's members.
 */
package android.hardware.display;

public class WifiDisplayStatus {
    public static final int SCAN_STATE_NOT_SCANNING = 0;
    public static final int SCAN_STATE_SCANNING = 1;
    public static final int DISPLAY_STATE_NOT_CONNECTED = 0;
    public static final int DISPLAY_STATE_CONNECTING = 1;
    public static final int DISPLAY_STATE_CONNECTED = 2;

    public int getScanState() {
        throw new RuntimeException("Stub!");
    }

    public int getActiveDisplayState() {
        throw new RuntimeException("Stub!");
    }

    public WifiDisplay getActiveDisplay() {
        throw new RuntimeException("Stub!");
    }

    public WifiDisplay[] getDisplays() {
        throw new RuntimeException("Stub!");
    }

    public int getConnectedState() {
        throw new RuntimeException("Stub!");
    }
}
