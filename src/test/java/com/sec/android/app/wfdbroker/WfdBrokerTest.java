/*
 * Tests the current screen, WfdBroker, each time through a new Device whose platform display state
 * is NONE or CONNECTED and whose "wfd" service sits at 0. Most tests start the screen with a popup
 * cause, then press a key, send a broadcast or run the clock. They check the popup text, toasts,
 * broadcasts and started activities, the wifi_display_on global setting and whether the screen
 * finished. Device closes a finishing screen through onDestroy before returning, so outcomes
 * written on close are already in the setting. Causes the start cannot reach are shown by calling
 * showFragmentDialog directly. Steps that throw NoSuchMethodError run through upToMissingMember,
 * so the state before the error can still be checked.
 */
package com.sec.android.app.wfdbroker;

import static com.sec.android.app.wfdbroker.Device.BACK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.provider.Settings;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The current screen, as the platform's framework starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiDisplayShadow.class)
public class WfdBrokerTest {
    private static final int OK = Dialog.BUTTON_POSITIVE;
    private static final int CANCEL = Dialog.BUTTON_NEGATIVE;
    /**
     * These are platform display states: 0 for none and 2 for connected.
     */
    private static final int NONE = 0;
    private static final int CONNECTED = 2;
    private static final String ADDRESS = "02:00:00:00:00:01";
    private static final String ON = Settings.Global.WIFI_DISPLAY_ON;

    private static Device start(Intent intent, int display) {
        // The service stays at state 0, and ADDRESS is the display's address in both states.
        return new Device(WfdBroker.class, intent, display, 0, ADDRESS).start();
    }

    private static Device popup(int cause) {
        return start(Device.popup(cause), NONE);
    }

    private static Device autoConnect(int display) {
        // This cause shows a connecting popup titled with the DeviceName extra, "Connecting to
        // TV".
        return start(Device.popup(139402).putExtra("DeviceName", "TV"), display);
    }

    /** A popup that no cause here can show, put up by the screen's own showFragmentDialog. */
    private static Device fragmentDialog(int dialog) {
        // Cause 0 starts a screen to host the dialog. Idling the main looper lets the dialog show
        // before the test reads it.
        Device device = popup(0);
        ((WfdBroker) device.activity).showFragmentDialog(dialog);
        ShadowLooper.idleMainLooper();
        return device;
    }

    /** A step whose path goes on into a member that the platform here lacks (stubs/). */
    private static void upToMissingMember(Runnable step) {
        try {
            // Only NoSuchMethodError is caught. Any other throwable still fails the test.
            step.run();
        } catch (NoSuchMethodError platformLacksIt) {
            // what the step did before it is what the test checks
        }
    }

    private static String popupShown() {
        List<String> popups = Device.popups();
        // This is the most recently recorded popup. The list must not be empty.
        return popups.get(popups.size() - 1);
    }

    @Test
    public void terminateOkEndsTheSessionAndCancelKeepsIt() {
        Device device = popup(139376).press(OK);
        assertEquals("Screen Mirroring | Screen Mirroring will end. | OK, Cancel", popupShown());
        // OK writes "0" and finishes the screen. The clock then runs 0.5 s before the second
        // screen starts, and on that screen Cancel leaves "1".
        assertEquals("0", device.setting(ON));
        assertTrue(device.finished());
        device.waitFor(0.5);
        assertEquals("1", popup(139376).press(CANCEL).setting(ON));
    }

