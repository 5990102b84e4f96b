/*
 * Runs one screen of the app under Robolectric as a single JUnit test and prints what happened,
 * with every input taken from system properties. It builds the launch intent, either an NFC tag or
 * an action with extras, and creates a Device with the chosen display state, "wfd" service state
 * and address. It then starts the screen and, in this order, may send one broadcast, press one
 * popup key and let the clock run. Any throwable from these steps is printed instead of failing
 * the run, so the report that follows is printed even after an error.
 */
package com.sec.android.app.wfdbroker;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/**
 * The start: plays the device's framework for one run of either screen and prints what happened.
 * mvn -q test -Dtest=Start -Dactivity=WfdBroker -Daction=com.samsung.wfd.LAUNCH_WFD_POPUP
 *     -Dextras=cause=139376 -Dpress=positive -Dwait=1
 * Properties (README): activity, action, extras, nfc, display, state, address, send, press, wait.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiDisplayShadow.class)
public class Start {
    /**
     * The index in this list is the display state number that Device and WifiDisplayShadow use, so
     * "connected" maps to 2. An unknown name gives -1.
     */
    private static final List<String> DISPLAY_STATES = Arrays.asList("none", "connecting", "connected");
    /**
     * PRESSES and PRESS_KEYS are parallel lists: the index of a press name picks its key. For
     * example, "negative" is at index 2 and maps to BUTTON_NEGATIVE.
     */
    private static final List<String> PRESSES = Arrays.asList("back", "positive", "negative");
    private static final List<Integer> PRESS_KEYS =
            Arrays.asList(Device.BACK, DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE);

    @Test
    public void run() throws ClassNotFoundException {
        String nfc = System.getProperty("nfc");
        // An "nfc" property wins over "action". Extras are added to whichever intent was built.
        Intent intent = nfc != null ? Device.nfc(nfc) : new Intent(System.getProperty("action", Device.POPUP));
        extras(intent, System.getProperty("extras", ""));
        // The name is resolved in this test's own package, so "WfdBroker" becomes
        // com.sec.android.app.wfdbroker.WfdBroker. This runs before the try, so a class that isn't
        // an Activity fails the test.
        Class<? extends Activity> screen = Class.forName(getClass().getPackage().getName() + "."
                + System.getProperty("activity", "WfdBroker")).asSubclass(Activity.class);
        Device device = new Device(screen, intent, DISPLAY_STATES.indexOf(System.getProperty("display", "none")),
                Integer.parseInt(System.getProperty("state", "0")), System.getProperty("address"));
        String send = System.getProperty("send");
        String press = System.getProperty("press");
        String wait = System.getProperty("wait");
        try {
            device.start();
            if (send != null) {
                // The action comes first, with optional extras after the first space. The display
                // status action is built from the display manager's current status instead of as a
                // bare intent.
                String[] parts = send.split(" ", 2);
                Intent broadcast = Device.STATUS_CHANGED.equals(parts[0]) ? device.statusChanged() : new Intent(parts[0]);
                device.send(extras(broadcast, parts.length > 1 ? parts[1] : ""));
            }
            if (press != null) {
                // An unknown press name gives index -1, so get throws, and the catch below prints
                // the error.
                device.press(PRESS_KEYS.get(PRESSES.indexOf(press)));
            }
            if (wait != null) {
                device.waitFor(Double.parseDouble(wait));
            }
        } catch (Throwable e) {
            // Printing instead of rethrowing keeps the report below, which shows the state the
            // steps left.
            System.out.println("error: " + e);
        }
        // Popups are read through a static call on ShadowDialog. Toasts, broadcasts and started
        // activities are read from the application's shadow.
        Device.popups().forEach(popup -> System.out.println("popup: " + popup));
        device.toasts().forEach(toast -> System.out.println("toast: " + toast));
        device.broadcasts().forEach(broadcast -> System.out.println("broadcast: " + broadcast));
        device.started().forEach(started -> System.out.println("started: " + started));
        System.out.println("wifi_display_on=" + device.setting("wifi_display_on"));
        System.out.println("low_power=" + device.setting("low_power"));
        System.out.println("wlan.wfd.autoconnect=" + Device.property("wlan.wfd.autoconnect"));
        // WifiDisplayShadow.state is mapped back to a name through the same list used for the
        // input.
        System.out.println("display=" + DISPLAY_STATES.get(WifiDisplayShadow.state));
        System.out.println("wfd: " + device.wfd);
        System.out.println("finished: " + (device.finished() ? "yes" : "no"));
    }

    /** key=value,key=value; a whole number goes in as an int, true and false as booleans. */
    private static Intent extras(Intent intent, String extras) {
        // An empty string splits into one empty pair, which has no '=' and is skipped, so no
        // extras are added. Each pair splits at its first '=' only, so a value may itself contain
        // '='.
        for (String pair : extras.split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                // Whole numbers, including negative ones, go in as ints. "cause=139376" therefore
                // lands as an int extra.
                if (kv[1].matches("-?\\d+")) {
                    intent.putExtra(kv[0], Integer.parseInt(kv[1]));
                } else if (kv[1].equals("true") || kv[1].equals("false")) {
                    intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
                } else {
                    intent.putExtra(kv[0], kv[1]);
                }
            }
        }
        // The same intent is returned so that the send step can pass the call straight to
        // device.send.
        return intent;
    }
}
