package com.sec.android.app.wfdbroker;

import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.WifiDisplay;
import android.hardware.display.WifiDisplaySessionInfo;
import android.hardware.display.WifiDisplayStatus;
import android.view.Display;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowDisplayManagerGlobal;

/**
 * The platform's Wi-Fi display state as the device reports it. Robolectric's display manager always
 * answers "not connected"; this one answers from {@link #state} and {@link #address}, and a
 * disconnect ends the session.
 */
@Implements(value = DisplayManagerGlobal.class, isInAndroidSdk = false)
public class WifiDisplayShadow extends ShadowDisplayManagerGlobal {
    /** WifiDisplayStatus.DISPLAY_STATE_*: 0 not connected, 1 connecting, 2 connected. */
    static int state;
    /** The address of the display in range, the active one while connecting or connected. */
    static String address;

    /** A connected Wi-Fi display is also a presentation display of the platform's. */
    static void set(int displayState, String displayAddress) {
        state = displayState;
        address = displayAddress;
        if (state == 2) {
            ShadowDisplayManager.addDisplay("", Display.TYPE_WIFI);
        }
    }

    /** Built by reflection: the code compiles against the declaration in stubs/. */
    @Implementation
    protected WifiDisplayStatus getWifiDisplayStatus() {
        WifiDisplay display = address == null ? null : new WifiDisplay(address, "Display", null, true, true, false);
        WifiDisplay[] displays = display == null ? new WifiDisplay[0] : new WifiDisplay[] {display};
        try {
            return WifiDisplayStatus.class.getConstructor(int.class, int.class, int.class, WifiDisplay.class,
                    WifiDisplay[].class, WifiDisplaySessionInfo.class)
                    .newInstance(3, 0, state, state == 0 ? null : display, displays, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Implementation
    protected void disconnectWifiDisplay() {
        state = 0;
    }
}
