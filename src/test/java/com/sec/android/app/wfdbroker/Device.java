package com.sec.android.app.wfdbroker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.Toast;

import com.samsung.wfd.WfdInfo;
import com.samsung.wfd.WfdManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * The device's framework, as Robolectric plays it for the start and the tests: it starts one of the
 * app's screens with the intent that the framework sends, answers its popup, delivers broadcasts,
 * lets the clock run, and closes the screen once it has finished, as the platform does.
 */
class Device {
    static final String POPUP = "com.samsung.wfd.LAUNCH_WFD_POPUP";
    static final String CAST_STOP = "com.sec.android.allshare.intent.action.CAST_STOP";
    static final String STATUS_CHANGED = DisplayManager.ACTION_WIFI_DISPLAY_STATUS_CHANGED;
    static final int BACK = KeyEvent.KEYCODE_BACK;

    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<? extends Activity> controller;
    final Activity activity;
    /** The "wfd" service of the older framework. */
    final WfdManager wfd;
    private final List<Intent> sent = new ArrayList<>();
    private boolean resumed = false;

    /**
     * Sets the device's state and builds the screen: the platform's Wi-Fi display state (0 none, 1
     * connecting, 2 connected) and the "wfd" service's (5 connected), both with the display's address.
     * The device has NFC, and its system sounds are on.
     */
    Device(Class<? extends Activity> screen, Intent intent, int display, int wfdState, String address) {
        WifiDisplayShadow.set(display, address);
        WfdInfo info = null;
        if (address != null) {
            info = new WfdInfo();
            info.coupledDeviceAddress = address;
        }
        wfd = new WfdManager(wfdState, info);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_SYSTEM, 5, 0);
        controller = Robolectric.buildActivity(screen, intent);
        activity = controller.get();
        ((ShadowContextImpl) Shadow.extract(activity.getBaseContext())).setSystemService("wfd", wfd);
    }

    static Intent popup(int cause) {
        return new Intent(POPUP).putExtra("cause", cause);
    }

    /** A tag of the app's mime type whose one record holds the payload. */
    static Intent nfc(String payload) {
        NdefMessage message = new NdefMessage(NdefRecord.createMime("application/vnd.sec.wfd.nfc", payload.getBytes()));
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("application/vnd.sec.wfd.nfc")
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
    }

    /** The platform's display status broadcast, carrying the current status. */
    Intent statusChanged() {
        return new Intent(STATUS_CHANGED).putExtra(DisplayManager.EXTRA_WIFI_DISPLAY_STATUS,
                (Parcelable) activity.getSystemService(DisplayManager.class).getWifiDisplayStatus());
    }

    /** A screen that finishes in onCreate goes straight to onDestroy, as on the platform. */
    Device start() {
        controller.create();
        if (!activity.isFinishing()) {
            controller.start().postCreate(null).resume().visible();
            resumed = true;
        }
        return settle();
    }

    /** The host's broadcast, delivered to the app's receivers. */
    Device send(Intent intent) {
        sent.add(intent);
        app.sendBroadcast(intent);
        return settle();
    }

    /** A button of the popup that is up (DialogInterface.BUTTON_*), or the back key ({@link #BACK}). */
    Device press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (which == BACK) {
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, BACK));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, BACK));
        } else {
            ((AlertDialog) dialog).getButton(which).performClick();
        }
        return settle();
    }

    Device waitFor(double seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
        return settle();
    }

    private Device settle() {
        shadowOf(Looper.getMainLooper()).idle();
        if (activity.isFinishing() && !activity.isDestroyed()) {
            if (resumed) {
                controller.pause().stop();
            }
            controller.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return this;
    }

    boolean finished() {
        return activity.isFinishing();
    }

    /** A global setting as the app left it, or null when it never wrote one. */
    String setting(String name) {
        return Settings.Global.getString(app.getContentResolver(), name);
    }

    static String property(String name) {
        return SystemProperties.get(name);
    }

    /** "title | message | buttons" for each popup shown. */
    static List<String> popups() {
        List<String> popups = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            AlertDialog alert = (AlertDialog) dialog;
            String buttons = "";
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button button = alert.getButton(which);
                if (button != null && button.getVisibility() == Button.VISIBLE) {
                    buttons += (buttons.isEmpty() ? "" : ", ") + button.getText();
                }
            }
            popups.add(shadowOf(alert).getTitle() + " | " + shadowOf(alert).getMessage() + " | " + buttons);
        }
        return popups;
    }

    List<String> toasts() {
        List<String> toasts = new ArrayList<>();
        for (Toast toast : shadowOf(app).getShownToasts()) {
            toasts.add(ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        return toasts;
    }

    /** The app's broadcasts, each as "action key=value ...". */
    List<String> broadcasts() {
        List<String> broadcasts = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (!sent.contains(intent)) {
                broadcasts.add(describe(intent));
            }
        }
        return broadcasts;
    }

    /** The activities that the app started, each as "action key=value ...". */
    List<String> started() {
        List<String> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(describe(intent));
        }
        return started;
    }

    static String describe(Intent intent) {
        String text = intent.getAction();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : new TreeSet<>(extras.keySet())) {
                Object value = extras.get(key);
                text += " " + key + "=" + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
            }
        }
        return text;
    }
}
