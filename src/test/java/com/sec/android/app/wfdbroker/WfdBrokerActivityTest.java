/*
 * Tests the older screen, WfdBrokerActivity, each time through a new Device. In every Device the
 * platform display state is 0 and the "wfd" service starts at a chosen state with ADDRESS as the
 * coupled address. A test starts the screen with one of three intents: a popup intent carrying a
 * cause, a cast-stop intent or an NFC tag. It then presses popup keys or lets the clock run. It
 * checks the service state, the broadcasts and activities the screen sent, the popups shown and
 * whether the screen finished. Broadcasts and started activities are read from the shared
 * application, so within one test they include those of every screen started so far.
 */
package com.sec.android.app.wfdbroker;

import static com.sec.android.app.wfdbroker.Device.BACK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The older screen, driven by the "wfd" service, as the older framework starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiDisplayShadow.class)
public class WfdBrokerActivityTest {
    private static final int OK = Dialog.BUTTON_POSITIVE;
    private static final int CANCEL = Dialog.BUTTON_NEGATIVE;
    /**
     * The service's connected state, as opposed to the platform display states 0 to 2.
     */
    private static final int CONNECTED = 5;
    private static final String ADDRESS = "02:00:00:00:00:01";
    /**
     * This is the answer broadcast as Device.describe renders it. The test appends the expected
     * cause value.
     */
    private static final String CONTROL = "android.intent.action.WIFIDISPLAY_CONTROL_FROM_BROKER cause=";

    /** The screen's statics live as long as the process: each test starts a new one. */
    @Before
    public void newProcess() {
        // Resetting this keeps a value left by an earlier test from changing how this one runs.
        ReflectionHelpers.setStaticField(WfdBrokerActivity.class, "mConnectDifDev", false);
    }

    /**
     * Only the service state varies here. The platform display state stays at 0.
     */
    private static Device start(Intent intent, int state) {
        return new Device(WfdBrokerActivity.class, intent, 0, state, ADDRESS).start();
    }

    private static Device popup(int cause) {
        // Popups start with the service at state 0, which is not connected.
        return start(Device.popup(cause), 0);
    }

    @Test
    public void terminateOkEndsTheSessionAndClosesAfterTheSound() {
        Device device = start(Device.popup(0x22070), CONNECTED).press(OK);
        assertEquals(List.of("Screen Mirroring | Screen Mirroring will end. | OK, Cancel"), Device.popups());
        assertEquals(0, device.wfd.getWfdState());
        // OK alone does not finish the screen. It finishes once the clock has run 0.5 s, so the
        // close is delayed.
        assertFalse(device.finished());
        assertTrue(device.waitFor(0.5).finished());
    }

    @Test
    public void terminateWhileNotConnectedEndsTheSessionWithoutAPopup() {
        // State 2 is not CONNECTED (5), so the session ends at once and the screen finishes
        // without showing a popup.
        Device device = start(Device.popup(0x22070), 2);
        assertEquals(0, device.wfd.getWfdState());
        assertTrue(device.finished());
        assertTrue(Device.popups().isEmpty());
    }

    @Test
    public void buttonsAndBackTellTheServiceTheAnswer() {
        // Each row holds a cause, the key pressed and the value expected in the answer's cause
        // extra. For example, {0x22072, CANCEL, 0xa} expects a broadcast ending "cause=10",
        // because the int is appended in decimal.
        int[][] answers = {{0x22072, OK, 0x1}, {0x22072, CANCEL, 0xa}, {0x22072, BACK, 0xa}, {0x22074, OK, 0xa},
                {0x22075, OK, 0x3}, {0x22075, CANCEL, 0x1e}, {0x22075, BACK, 0x1e}, {0x22076, OK, 0x4},
                {0x22076, CANCEL, 0x28}, {0x22076, BACK, 0x28}, {0x2207f, OK, 0x5}, {0x2207f, CANCEL, 0x32},
                {0x2207f, BACK, 0x32}};
        List<String> broadcasts = null;
        for (int[] answer : answers) {
            Device device = popup(answer[0]).press(answer[1]);
            broadcasts = device.broadcasts();
            // Broadcasts pile up across the screens of this test, so this row's answer is the last
            // entry.
            assertEquals(CONTROL + answer[2], broadcasts.get(broadcasts.size() - 1));
            assertTrue(device.finished());
        }
        // After all 13 rows the list holds exactly one answer per row, so no screen sent an extra
        // broadcast.
        assertEquals(answers.length, broadcasts.size());
    }

    @Test
    public void restartIgnoresBackAndRestartsOnClose() {
        // Back leaves the restart popup up. Only OK closes it, after which the service shows
        // restart=true.
        Device device = popup(0x22073).press(BACK);
        assertFalse(device.finished());
        // WfdManager's string form is "state=… restart=… restartOption=…", so comparing the whole
        // string checks all three fields.
        assertEquals("state=0 restart=true restartOption=0", device.press(OK).wfd.toString());
        assertTrue(device.finished());
    }