    @Test
    public void terminatePopupClosedWithoutAnAnswerWhileConnectedTurnsTheSettingBackOn() {
        // Airplane mode turning on closes the popup with no answer. Because the display is
        // connected, the setting goes back to "1".
        Device device = start(Device.popup(139376), CONNECTED)
                .send(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        assertTrue(device.finished());
        assertEquals("1", device.setting(ON));
    }

    @Test
    public void p2pBusyEnableGoesOnAndCancelStops() {
        Device device = popup(139378).press(OK);
        assertEquals("Start Screen Mirroring | The Wi-Fi Direct connection will end to start Screen Mirroring."
                + " | Enable, Cancel", popupShown());
        assertEquals("1", device.setting(ON));
        assertTrue(device.finished());
        assertEquals("0", popup(139378).press(CANCEL).setting(ON));
    }

    /** Closed by neither button nor back key: only onDestroy turns the outcome into the setting. */
    @Test
    public void busyPopupsClosedWithoutAnAnswerStop() {
        for (int cause : new int[] {139378, 139380, 139397, 139400, 139408}) {
            Device device = popup(cause);
            // Setting "1" first shows that closing without an answer actively writes "0" rather
            // than leaving the value as it was.
            Settings.Global.putInt(device.app.getContentResolver(), ON, 1);
            device.send(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
            assertEquals("0", device.setting(ON));
        }
    }

    @Test
    public void backOnTerminateKeepsTheSessionAndOnDongleUpdateAnswersTheDongle() {
        assertEquals("1", popup(139376).press(BACK).setting(ON));
        // On the dongle update popup, Back sends the answer broadcast, just as Cancel does.
        assertTrue(popup(139384).press(BACK).broadcasts().contains("android.intent.action.WIFI_DISPLAY_UPDATE_INPUT_FROM_APP"));
    }

    @Test
    public void restartIgnoresBackAndRestartsOnlyOnOk() {
        Device device = popup(139379).press(BACK);
        assertEquals("Screen Mirroring | Screen Mirroring will restart. | OK", popupShown());
        assertFalse(device.finished());
        // The screen finishes even though its close path ends in NoSuchMethodError.
        upToMissingMember(() -> device.press(OK)); // restartWifiDisplay() on close
        assertTrue(device.finished());
    }

    @Test
    public void hdmiBusyOkStops() {
        Device device = popup(139380).press(OK);
        assertEquals("Disconnect the HDMI cable | Unable to start Screen Mirroring while an HDMI cable is connected."
                + " Disconnect the HDMI cable. | OK", popupShown());
        assertEquals("0", device.setting(ON));
        assertTrue(device.finished());
    }

    /** Cause 139381 asks checkExceptionalCase() first, which the platform here lacks. */
    @Test
    public void hotspotBusyCancelStops() {
        // 20 is the dialog id passed to showFragmentDialog, and it shows the hotspot popup.
        Device device = fragmentDialog(20);
        assertEquals("Start Screen Mirroring | Mobile hotspot will be turned off to start Screen Mirroring."
                + " | Enable, Cancel", popupShown());
        assertEquals("0", device.press(CANCEL).setting(ON));
        assertTrue(device.finished());
    }

    @Test
    public void networkFailureShowsItsErrorPopup() {
        // Dialog id 37 is the network error popup. It has only an OK button.
        fragmentDialog(37);
        assertEquals("Screen Mirroring | Network error. Unable to connect to the display. | OK", popupShown());
    }

    @Test
    public void dongleUpdateOkLaunchesTheUpdaterAndCancelAnswersTheDongle() {
        Intent update = Device.popup(139384).putExtra("url", "https://example.com/dongle.bin");
        Device device = start(update, NONE).press(OK);
        // The url extra is passed on unchanged, and it is the only broadcast sent.
        assertEquals(List.of("com.samsung.wfd.LAUNCH_WFD_UPDATE url=https://example.com/dongle.bin"), device.broadcasts());
        assertTrue(start(update, NONE).press(CANCEL).broadcasts()
                .contains("android.intent.action.WIFI_DISPLAY_UPDATE_INPUT_FROM_APP"));
    }

    @Test
    public void toastCausesShowTheirToastAndClose() {
        // Each row pairs a cause with its expected string resource.
        int[][] toasts = {{139387, R.string.wfd_settings_has_been_disabled},
                {139398, R.string.wfd_settings_enable_fhd},
                {139406, R.string.wfd_settings_disconnect_connection_bt_or_earphone_connected}};
        for (int[] toast : toasts) {
            Device device = popup(toast[0]);
            assertEquals(device.app.getString(toast[1]), ShadowToast.getTextOfLatestToast());
            // A '%' left in the text would mean a format placeholder was not filled.
            assertFalse(ShadowToast.getTextOfLatestToast().contains("%"));
            assertTrue(device.finished());
        }
        // This cause writes "0" and finishes without showing any popup.
        Device device = popup(139404);
        assertEquals("0", device.setting(ON));
        assertTrue(device.finished());
        assertTrue(Device.popups().isEmpty());
    }

    @Test
    public void sideSyncProceedStopsSideSyncAndGoesOn() {
        Device device = popup(139397);
        // Writing this setting after start but before OK makes OK stop both the source and sink
        // services before finishing the app.
        Settings.System.putInt(device.app.getContentResolver(), "sidesync_source_connect", 1);
        device.press(OK);
        assertEquals("Start Screen Mirroring | Side sync is running. It will be stopped to start Screen Mirroring."
                + " | Enable, Cancel", popupShown());
        assertEquals(List.of("com.sec.android.sidesync.source.action.STOP_SERVICE REASON=CAST_START",
                "com.sec.android.sidesync.sink.action.STOP_SERVICE REASON=CAST_START",
                "com.sec.android.sidesync.action.FINISH_SIDESYNC_APP FINISH_SIDESYNC_APP_REASON=BY_SETTINGS_TETHERING"),
                device.broadcasts());
        assertEquals("1", device.setting(ON));
    }

    @Test
    public void sideSyncNotConnectedOnlyFinishesTheAppAndCancelStops() {
        // Without that setting, OK sends only the finish broadcast, and Cancel writes "0".
        assertEquals(List.of("com.sec.android.sidesync.action.FINISH_SIDESYNC_APP"
                + " FINISH_SIDESYNC_APP_REASON=BY_SETTINGS_TETHERING"), popup(139397).press(OK).broadcasts());
        assertEquals("0", popup(139397).press(CANCEL).setting(ON));
    }

    @Test
    public void limitedRecordingOkStopsUnlessConnected() {
        // While connected, OK writes no setting at all, so the value stays null. When not
        // connected, OK writes "0".
        assertNull(start(Device.popup(139399), CONNECTED).press(OK).setting(ON));
        Device device = popup(139399).press(OK);
        assertEquals("Unable to record | Recording is not available while Full HD mode is on. | OK", popupShown());
        assertEquals("0", device.setting(ON));
    }

    @Test
    public void powerSavingEnableTurnsItOffAndGoesOn() {
        Device device = popup(139400).press(OK);
        assertEquals("Power saving mode turned off.", ShadowToast.getTextOfLatestToast());
        // Enable turns low power mode off, announces the change and goes on, so the setting
        // becomes "1".
        assertEquals("0", device.setting(Settings.Global.LOW_POWER_MODE));
        assertEquals(List.of("com.samsung.settings.POWERSAVING_CHANGED changed=true"), device.broadcasts());
        assertEquals("1", device.setting(ON));
        assertEquals("0", popup(139400).press(CANCEL).setting(ON));
    }

    @Test
    public void autoConnectShowsTheDeviceAndClosesOnceConnected() {
        Device device = autoConnect(CONNECTED);
        // The message part is empty, and Cancel is the only button.
        assertEquals("Connecting to TV |  | Cancel", popupShown());
        ImageView animation = ShadowDialog.getLatestDialog().findViewById(R.id.wfd_background_view);
        assertTrue(((AnimationDrawable) animation.getBackground()).isRunning());
        // The status broadcast reports CONNECTED, which closes the popup and leaves the setting at
        // "1".
        device.send(device.statusChanged());
        assertTrue(device.finished());
        assertEquals("1", device.setting(ON));
    }

    @Test
    public void autoConnectStaysUpWhileNotConnectedAndClosesOnDlnaStatus() {
        // The status comes from a second screen, but both report NONE, and the first screen stays
        // up.
        Device device = autoConnect(NONE).send(autoConnect(NONE).statusChanged());
        assertFalse(device.finished());
        Device dlna = autoConnect(CONNECTED).send(new Intent("com.sec.android.screensharing.DLNA_STATUS").putExtra("status", 3));
        assertFalse(dlna.finished());
        // DLNA status 3 leaves the popup up, while status 1 closes it.
        assertTrue(dlna.send(new Intent("com.sec.android.screensharing.DLNA_STATUS").putExtra("status", 1)).finished());
    }

    @Test
    public void connectionFailureClosesOnlyTheAutoConnectPopup() {
        Intent failed = new Intent("android.intent.action.WFD_BROKER_CONNECTION_FAILED");
        // The connection failure broadcast leaves a terminate popup alone.
        assertFalse(popup(139376).send(failed).finished());
        Device detached = autoConnect(NONE);
        upToMissingMember(() -> detached.send(new Intent("android.intent.action.DETACH_WFD_BROKER")));
        // Detaching the connecting popup shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        Device device = autoConnect(NONE);
        upToMissingMember(() -> device.send(failed)); // the cancelled popup calls disableWifiDisplay()
        // A connection failure on the connecting popup shows this toast and finishes the screen.
        assertEquals("Unable to connect to the display.", ShadowToast.getTextOfLatestToast());
        assertTrue(device.finished());
    }

    @Test
    public void backOnAutoConnectTurnsAutoConnectOff() {
        Device device = autoConnect(NONE);
        upToMissingMember(() -> device.press(BACK)); // the cancelled popup calls disableWifiDisplay()
        // Back sets the autoconnect property to "false" while leaving the setting at "1".
        assertEquals("false", Device.property("wlan.wfd.autoconnect"));
        assertEquals("1", device.setting(ON));
    }

    @Test
    public void oxygenCancelStops() {
        Device device = popup(139408).press(CANCEL);
        assertEquals("Start Screen Mirroring | The oxygen network will be turned off to start Screen Mirroring."
                + " | Enable, Cancel", popupShown());
        // Cancel on the oxygen popup writes "0".
        assertEquals("0", device.setting(ON));
    }

    @Test
    public void castStopDisconnectsOnlyAConnectedDisplay() {
        assertTrue(start(new Intent(Device.CAST_STOP), CONNECTED).finished());
        // Cast stop disconnects the display, so the shadow's state drops to NONE. With no display
        // connected the screen stays up.
        assertEquals(NONE, WifiDisplayShadow.state);
        assertFalse(start(new Intent(Device.CAST_STOP), NONE).finished());
    }

    @Test
    public void emptyTagOpensTheWriterWhenConnectedAndTheHelpOtherwise() {
        Device device = start(Device.nfc(""), NONE);
        // When not connected, an empty tag opens the help with the tag message and finishes. When
        // connected, it opens the writer.
        assertTrue(device.started().get(0).startsWith("com.samsung.wfd.DP_HELP android.nfc.extra.NDEF_MESSAGES="));
        assertTrue(device.finished());
        assertTrue(start(Device.nfc(""), CONNECTED).started().get(0).startsWith("com.samsung.wfd.WRITE_NFC "));
    }

    @Test
    public void tagOfADisplayShowsTheScanningPopup() {
        Device device = start(Device.nfc(ADDRESS), NONE);
        // The tagged display has no name yet, so the popup title reads "Connecting to " with an
        // empty name.
        assertEquals("Searching for the tagged display…", ShadowToast.getTextOfLatestToast());
        assertEquals("Connecting to  |  | Cancel", popupShown());
        // The tag turns the setting on before scanning begins.
        assertEquals("1", device.setting(ON));
        upToMissingMember(() -> device.send(device.statusChanged())); // scanWifiDisplays()
        assertFalse(device.finished());
    }

    @Test
    public void scanningPopupIgnoresDetachAndStopsOnCancel() {
        // Detach does not close the scanning popup. Cancel closes it and writes "0".
        Device device = start(Device.nfc(ADDRESS), NONE).send(new Intent("android.intent.action.DETACH_WFD_BROKER"));
        assertFalse(device.finished());
        device.press(CANCEL);
        assertTrue(device.finished());
        assertEquals("0", device.setting(ON));
    }

    @Test
    public void scanningEndsWhenTheSettingGoesOff() {
        Device device = start(Device.nfc(ADDRESS), NONE);
        Settings.Global.putInt(device.app.getContentResolver(), ON, 0);
        // Idling the main looper delivers the setting change, and that alone makes the screen
        // finish.
        ShadowLooper.idleMainLooper();
        assertTrue(device.activity.isFinishing());
    }

    @Test
    public void tagWhileConnectedEndsTheSession() {
        Device device = start(Device.nfc("02:00:00:00:00:02"), CONNECTED);
        // A tag while connected writes "0" and finishes the screen.
        assertEquals("0", device.setting(ON));
        assertTrue(device.finished());
    }

    @Test
    public void broadcastsCloseThePopup() {
        // Airplane mode without a "state" extra leaves the popup up. With state=true it closes the
        // popup.
        assertFalse(popup(139376).send(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED)).finished());
        assertTrue(popup(139376).send(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true)).finished());
        assertTrue(popup(139376).send(new Intent("android.intent.action.WIFI_DISPLAY_URL_FROM_NATIVE")
                .putExtra("URL", "https://example.com/dongle.bin")).finished());
        // This action closes the popup and shows the hardware toast.
        assertTrue(popup(139376).send(new Intent("DisplayManager.POPUP_CAUSE_INVALID_HDCP_KEY")).finished());
        assertEquals("Unable to start Screen Mirroring because of a hardware issue.", ShadowToast.getTextOfLatestToast());
        assertTrue(popup(139376).send(new Intent("android.intent.action.DETACH_WFD_BROKER")).finished());
        // Detach dismisses the popup, not only the screen.
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
    }
}
