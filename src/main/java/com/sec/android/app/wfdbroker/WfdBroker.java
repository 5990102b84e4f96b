/*
 * Brokers Wi-Fi Display popups and NFC-triggered connections: on launch it reads the intent action
 * and either shows a dialog fragment or toast for a cause code, disconnects an active display, or
 * takes a device address from an NFC tag payload, scans for it and connects. A broadcast receiver
 * registered in onCreate watches display status, airplane mode and several broadcasts, and clears
 * the dialog or finishes depending on mDialogNum. The dialog listener records the last shown
 * dialog in mDialogFlag and the user's answer in mIsContinue. onDestroy acts on those two fields
 * by restarting the display, broadcasting a dongle update, or switching the WIFI_DISPLAY_ON global
 * setting. Platform members that may be missing from the SDK are reached by reflection, which
 * yields -1 or 0 when they cannot be found.
 */
package com.sec.android.app.wfdbroker;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.hardware.display.DisplayManager;
import android.hardware.display.WifiDisplay;
import android.hardware.display.WifiDisplayStatus;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WfdBroker extends Activity {
    private static final String TAG = "WfdBroker";
    private static final String KEY = "wfdbrokerkey";
    private static final boolean DEBUG = true;

    /**
     * Holds the launch cause code (absolute values such as 139402), DIALOG_SCANNING_BYNFC while
     * the NFC scan popup is up, or 0 once a dialog has been cleared; the receivers compare against
     * it to decide which events close the activity.
     */
    private int mDialogNum = 0;
    /**
     * Counts dialogs shown minus dialogs answered; ok and cancel finish the activity only when it
     * drops back to 0.
     */
    private int mDialogCnt = 0;

    private String mUpdateURL = null;
    /**
     * Set by the last dialog answer, true on ok and false on cancel; onDestroy turns the display
     * setting on when true.
     */
    private boolean mIsContinue;
    /**
     * Id of the most recently shown dialog, read by the cancel handler and by onDestroy.
     */
    private int mDialogFlag = 0;

    /**
     * Converted to milliseconds (times 1000) when the scan timeout is posted.
     */
    private static final int SCANNING_TIMEOUT_SECONDS = 20;

    private static final String ACTION_NFC_CONNECT = "com.samsung.wfd.NFC_CONNECT";
    private static final String ACTION_WRITE_NFC = "com.samsung.wfd.WRITE_NFC";
    private static final String ACTION_DP_HELP = "com.samsung.wfd.DP_HELP";
    private final String ALLSHARE_MIME_TYPE_NAME = "application/vnd.sec.wfd.nfc";
    private final String ALLSHARE_ACTION_STOP = "com.sec.android.allshare.intent.action.CAST_STOP";
    private final String ACTION_TAG_TOUCH = "com.sec.android.allshare.intent.action.TAG_TOUCH";
    private final String ACTION_TAG_COMPLETE = NfcAdapter.ACTION_NDEF_DISCOVERED;

    private static final String DO_NOT_SHOW_AGAIN = "wfd_broker_do_not_show_again";
    private static String mLastConnectedDeviceAddr = "";
    private String mDeviceName = "";
    private String mDeviceAddr = "";
    private DisplayManager mDisplayManager = null;
    private static boolean mConnectDifDev = false;
    /**
     * Set just before an NFC tag is processed; when it is already set, or a display is connecting,
     * an NDEF launch finishes without acting.
     */
    private boolean mLaunchedFromNfc = false;

    private static final int BASE_WIFI_P2P_MANAGER = 0x22000;
    private static final int EXCEPTION_CASE_GROUP_PLAY = 7;
    private static final int DIALOG_INVALID_HDCP_KEY = 28;
    /**
     * Log lines subtract this base from mDialogNum to print the cause relative to it.
     */
    private static final int DIALOG_NUM_BASE = BASE_WIFI_P2P_MANAGER + 0x00;
    private static final int DIALOG_AUTO_CONNECT = 12;
    private static final int DIALOG_TERMINATE = 14;
    private static final int DIALOG_P2P_BUSY = 17;
    private static final int DIALOG_RESTART = 18;
    private static final int DIALOG_HOTSPOT_BUSY = 20;
    private static final int DIALOG_HDMI_BUSY = 19;
    private static final int DIALOG_ERROR_CONNECT_FAILED = 13;
    private static final int DIALOG_ERROR_CONNECT_DISCON = 16;
    private static final int DIALOG_ERROR_CONNECTION_FAILED = 15;
    private static final int DIALOG_DONGLE_UPDATE = 23;
    private static final int DIALOG_DISCONNECT_NO_BUSY = 24;
    private static final int DIALOG_TAG_TOUCH = 26;
    private static final int DIALOG_TAG_COMPLETE = 27;
    private static final int DIALOG_LIMITED_PLAYBACK = 31;
    private static final int DIALOG_LIMITED_RECORDING = 32;
    private static final int DIALOG_POWER_SAVING_MODE_ENABLED = 33;
    private static final int DIALOG_OXYGEN_ENABLED = 38;
    /**
     * Built on DIALOG_NUM_BASE, so unlike the small dialog ids above it is compared against the
     * absolute cause in mDialogNum.
     */
    private static final int POPUP_CAUSE_OXYGEN_NETWORK_ENABLED = DIALOG_NUM_BASE + 144;
    private static final int DIALOG_SCANNING_BYNFC = 35;
    private static final int DIALOG_SIDE_SYNC_RUNNING = 30;

    private Handler mHandler = null;
    private boolean mIsFWUpgradeOn = false;
    /**
     * Resolved by reflection while the instance is being built; a field that cannot be read leaves
     * -1 here.
     */
    private int FEATURE_STATE_DISABLED = getWifiDisplayStatusStaticIntField("FEATURE_STATE_DISABLED");
    private int FEATURE_STATE_OFF = getWifiDisplayStatusStaticIntField("FEATURE_STATE_OFF");
    private int DISPLAY_STATE_DISCONNECTING = getWifiDisplayStatusStaticIntField("DISPLAY_STATE_DISCONNECTING");
    private int CONN_STATE_SCREEN_SHARING_AP = getWifiDisplayStateStaticIntField("CONN_STATE_SCREEN_SHARING_AP");
    private int POPUP_CAUSE_POWER_SAVING_ENABLED = getWifiDisplayStateStaticIntField("POPUP_CAUSE_POWER_SAVING_ENABLED");
    private Context mContext = null;

    private BroadcastReceiver mNfcReceiver = null;

    /**
     * Reads a public static int of WifiDisplayStatus by name; getInt(null) works because the field
     * is static, and any lookup or access failure is logged and gives -1.
     */
    private int getWifiDisplayStatusStaticIntField(String strField) {
        try {
            Field field = WifiDisplayStatus.class.getField(strField);
            if (field != null) {
                try {
                    return field.getInt(null);
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "IllegalAccessException");
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "IllegalArgumentException");
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "SecurityException");
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "NoSuchFieldException");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "IllegalArgumentException");
        }
        return -1;
    }

    /**
     * Same lookup as above, but against DisplayManager.
     */
    private int getWifiDisplayStateStaticIntField(String strField) {
        try {
            Field field = DisplayManager.class.getField(strField);
            if (field != null) {
                try {
                    return field.getInt(null);
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "IllegalAccessException");
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "IllegalArgumentException");
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "SecurityException");
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "NoSuchFieldException");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "IllegalArgumentException");
        }
        return -1;
    }

    /**
     * Static, so it is shared by every instance; filled with the tag's NDEF messages when an NFC
     * tag names a device other than the connected one.
     */
    private static Parcelable[] nfcMsgs = null;
    /**
     * Calls WifiDisplayStatus.getFeatureState reflectively; returns 0 when the class or method is
     * missing, the call fails, or it returns null, and otherwise unboxes the result as an Integer.
     */
    private int getFeatureState(WifiDisplayStatus wifiDisplayStatus) {
        Object ret = null;
        int intRet = 0;
        try {
            Class newClass = Class.forName("android.hardware.display.WifiDisplayStatus");
            Method newMethod = newClass.getMethod("getFeatureState");
            try {
                ret = newMethod.invoke(wifiDisplayStatus);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "IllegalAccessException");
            } catch (InvocationTargetException e) {
                Log.e(TAG, "InvocationTargetException");
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "NoSuchMethodException");
        }
        if (ret != null) {
            intRet = (Integer) ret;
        }
        return intRet;
    }

    /**
     * Invokes DisplayManager.getLastConnectedDisplay(boolean) reflectively on mDisplayManager and
     * ignores its result; failures are only logged. The auto-connect cancel path calls it right
     * before disabling the display.
     */
    private void getLastConnectedDisplay(boolean connection) {
        try {
            Class newClass = Class.forName("android.hardware.display.DisplayManager");
            Method newMethod = newClass.getMethod("getLastConnectedDisplay", new Class[]{boolean.class});
            try {
                newMethod.invoke(mDisplayManager, connection);
            } catch (IllegalAccessException e) {
               Log.e(TAG, "IllegalAccessException");
            } catch (InvocationTargetException e) {
                Log.e(TAG, "InvocationTargetException");
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "NoSuchMethodException");
        }
    }

    /**
     * Any presentation-category display counts as on; a null manager or an empty array gives
     * false.
     */
    private boolean isVirtualDisplayOn() {
        if (mDisplayManager != null) {
            Display[] displays = mDisplayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
            if (displays != null && displays.length > 0) {
                Log.d(TAG, "isVirtualDisplayOn. true");
                return true;
            } else {
                Log.d(TAG, "isVirtualDisplayOn. false");
                return false;
            }
        }
        return false;
    }
    /**
     * Registered in onCreate and unregistered in onDestroy; each branch clears the dialog and/or
     * finishes only for the cause held in mDialogNum.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.d(TAG, "received :" + intent.getAction());
            if (intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                // Only airplane mode turning on finishes the activity; turning it off is ignored.
                boolean state = intent.getBooleanExtra("state", false);
                if (state) {
                    finish();
                }
            } else if (intent.getAction().equals("android.intent.action.WIFI_DISPLAY_URL_FROM_NATIVE")) {
                String updateURL = intent.getStringExtra("URL");
                if (null != updateURL) {
                    // Marks a firmware upgrade so that cancelling the auto-connect dialog no
                    // longer disables the display just because nothing is connected.
                    mIsFWUpgradeOn = true;
                    removeAnyFragmentDialog();
                    mDialogNum = 0;
                }
            } else if (intent.getAction().equals("DisplayManager.POPUP_CAUSE_INVALID_HDCP_KEY")){
                Log.d(TAG, "received INVALID_HDCP_KEY" + mDialogNum);
                removeAnyFragmentDialog();
                mDialogNum = 0;
                showToastPopup(R.string.wfd_settings_unable_to_start_screen_mirroring_because_of_a_hardware_issue);
            } else if ("android.intent.action.DETACH_WFD_BROKER".equals(intent.getAction())) {
                int iDialogNum = intent.getIntExtra("dialogNum", 0);
                Log.d(TAG, "received : WIFIDISPLAY_DETACH_WFD_BROKER mDialogNum = " + mDialogNum + ", IntentExtra : " + iDialogNum);
                // A detach is ignored while the NFC scan popup is up so the scan can finish;
                // otherwise the static detach flag stops a later connection-failed broadcast from
                // showing its toast.
                if (mDialogNum != DIALOG_SCANNING_BYNFC) {
                    mBrokerDetachRequested = true;
                    removeAnyFragmentDialog();
                    finish();
                }
            } else if (intent.getAction().equals("android.intent.action.WFD_BROKER_CONNECTION_FAILED")) {
                // Acts only for the 139402 launch cause and only if no detach was requested; the
                // fragment is told not to continue before it is removed, and the toast then
                // finishes the activity.
                if (mDialogNum == 139402 && !mBrokerDetachRequested) {
                    Fragment current = getFragmentManager().findFragmentByTag("dialog");
                    if (current != null) {
                        ((WifiDisplayDialogFragment) current).setContinue(false);
                    }
                    mDialogNum = 0;
                    removeAnyFragmentDialog();
                    showToastPopup(R.string.wfd_settings_connection_fail);
                }
            }else if (intent.getAction().equals(DisplayManager.ACTION_WIFI_DISPLAY_STATUS_CHANGED)) {
                WifiDisplayStatus wifiDisplayStatus = (WifiDisplayStatus)
                    intent.getParcelableExtra(DisplayManager.EXTRA_WIFI_DISPLAY_STATUS);
                Log.d(TAG, "ACTION_WIFI_DISPLAY_STATUS_CHANGED = " + wifiDisplayStatus.getActiveDisplayState()
                        + ", RunningMode = " +(mDialogNum - DIALOG_NUM_BASE));

                // For cause 139402 the activity closes once a display is connected and a
                // presentation display exists, or the feature is disabled. Example: status
                // CONNECTED with no presentation display yet does nothing and waits for a later
                // broadcast.
                if (((WifiDisplayStatus.DISPLAY_STATE_CONNECTED == wifiDisplayStatus.getActiveDisplayState()
                        && isVirtualDisplayOn())
                        || FEATURE_STATE_DISABLED == getFeatureState(wifiDisplayStatus))
                        && mDialogNum == 139402) {
                    mDialogNum = 0;
                    removeAnyFragmentDialog();
                    finish();
                } else if (FEATURE_STATE_DISABLED == getFeatureState(wifiDisplayStatus)
                        && mDialogNum == 139378) {
                    mDialogNum = 0;
                    removeAnyFragmentDialog();
                    finish();
                } else if (wifiDisplayStatus.getActiveDisplayState() == WifiDisplayStatus.DISPLAY_STATE_NOT_CONNECTED &&
                                mDialogNum == 139381) {
                    Fragment current = getFragmentManager().findFragmentByTag("dialog");
                    if (current != null) {
                        ((WifiDisplayDialogFragment) current).setContinue(true);
                    }
                    mDialogNum = 0;
                    removeAnyFragmentDialog();
                    finish();
                    Log.i(TAG, "Remove the Hotpot dialog when wifi disconnect");
                }
            } else if (intent.getAction().equals("com.sec.android.screensharing.DLNA_STATUS")) {
                // While cause 139402 is active, status 0, 1 or 2 closes the activity; any other
                // value, including the default -1, is ignored.
                if (mDialogNum == 139402) {
                    int result = intent.getIntExtra("status", -1);
                    if (result == 0 || result == 1 || result == 2) {
                        removeAnyFragmentDialog();
                        finish();
                    }
                }
            }
        }
    };
    /**
     * Static, so it is shared across launches; onCreate resets it, and onDestroy resets it again
     * on the busy-dialog cancel path.
     */
    private static boolean mBrokerDetachRequested = false;

    /**
     * Posted when the NFC scan starts, it undoes showScanningPopup: it drops the observer and
     * receiver, stops scanning, turns the setting off and shows the failure toast, which finishes.
     * It does nothing if the activity is already finishing.
     */
    private final Runnable mScanningTimeout = new Runnable() {
        public void run() {
            if(!((Activity) mContext).isFinishing()) {
                Log.i(TAG, "scanning timeout");
                // The observer is removed before the setting is switched off below, so it cannot
                // react to that change and finish before the failure toast is shown.
                getContentResolver().unregisterContentObserver(mSettingsObserver);
                mSettingsObserver = null;
                mScanInProgress = false;
                mDisplayManager.stopScanWifiDisplays();
                enableWifiDisplay(false);
                unregisterReceiver(mNfcReceiver);
                mNfcReceiver = null;
                showToastPopup(R.string.wfd_settings_connection_fail);
            } else {
                Log.i(TAG, "scanning timeout but activity is not running");
            }
        }
    };
    /**
     * True from the moment a scan is started until the timeout or a cancel; cancel stops scanning
     * only when this is set.
     */
    private boolean mScanInProgress = false;

    private ContentObserver mSettingsObserver = null;

    /**
     * Device address decoded from the NFC payload; findSavedDevice matches scanned displays
     * against it.
     */
    private static String staticConnectingDevAddrFromNfc;
    /**
     * Registers mReceiver first, so every exit path, including the early finish calls, is paired
     * with the unregister in onDestroy. Then it dispatches on the launch action.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        mContext = this;

        mHandler = new Handler();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        filter.addAction(DisplayManager.ACTION_WIFI_DISPLAY_STATUS_CHANGED);
        filter.addAction("android.intent.action.WIFI_DISPLAY_URL_FROM_NATIVE");
        filter.addAction("DisplayManager.POPUP_CAUSE_INVALID_HDCP_KEY");
        filter.addAction("android.intent.action.WFD_BROKER_CONNECTION_FAILED");
        filter.addAction("android.intent.action.DETACH_WFD_BROKER");
        filter.addAction("com.sec.android.screensharing.DLNA_STATUS");

        registerReceiver(mReceiver, filter);
        mDialogFlag = 0;
        mBrokerDetachRequested = false;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        getApplicationContext().setTheme(R.style.WfdBrokerTheme);
        setContentView(R.layout.main);

        mDisplayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        if (mDisplayManager == null) {
            Log.e(TAG, "mDisplayManager is null! the activity will be destroyed");
            finish();
        } else {
            final WifiDisplayStatus status = mDisplayManager.getWifiDisplayStatus();
            if (status != null &&
                FEATURE_STATE_OFF == getFeatureState(status) &&
                status.getActiveDisplayState() == DISPLAY_STATE_DISCONNECTING) {
                Log.e(TAG, "feature state is off and active display is already disconnecting");
                finish();
            }
            // Taken once, before dispatch; the NFC branch chooses its path from this snapshot.
            final boolean wfdConnected = isWfdConnected();

            final String action = getIntent().getAction();

            // A popup launch maps the cause to a dialog id or a toast. An unknown cause shows
            // nothing and leaves the activity open.
            if ("com.samsung.wfd.LAUNCH_WFD_POPUP".equals(action)) {
                // the popup cause comes as an absolute code based on DIALOG_NUM_BASE
                mDialogNum = getIntent().getIntExtra("cause", 0);
                Log.d(TAG, "mDialogNum:" + (mDialogNum - DIALOG_NUM_BASE));
                switch (mDialogNum) {
                    case 139376:
                        showFragmentDialog(DIALOG_TERMINATE);
                        break;
                    case 139378:
                        showFragmentDialog(DIALOG_P2P_BUSY);
                        break;
                    case 139379:
                        showFragmentDialog(DIALOG_RESTART);
                        break;
                    case 139380:
                        showFragmentDialog(DIALOG_HDMI_BUSY);
                        break;
                    case 139381:
                        // When checkExceptionalCase reports EXCEPTION_CASE_GROUP_PLAY, the hotspot
                        // dialog is skipped and the activity finishes.
                        if (mDisplayManager != null
                                && mDisplayManager.checkExceptionalCase() == EXCEPTION_CASE_GROUP_PLAY) {
                            Log.d(TAG, "group play is running!");
                            finish();
                            break;
                        }
                        showFragmentDialog(DIALOG_HOTSPOT_BUSY);
                        break;
                    case 139384:
                        mUpdateURL = getIntent().getStringExtra("url");
                        Log.d(TAG, "update URL:" + mUpdateURL);
                        showFragmentDialog(DIALOG_DONGLE_UPDATE);
                        break;
                    case 139387:
                        showToastPopup(R.string.wfd_settings_has_been_disabled);
                        break;
                    case 139397:
                        showFragmentDialog(DIALOG_SIDE_SYNC_RUNNING);
                        break;
                    case 139398:
                        showToastPopup(R.string.wfd_settings_enable_fhd);
                        break;
                    case 139399:
                        showFragmentDialog(DIALOG_LIMITED_RECORDING);
                        break;
                    case 139400:
                        showFragmentDialog(DIALOG_POWER_SAVING_MODE_ENABLED);
                        break;
                    case 139402:
                        mDeviceName = getIntent().getStringExtra("DeviceName");
                        showFragmentDialog(DIALOG_AUTO_CONNECT);
                        break;
                    // Turns the display setting off and closes the activity without showing a
                    // dialog.
                    case 139404:
                        enableWifiDisplay(false);
                        finish();
                        break;
                    case 139406:
                        showToastPopup(R.string.wfd_settings_disconnect_connection_bt_or_earphone_connected);
                        break;
                    case POPUP_CAUSE_OXYGEN_NETWORK_ENABLED:
                        showFragmentDialog(DIALOG_OXYGEN_ENABLED);
                        break;
                    default:
                        break;
                }
                // POPUP_CAUSE_POWER_SAVING_ENABLED is read by reflection and is not a constant, so
                // it cannot be a case label and is checked after the switch.
                if (mDialogNum == POPUP_CAUSE_POWER_SAVING_ENABLED) {
                    showToastPopup(R.string.wfd_settings_inform_power_saving_mode_enabled);
                }
            } else if (ALLSHARE_ACTION_STOP.equals(action)) {
                // STOP Casting
                if (mDisplayManager.getWifiDisplayStatus().getActiveDisplayState() ==
                        WifiDisplayStatus.DISPLAY_STATE_CONNECTED) {
                    mDisplayManager.disconnectWifiDisplay();
                    finish();
                }
            } else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
                // This launch is NFC Connect
                Log.d(TAG,"received NFC Tag that is contained "+ ALLSHARE_MIME_TYPE_NAME);
                Log.d(TAG, "mLaunchedFromNfc = " + mLaunchedFromNfc + ", getActiveDisplayState() = " +
                    mDisplayManager.getWifiDisplayStatus().getActiveDisplayState() +
                    ", getScanState() = " + mDisplayManager.getWifiDisplayStatus().getScanState());
                if (mLaunchedFromNfc ||
                    mDisplayManager.getWifiDisplayStatus().getActiveDisplayState() ==
                    WifiDisplayStatus.DISPLAY_STATE_CONNECTING) {
                    finish();
                } else {
                    mLaunchedFromNfc = true;
                    if (mContext.getPackageManager().hasSystemFeature("android.hardware.nfc")) {
                        // Uses the first record of the first message. getNdefMessages substitutes
                        // one empty record when the intent carries none, so an empty tag reaches
                        // the length check below instead of failing on the index.
                        byte[] payload = getNdefMessages(getIntent())[0].getRecords()[0].getPayload();
                        Log.d(TAG, "string of payload"+new String(payload));
                        // An empty payload forwards the NDEF messages to the write-tag screen when
                        // connected, or to the help screen when not.
                        if (payload.length < 1) {
                            Intent intent;
                            if (wfdConnected) {
                                Log.d(TAG, "isWfdConnected >> true");
                                intent = new Intent(ACTION_WRITE_NFC);
                            } else {
                                intent = new Intent(ACTION_DP_HELP);
                            }
                            intent.putExtra("called_by_nfc", true);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                                getIntent().getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES));
                            startActivity(intent);
                            finish();
                        } else if (!wfdConnected) {
                            // Not connected: store the address and start the scan popup, which
                            // connects once that device shows up.
                            staticConnectingDevAddrFromNfc = new String(payload);
                            Log.d(TAG, "attempt to connect");
                            Toast.makeText(this, R.string.wfd_nfc_noinit_connect_toast, Toast.LENGTH_LONG).show();
                            showScanningPopup();
                        } else {
                            Log.d(TAG, "finish connection");
                            String nfcAddr = new String(payload);
                            Log.d(TAG, "nfc connecting device addr : " + nfcAddr);
                            // Already connected: when the tag names a different device, its
                            // messages are kept in the static nfcMsgs. In every case the display
                            // setting is switched off and the activity finishes.
                            String connectedAddr = mDisplayManager.getWifiDisplayStatus().getActiveDisplay().
                                getDeviceAddress().trim();

                            if ((connectedAddr != null) && (!nfcAddr.trim().equals(connectedAddr))) {
                                Log.d(TAG, "disconnect and connect different device... nfcaddr=" + nfcAddr +
                                    " DEVICE_ADDRESS=" +
                                    mDisplayManager.getWifiDisplayStatus().getActiveDisplay().getDeviceAddress());
                                nfcMsgs = getIntent().getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                            }
                            enableWifiDisplay(false);
                            finish();
                        }
                    }
                }
            } else {
                Log.d(TAG, "action:" + action);
                finish();
            }
        }
    }

    /**
     * Reads a boolean from the named preferences file opened in private mode (0); a missing key
     * gives false.
     */
    public boolean getdataPreference(Context context, String prefName, String key) {
        SharedPreferences pref = context.getSharedPreferences(prefName, 0);
        return pref.getBoolean(key, false);
    }

    /**
     * Clears any dialog, registers the settings observer once, registers a status receiver,
     * switches the display setting on (which produces status broadcasts), and shows the scanning
     * dialog. mDialogNum is set last; the receiver only connects once it equals
     * DIALOG_SCANNING_BYNFC.
     */
    public void showScanningPopup() {
        Log.e(TAG, "show scanning popup");
        removeAnyFragmentDialog();

        if (mSettingsObserver == null) {
            mSettingsObserver = new ContentObserver(mHandler) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    // The flag is true when the setting reads 0, so switching the display off from
                    // elsewhere closes the scanning popup.
                    boolean wifiDisplayOn =
                            (Settings.Global.getInt(getContentResolver(), Settings.Global.WIFI_DISPLAY_ON, 0) == 0);
                    if (wifiDisplayOn && mDialogNum == DIALOG_SCANNING_BYNFC) {
                        Log.i(TAG, "onChange WIFI_DISPLAY_ON false : finish()");
                        finish();
                    }
                }
            };
            getContentResolver().registerContentObserver(Settings.Global.getUriFor(
                    Settings.Global.WIFI_DISPLAY_ON), false, mSettingsObserver);
        }

        IntentFilter filter = new IntentFilter(DisplayManager.ACTION_WIFI_DISPLAY_STATUS_CHANGED);
        mNfcReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (intent.getAction().equals(DisplayManager.ACTION_WIFI_DISPLAY_STATUS_CHANGED)) {
                    Log.e(TAG, "status changed");
                    WifiDisplayStatus status = mDisplayManager.getWifiDisplayStatus();
                    // A scan starts only when no display is connected or disconnecting and no scan
                    // is running; each start posts the 20-second timeout.
                    if (status != null &&
                        status.getActiveDisplayState() != WifiDisplayStatus.DISPLAY_STATE_CONNECTED &&
                        status.getActiveDisplayState() != DISPLAY_STATE_DISCONNECTING &&
                        status.getScanState() == WifiDisplayStatus.SCAN_STATE_NOT_SCANNING) {
                        mScanInProgress = true;
                        mHandler.postDelayed(mScanningTimeout, SCANNING_TIMEOUT_SECONDS * 1000);
                        mDisplayManager.scanWifiDisplays();
                    }
                    // Connecting requires the tagged device to be found while a scan is running.
                    // The timeout, receiver and observer are all released here, so onDestroy finds
                    // them null and skips them.
                    String dev = findSavedDevice();
                    if (dev != null && mDialogNum == DIALOG_SCANNING_BYNFC && status != null
                            && status.getScanState() == WifiDisplayStatus.SCAN_STATE_SCANNING) {
                        mDisplayManager.connectWifiDisplayWithMode(9, dev);
                        mHandler.removeCallbacks(mScanningTimeout);
                        unregisterReceiver(mNfcReceiver);
                        getContentResolver().unregisterContentObserver(mSettingsObserver);
                        mSettingsObserver = null;
                        mNfcReceiver = null;
                        finish();
                    }
                }
            }
            // Returns the address of the first available scanned display whose address exactly
            // equals the stored NFC address, with no trimming. It returns null when no address is
            // stored or nothing matches.
            private String findSavedDevice() {
                if (staticConnectingDevAddrFromNfc != null) {
                    WifiDisplayStatus status = mDisplayManager.getWifiDisplayStatus();
                    for (WifiDisplay device : status.getDisplays()) {
                        if (device.isAvailable() && device.getDeviceAddress().equals(staticConnectingDevAddrFromNfc))  {
                            Log.e(TAG, "saved device is found! : " + device.getDeviceAddress());
                            return device.getDeviceAddress();
                        }
                    }
                    return null;
                }
                return null;
            }
        };
        registerReceiver(mNfcReceiver, filter);
        enableWifiDisplay(true);
        showFragmentDialog(DIALOG_SCANNING_BYNFC);
        mDialogNum = DIALOG_SCANNING_BYNFC;
    }
    /**
     * Only DISPLAY_STATE_CONNECTED counts; a display that is still connecting gives false.
     */
    private boolean isWfdConnected() {
        return mDisplayManager.getWifiDisplayStatus().getActiveDisplayState() ==
            WifiDisplayStatus.DISPLAY_STATE_CONNECTED;
    }


    /**
     * Casts each parcelable in the NDEF extra to a message; with no extra it returns a single
     * message holding one TNF_UNKNOWN record with an empty payload.
     */
    NdefMessage[] getNdefMessages(Intent intent) {
        // Parse the intent
        NdefMessage[] msgs = null;
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMsgs != null) {
            msgs = new NdefMessage[rawMsgs.length];
            for (int i = 0; i < rawMsgs.length; i++) {
                msgs[i] = (NdefMessage) rawMsgs[i];
            }
        } else {
            // Unknown tag type
            byte[] empty = new byte[] {};
            NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, empty, empty, empty);
            NdefMessage msg = new NdefMessage(new NdefRecord[] {
                record
            });
            msgs = new NdefMessage[] {
                msg
            };
        }
        return msgs;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    /**
     * Order matters: it first acts on the last dialog (restart or update broadcast), then tears
     * down the NFC scan, then applies the user's answer, and unregisters mReceiver last.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy mDialogFlag = " + mDialogFlag);
        switch (mDialogFlag) {
            case DIALOG_RESTART:
                mDisplayManager.restartWifiDisplay();
                break;
            case DIALOG_DONGLE_UPDATE:
                sendIntentToDongleUpdater();
                break;
        }
        // Scan teardown; the display setting is left on while a connection is in progress so that
        // connection can carry on.
        if (mDialogNum == DIALOG_SCANNING_BYNFC) {
            mHandler.removeCallbacks(mScanningTimeout);
            if (mNfcReceiver != null) unregisterReceiver(mNfcReceiver);
            if (mSettingsObserver != null) {
                getContentResolver().unregisterContentObserver(mSettingsObserver);
                mSettingsObserver = null;
            }
            if (mDisplayManager.getWifiDisplayStatus().getActiveDisplayState() != WifiDisplayStatus.DISPLAY_STATE_CONNECTING) {
                enableWifiDisplay(false);
            }
        }
        // A cancel on one of the busy or blocking dialogs switches the display off and clears the
        // static detach flag. An ok on any dialog switches it on.
        if (!mIsContinue) {
            switch (mDialogFlag) {
                case DIALOG_P2P_BUSY:
                case DIALOG_HDMI_BUSY:
                case DIALOG_HOTSPOT_BUSY:
                case DIALOG_POWER_SAVING_MODE_ENABLED:
                case DIALOG_OXYGEN_ENABLED:
                case DIALOG_SIDE_SYNC_RUNNING:
                    enableWifiDisplay(false);
                    mBrokerDetachRequested = false;
                    break;
            }
        } else {
            enableWifiDisplay(true);
        }
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Replaces any showing dialog, records its id in mDialogFlag and bumps mDialogCnt. The
     * listener decrements the count, and the last answer finishes the activity.
     */
    public void showFragmentDialog(final int id) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        removeAnyFragmentDialog();
        mDialogFlag = id;
        mDialogCnt++;
        Log.e(TAG, "showFragmentDialog " + mDialogCnt + "id = " + id );
        WifiDisplayDialogFragment newFragment = WifiDisplayDialogFragment.newDialog(id);
        // mDeviceName starts as an empty string but becomes null if the popup intent lacks the
        // DeviceName extra, hence the check.
        if (mDeviceName != null) newFragment.setDeviceName(mDeviceName);
        newFragment.setListener(new WifiDisplayDialogFragment.Listener() {
            public void ok() {
                mDialogCnt--;
                mIsContinue = true;
                if(mDialogCnt == 0)
                    finish();
            }

            // Cancelling the scan popup stops a running scan and its timeout. Cancelling
            // auto-connect calls getLastConnectedDisplay(true) and disables the display, but only
            // when nothing is connected and no firmware upgrade is running, or when the connection
            // state is CONN_STATE_SCREEN_SHARING_AP.
            public void cancel() {
                mDialogCnt--;
                mIsContinue = false;
                if (mDialogFlag == DIALOG_SCANNING_BYNFC) {
                    if (mScanInProgress) {
                        mScanInProgress = false;
                        mDisplayManager.stopScanWifiDisplays();
                        mHandler.removeCallbacks(mScanningTimeout);
                    }
                }else if ((mDialogFlag == DIALOG_AUTO_CONNECT) &&
                            (!isWfdConnected() && !mIsFWUpgradeOn ||
                            mDisplayManager.getWifiDisplayStatus().getConnectedState() ==
                            CONN_STATE_SCREEN_SHARING_AP)) {
                    getLastConnectedDisplay(true);
                    mDisplayManager.disableWifiDisplay();
                }
                if(mDialogCnt == 0)
                    finish();
                }
        });
        // show can throw IllegalStateException once the activity state has been saved; the
        // activity then finishes instead of showing the dialog.
        try {
            newFragment.show(this.getFragmentManager(), "dialog");
        } catch (IllegalStateException e) {
            this.finish();
            Log.e(TAG, "IllegalStateException when dialog show");
        }
    }

    /**
     * Runs from onDestroy when the last dialog was the dongle update;
     * FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in stopped apps get the broadcast carrying
     * mUpdateURL.
     */
    private void sendIntentToDongleUpdater() {
        Log.d(TAG, "sendIntentToDongleUpdater >> " + mUpdateURL);
        Intent intent = new Intent("com.samsung.wfd.LAUNCH_WFD_UPDATE");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("url", mUpdateURL);
        sendBroadcast(intent);
    }

    /**
     * Writes 1 or 0 to the WIFI_DISPLAY_ON global setting; the scan-popup observer watches this
     * same key.
     */
    private void enableWifiDisplay(boolean enable) {
        Log.d(TAG, "enableWifiDisplay enable = " + enable);
        Settings.Global.putInt(getContentResolver(),
                Settings.Global.WIFI_DISPLAY_ON, enable ? 1 : 0);
    }

    /**
     * Removes the fragment tagged "dialog" with commitAllowingStateLoss, so it also works after
     * state is saved; when no dialog exists, the transaction is left uncommitted.
     */
    private void removeAnyFragmentDialog() {
        Log.d(TAG, "removeAnyFragmentDialog");
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment current = getFragmentManager().findFragmentByTag("dialog");
        if (current != null) {
            ft.remove(current).commitAllowingStateLoss();
        }
    }

    /**
     * Uses the application context so the toast outlives the activity, which it finishes, so every
     * toast path ends the activity.
     */
    private void showToastPopup(final int resourceId) {
        Toast.makeText(getApplicationContext(), getResources().getText(resourceId), Toast.LENGTH_LONG).show();
        finish();
    }
}