    @Test
    public void ongoingRestartOkSetsTheRestartOption() {
        // OK sets restartOption to 20, while Cancel leaves it at 0. Neither sets restart.
        assertEquals("state=0 restart=false restartOption=20", popup(0x22077).press(OK).wfd.toString());
        assertEquals("state=0 restart=false restartOption=0", popup(0x22077).press(CANCEL).wfd.toString());
    }

    @Test
    public void dongleUpdateOkLaunchesTheUpdaterAndCancelOrBackAnswerTheDongle() {
        // The url extra is passed on unchanged in the update broadcast.
        Intent update = Device.popup(0x22078).putExtra("url", "https://example.com/dongle.bin");
        assertEquals(List.of("com.samsung.wfd.LAUNCH_WFD_UPDATE url=https://example.com/dongle.bin"),
                start(update, 0).press(OK).broadcasts());
        start(update, 0).press(CANCEL);
        // Broadcasts pile up: OK adds the update broadcast, and Cancel and Back each add an
        // answer, so index 2 is Back's.
        assertEquals("android.intent.action.WIFI_DISPLAY_UPDATE_INPUT_FROM_APP",
                start(update, 0).press(BACK).broadcasts().get(2));
        // Starting the screen without pressing anything adds no broadcast, so the count stays at
        // 3.
        assertEquals(3, start(update, 0).broadcasts().size());
    }

    @Test
    public void disabledOkOpensThePicker() {
        Device device = popup(0x2207b).press(OK);
        assertEquals(List.of("com.samsung.wfd.PICK_WFD_NETWORK"), device.started());
        assertTrue(device.finished());
    }

    @Test
    public void pickerCausesOpenThePickerAndOthersClose() {
        // These two causes open the picker at once, with no popup, and pass the cause on.
        assertEquals(List.of("com.samsung.wfd.PICK_WFD_NETWORK cause=10"), popup(10).started());
        assertEquals(List.of("com.samsung.wfd.PICK_WFD_NETWORK cause=20"), popup(20).started());
        Device device = popup(0x2207e).press(OK);
        assertTrue(device.finished());
        assertTrue(device.started().isEmpty());
        // Cause 0 finishes the screen with no input.
        assertTrue(popup(0).finished());
    }

    @Test
    public void castStopTerminatesOnlyAConnectedSession() {
        // Cast stop resets the service only when it is at 5. At state 3 it is left alone.
        assertEquals(0, start(new Intent(Device.CAST_STOP), CONNECTED).wfd.getWfdState());
        assertEquals(3, start(new Intent(Device.CAST_STOP), 3).wfd.getWfdState());
    }

    @Test
    public void emptyTagOpensTheWriterWhenConnectedAndTheHelpOtherwise() {
        // With an empty payload, state 4 opens the writer and state 0 opens the help.
        assertTrue(start(Device.nfc(""), 4).started().get(0).startsWith("com.samsung.wfd.WRITE_NFC "));
        assertTrue(start(Device.nfc(""), 0).started().get(0).startsWith("com.samsung.wfd.DP_HELP "));
    }

    @Test
    public void tagWhileNotConnectedOpensThePickerToConnect() {
        String started = start(Device.nfc(ADDRESS), 0).started().get(0);
        assertTrue(started, started.startsWith("com.samsung.wfd.LAUNCH_WFD_PICKER_DLG android.nfc.extra.NDEF_MESSAGES="));
        // The picker comes with the main dialog hidden and the welcome dialog shown.
        assertTrue(started.endsWith(" show_main_dialog=false show_welcome_dialog=true tag_write_if_success=false"));
    }

    @Test
    public void tagOfTheConnectedDisplayEndsTheSession() {
        Device device = start(Device.nfc(ADDRESS), CONNECTED);
        assertEquals(0, device.wfd.getWfdState());
        // The second screen's terminate and the 4 s of clock give any delayed start time to
        // happen. started() reads the application's queue, so it would show an activity from
        // either screen.
        start(Device.popup(0x22070), CONNECTED).press(OK).waitFor(4);
        assertTrue(device.started().isEmpty());
    }

    @Test
    public void tagOfAnotherDisplayReconnectsToItAfterTheTerminateOk() {
        // This first screen's tag is the one the picker later carries, although the second screen
        // starts from a popup.
        start(Device.nfc("02:00:00:00:00:02"), CONNECTED);
        Device device = start(Device.popup(0x22070), CONNECTED).press(OK).waitFor(3);
        // At 3 s nothing has started. By 3.5 s the picker has started, this time with the welcome
        // dialog off.
        assertTrue(device.started().isEmpty());
        String started = device.waitFor(0.5).started().get(0);
        assertTrue(started, started.startsWith("com.samsung.wfd.LAUNCH_WFD_PICKER_DLG android.nfc.extra.NDEF_MESSAGES=[NdefMessage"));
        assertTrue(started.endsWith(" show_main_dialog=false show_welcome_dialog=false tag_write_if_success=false"));
        assertTrue(device.finished());
    }
}
