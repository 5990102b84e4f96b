/*
 * Shows a one-shot screen-mirroring prompt or routes an NFC tag, depending on the launching
 * intent, and then closes itself. onCreate reads the intent action. A popup launch maps its
 * "cause" extra to a dialog id for showDialog. A stop action may terminate the session. An NDEF
 * discovery opens a tag writer or help screen, starts the picker, or arms a reconnect to a
 * different device. onCreateDialog builds one AlertDialog per id, whose buttons broadcast control
 * causes, call WfdManager or set mDialogFlag, and onDestroy then runs the deferred work that
 * mDialogFlag names. Static fields carry the NFC reconnect request and a shared disconnect sound
 * across instances, and onPause always finishes the activity.
 */
package com.sec.android.app.wfdbroker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;

import com.samsung.wfd.WfdInfo;
import com.samsung.wfd.WfdManager;

public class WfdBrokerActivity extends Activity {
    /**
     * Looked up in onCreate. When it is null, onCreate skips all further setup, so no dialog is
     * built and mDialogFlag stays 0, which keeps onDestroy's restart branch from touching it.
     */
    private WfdManager mWfdManager = null;
    /**
     * Holds the "cause" extra of a popup launch and stays 0 for every other action. onResume
     * finishes on 0 and forwards 10 or 20 to the picker. The popup causes handled in onCreate
     * (0x22070 and up) match neither, so those instances stay open for their dialog.
     */
    private int mRunningMode = 0;
    /**
     * Set only for cause 0x22078 and read by sendIntentToDongleUpdater after dialog 23's OK; it
     * stays null if the launch carried no "url" extra.
     */
    private String mUpdateURL = null;

    /**
     * Most recent dialog built by onCreateDialog; it is replaced on each call and set back to null
     * for an unknown id.
     */
    private AlertDialog mWfdDialog = null;
    /**
     * Deferred action chosen by the OK buttons of dialogs 16, 18 and 23. onDestroy runs the
     * matching action after finish() and then resets it, while 0 means there is nothing to do.
     */
    private int mDialogFlag = 0;

    private final String ALLSHARE_MIME_TYPE_NAME = "application/vnd.sec.wfd.nfc";
    private final String ALLSHARE_ACTION_STOP = "com.sec.android.allshare.intent.action.CAST_STOP";
    private final String ACTION_TAG_TOUCH = "com.sec.android.allshare.intent.action.TAG_TOUCH";
    private final String ACTION_TAG_COMPLETE = NfcAdapter.ACTION_NDEF_DISCOVERED;

    private String mDeviceName = "";
    private String mDeviceAddr = "";
    private Boolean mTagWritable = false;

    private static String mLastConnectedDeviceAddr = "";
    /**
     * Set when a tag names a device other than the coupled one while a session is in states 3 to
     * 5. Dialog 14's OK reads it to pick a delayed reconnect over the disconnect sound, and both
     * of that dialog's buttons clear it. It is static, so it outlives the instance that set it.
     */
    private static boolean mConnectDifDev = false;
    /**
     * NDEF messages saved together with mConnectDifDev and replayed to the picker after the
     * reconnect delay; dialog 14's Cancel clears them.
     */
    private static Parcelable[] nfcMsgs = null;
    /**
     * Created once per process in onCreate with room for 4 streams and reused by later instances;
     * mCurrentSoundID is the id that load returned for the disconnect sound.
     */
    private static SoundPool mButtonSoundPool = null;
    private static int mCurrentSoundID = -1;
    /**
     * Snapshots taken at the end of onCreate. Dialog 14's 500 ms timer plays the sound from these
     * values, so a ringer or volume change made after onCreate is not seen.
     */
    private int mRingerMode = 0;
    private int mMasterStreamVolume = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("WfdBrokerActivity", "onCreate");

        mDialogFlag = 0;

        setContentView(R.layout.main);
        // The "wfd" name resolves to a platform service outside the standard Context constants,
        // hence the explicit cast.
        mWfdManager = (WfdManager) getSystemService("wfd");

        if (mWfdManager == null) {
            Log.d("WfdBrokerActivity", "mWfdManager is null");
        } else {
            // Read once before branching; each branch below uses this snapshot instead of querying
            // the state again.
            boolean isWfdConnectedOrConnecting = isWfdConnectedOrConnecting();
            String action = getIntent().getAction();

            // Each known cause maps to one dialog id. showDialog builds that dialog through
            // onCreateDialog the first time the id is shown. An unknown cause shows nothing. For
            // example, cause 10 hits default here, and onResume then starts the picker with cause
            // 10 and finishes.
            if (action.equals("com.samsung.wfd.LAUNCH_WFD_POPUP")) {
                mRunningMode = getIntent().getIntExtra("cause", 0);
                Log.d("WfdBrokerActivity", "mRunningMode:" + mRunningMode);

                switch (mRunningMode) {
                    case 0x22070:
                        // Only a session in states 3 to 5 gets the terminate question of dialog
                        // 14.
                        if (isWfdConnectedOrConnecting) {
                            showDialog(14);
                        } else {
                            // Not connected: terminate and close without showing a dialog
                            mWfdManager.setWfdTerminate();
                            finish();
                        }
                        break;
                    case 0x22072:
                        showDialog(17);
                        break;
                    case 0x22073:
                        showDialog(18);
                        break;
                    case 0x22074:
                        showDialog(19);
                        break;
                    case 0x22075:
                        showDialog(20);
                        break;
                    case 0x22076:
                        showDialog(21);
                        break;
                    case 0x22077:
                        showDialog(22);
                        break;
                    case 0x22078:
                        // This cause also carries the URL that dialog 23's OK later broadcasts
                        // from onDestroy.
                        mUpdateURL = getIntent().getStringExtra("url");
                        Log.d("WfdBrokerActivity", "update URL:" + mUpdateURL);
                        showDialog(23);
                        break;
                    case 0x2207b:
                        // Setting turned off case
                        showDialog(16);
                        break;
                    case 0x2207e:
                        showDialog(24);
                        break;
                    case 0x2207f:
                        showDialog(25);
                        break;
                     case 0x22081:
                        // HW issue case
                        showDialog(28);
                        break;
                    default:
                        break;
                }
            } else if (action.equals(ALLSHARE_ACTION_STOP)) {
                // Terminates only when the state is 5. In any other state nothing happens here,
                // and onResume finishes the activity because mRunningMode is still 0.
                int state = mWfdManager.getWfdState();
                Log.d("WfdBrokerActivity", "current wfd state is " + state);
                switch (state) {
                    case 5:
                        mWfdManager.setWfdTerminate();
                        finish();
                        break;
                    default:
                        break;
                }
            } else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
                // mRunningMode stays 0 on this path, so whichever activity is started below,
                // onResume finishes this one right after.
                Log.d("WfdBrokerActivity", "received NFC Tag that is contained " + ALLSHARE_MIME_TYPE_NAME);

                // Only the first record of the first message is read. When the intent has no NDEF
                // extra, getNdefMessages supplies one record with an empty payload, so payloads
                // has length 0 and the empty-tag branch runs.
                byte[] payloads = getNdefMessages(getIntent())[0].getRecords()[0].getPayload();
                // new String decodes with the platform default charset; the same decoding feeds
                // the address comparison further down.
                Log.d("WfdBrokerActivity", "string of payload" + new String(payloads));

                if (payloads.length < 1) {

                    // Empty tag: open the tag writer when connected, the help screen otherwise
                    Intent showNFCIntent;
                    if (isWfdConnectedOrConnecting) {
                        Log.d("WfdBrokerActivity", "isWfdConnected >> true");
                        showNFCIntent = new Intent("com.samsung.wfd.WRITE_NFC");
                    } else
                        showNFCIntent = new Intent("com.samsung.wfd.DP_HELP");

                    showNFCIntent.putExtra("called_by_nfc", true);
                    // REORDER_TO_FRONT brings an existing instance of the target activity forward
                    // instead of stacking a new one. The original NDEF extra is passed on
                    // unchanged.
                    showNFCIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    showNFCIntent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, getIntent()
                            .getParcelableArrayExtra(
                                    NfcAdapter.EXTRA_NDEF_MESSAGES));
                    startActivity(showNFCIntent);

                } else {

                    if (!isWfdConnectedOrConnecting) { // disconnected or disconnecting
                        // attempt to connect
                        Log.d("WfdBrokerActivity", "attempt to connect");

                        // Starts the picker in a new task that stays out of recents, with the
                        // welcome dialog on and both the main dialog and the tag write off,
                        // handing over the tag messages.
                        Intent connectIntent = new Intent("com.samsung.wfd.LAUNCH_WFD_PICKER_DLG");
                        connectIntent.putExtra("tag_write_if_success", false);
                        connectIntent.putExtra("show_main_dialog", false);
                        connectIntent.putExtra("show_welcome_dialog", true);
                        connectIntent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, getIntent()
                                .getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES));
                        connectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(connectIntent);

                    } else {
                        /*
                         * if programming flow reaches here, it means that Wfd is connected of
                         * connecting now, also it means that WfdBroker was called by NFC
                         */
                        Log.d("WfdBrokerActivity", "finish connection");

                        // The payload is compared verbatim with coupledDeviceAddress, so any
                        // difference in case or extra bytes counts as a different device. For
                        // example, "AA:BB" against a coupled "aa:bb" arms a reconnect.
                        String nfcConnectingDevice = new String(payloads);
                        Log.d("WfdBrokerActivity", "nfc connecting device addr : "
                                + nfcConnectingDevice);

                        WfdInfo wfdInfo = mWfdManager.getWfdInfo();

                        if (wfdInfo != null) {
                            Log.d("WfdBrokerActivity", "current connected device is  "
                                    + wfdInfo.coupledDeviceAddress + " " + wfdInfo.deviceName);
                        } else {
                            Log.d("WfdBrokerActivity", "current connected device is  null");
                        }
                        // Now, current connected device is null in sometimes..
                        if (wfdInfo == null || wfdInfo.coupledDeviceAddress == null
                                || !nfcConnectingDevice.equals(wfdInfo.coupledDeviceAddress)) {
                            Log.d("WfdBrokerActivity", "disconnect and connect different device...");

                            // Both values are static, so the instance that later shows dialog 14
                            // can read them.
                            mConnectDifDev = true;
                            nfcMsgs = getIntent().getParcelableArrayExtra(
                                    NfcAdapter.EXTRA_NDEF_MESSAGES);
                        }
                        // Runs whether the device matched or not. A matching tag reaches only this
                        // call and leaves no reconnect state behind.
                        mWfdManager.setWfdEnabledDialog(false);
                    }
                }
            } else {
                Log.d("WfdBrokerActivity", "action:" + action);
                // finish() does not leave onCreate, so the sound and audio setup below still runs
                // for this unknown action.
                finish();
            }

            // Loaded only when no pool exists yet. Because the pool is static, later instances
            // reuse the first load and its sound id.
            if (mButtonSoundPool == null) {
                Log.d("WfdBrokerActivity", "buttonSOundPool is null");
                mButtonSoundPool = new SoundPool(4, AudioManager.STREAM_SYSTEM_ENFORCED, 0);
                mCurrentSoundID = mButtonSoundPool.load(getApplicationContext(),
                        R.raw.allshare_disconnect, 1);
            }

            // Captured here for the check in dialog 14's 500 ms timer.
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            mRingerMode = audioManager.getRingerMode();
            mMasterStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        }
    }

    /**
     * Maps the WfdManager state: 3, 4 and 5 give true and any other value gives false. onCreate
     * calls it once and shares the result across its branches.
     */
    private boolean isWfdConnectedOrConnecting() {
        boolean isConnectedOrConnecting = false;

        int state = mWfdManager.getWfdState();
        switch (state) {
            case 3:
            case 4:
            case 5:
                isConnectedOrConnecting = true;
                break;
            default:
                break;
        }

        return isConnectedOrConnecting;
    }

    /**
     * Casts each parcelable in the NDEF extra to NdefMessage. Without the extra, it returns a
     * single message holding one TNF_UNKNOWN record whose type, id and payload are empty, so
     * onCreate can index [0] twice and then test the payload length.
     */
    NdefMessage[] getNdefMessages(Intent intent) {
        NdefMessage[] msgs = null;
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMsgs != null) {
            msgs = new NdefMessage[rawMsgs.length];
            for (int i = 0; i < rawMsgs.length; i++) {
                msgs[i] = (NdefMessage) rawMsgs[i];
            }
        } else {
            // Unknown tag type
            byte[] empty = new byte[0];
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

        Log.d("WfdBrokerActivity", "onResume");

        // 0 covers every launch that is not a popup, so those close as soon as they resume. 10 and
        // 20 are forwarded with the same value, e.g. 20 puts "cause"=20 on PICK_WFD_NETWORK. Other
        // values leave the activity open for its dialog.
        if (mRunningMode == 0) {
            finish();
        } else if (mRunningMode == 0xa || mRunningMode == 0x14) {
            sendWfdPickerStartIntent(mRunningMode);
            finish();
        }
    }

    @Override
    protected void onPause() {
        Log.d("WfdBrokerActivity", "onPause");

        Log.d("WfdBrokerActivity", "WfdBroker should be always terminated!");

        // finish() runs before super.onPause, so leaving the screen always ends the activity, and
        // onDestroy then runs whatever mDialogFlag holds.
        finish();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.d("WfdBrokerActivity", "onDestroy");

        // Runs the action picked by an OK click. Dialog 16 opens the picker with cause 0, so no
        // extra is attached; 18 restarts the session; 23 broadcasts the update URL. Doing this
        // here means it happens after the finish() the click also called.
        switch (mDialogFlag) {
            case 16:
                sendWfdPickerStartIntent(0);
                break;
            case 18:
                mWfdManager.setWfdRestart();
                break;
            case 23:
                sendIntentToDongleUpdater();
                break;
            default:
                break;
        }

        mDialogFlag = 0;

        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Only the field is cleared; the previous dialog is not dismissed here.
        if (mWfdDialog != null) {
            Log.d("WfdBrokerActivity", "onCreateDialog << curr mWfdDialog:" + mWfdDialog);
            mWfdDialog = null;
        }

        Log.d("WfdBrokerActivity", "onCreateDialog << " + id);

        // Every dialog shares this title, while the message and buttons are set per id below.
        mWfdDialog = new AlertDialog.Builder(this).create();
        mWfdDialog.setTitle(getString(R.string.wfd_settings_title));

        switch (id) {
            case 14:
                mWfdDialog.setMessage(getString(R.string.wfd_settings_terminates));
                mWfdDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dlg_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                Log.d("WfdBrokerActivity", "terminate's OK is clicked...");
                                mWfdManager.setWfdTerminate();
                                // After terminating there are two follow-ups. A tag that named
                                // another device triggers a reconnect after 3.5 s; otherwise the
                                // disconnect sound plays after 0.5 s. Both finish the activity in
                                // onFinish.
                                if (mConnectDifDev) {
                                    mConnectDifDev = false;
                                    // The tick interval equals the duration, so onTick does
                                    // nothing and onFinish fires once after 3500 ms.
                                    CountDownTimer cdt = new CountDownTimer(3500, 3500) {

                                        @Override
                                        public void onTick(long millisUntilFinished) {

                                        }

                                        // Reconnect to the device from the NFC tag
                                        @Override
                                        public void onFinish() {
                                            // Unlike the first NFC connect in onCreate, the
                                            // welcome dialog is off; the saved messages are
                                            // attached only when nfcMsgs is set.
                                            Intent connectIntent = new Intent(
                                                    "com.samsung.wfd.LAUNCH_WFD_PICKER_DLG");
                                            connectIntent.putExtra("show_main_dialog", false);
                                            connectIntent.putExtra("tag_write_if_success", false);
                                            connectIntent.putExtra("show_welcome_dialog", false);

                                            if (null != nfcMsgs) {
                                                connectIntent.putExtra(
                                                        NfcAdapter.EXTRA_NDEF_MESSAGES,
                                                        nfcMsgs);
                                            }

                                            connectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                            startActivity(connectIntent);
                                            finish();
                                        }
                                    };
                                    cdt.start();
                                } else {
                                    CountDownTimer cdt = new CountDownTimer(500, 500) {

                                        @Override
                                        public void onTick(long millisUntilFinished) {

                                        }

                                        // Play the disconnect sound unless muted, then close
                                        @Override
                                        public void onFinish() {
                                            // The sound needs both a non-zero system volume and
                                            // the normal ringer mode; vibrate or silent only logs.
                                            // Both values come from the onCreate snapshot.
                                            if (mMasterStreamVolume != 0
                                                    && (mRingerMode == AudioManager.RINGER_MODE_NORMAL))
                                                mButtonSoundPool.play(mCurrentSoundID, 1, 1, 1, 0,
                                                        1);
                                            else
                                                Log.i("WfdBrokerActivity",
                                                        "Silent mode or volume is zero");

                                            finish();
                                        }
                                    };
                                    cdt.start();
                                }
                            }
                        });
                mWfdDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dlg_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                Log.d("WfdBrokerActivity", "Cancel is clicked...");
                                // Cancel discards any pending reconnect, so a later dialog 14 does
                                // not act on stale tag data.
                                mConnectDifDev = false;
                                nfcMsgs = null;
                                finish();
                            }
                        });
                break;
            case 15:
                mWfdDialog.setMessage(getString(R.string.wfd_settings_connection_fail));
                mWfdDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dlg_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                Log.d("WfdBrokerActivity", "OK is clicked..");
                                finish();
                            }
                        });
                break;
            // OK sets flag 16, so onDestroy opens the picker. Leaving with the back key finishes
            // without setting it, so no picker opens.
            case 16:
                mWfdDialog.setMessage(getString(R.string.wfd_settings_has_been_disabled));
                mWfdDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dlg_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                Log.d("WfdBrokerActivity", "OK is clicked..");
                                mDialogFlag = 16;
                                finish();
                            }
                        });
                break;
            case 17:
                // OK broadcasts cause 1 and Cancel cause 10; the back key also sends 10.
                mWfdDialog
                        .setMessage(getString(R.string.wfd_settings_cannot_proceed_cause_p2p_busy));
                mWfdDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dlg_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                Log.d("WfdBrokerActivity", "OK is clicked...");
                                sendToWfdServiceControlInfo(0x1);
                                finish();
                            }
                        });
                mWfdDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dlg_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                Log.d("WfdBrokerActivity", "Cancel is clicked...");
                                sendToWfdServiceControlInfo(0xa);
                                finish();
                            }
                        });
                break;
            case 18:
                // OK defers setWfdRestart to onDestroy through flag 18. There is no Cancel button,
                // and the back key is consumed without finishing, so OK is the only button that
                // closes it.
                mWfdDialog.setMessage(getString(R.string.wfd_settings_restart));
                mWfdDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dlg_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                Log.d("WfdBrokerActivity", "OK is clicked...");
                                mDialogFlag = 18;
                                finish();
                            }
                        });
                break;
            case 19:
                // Only OK, which broadcasts 10, the same value as dialog 17's Cancel. The back key
                // here falls to default and finishes without any broadcast.
                mWfdDialog
                        .setMessage(getString(R.string.wfd_settings_unable_to_start_screen_mirroring_and_disconnect_hdmi_cable));
                mWfdDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dlg_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                Log.d("WfdBrokerActivity", "OK is clicked...");
                                sendToWfdServiceControlInfo(0xa);
                                finish();
                            }
                        });
                break;
            case 20:
                // OK broadcasts 3 and Cancel 30 (0x1e); the back key also sends 30.
                mWfdDialog
                        .setMessage(getString(R.string.wfd_settings_cannot_proceed_cause_hotspot_busy));
                mWfdDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dlg_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                Log.d("WfdBrokerActivity", "OK is clicked...");
                                sendToWfdServiceControlInfo(0x3);
                                finish();
                            }
                        });
                mWfdDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dlg_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                Log.d("WfdBrokerActivity", "Cancel is clicked...");
                                sendToWfdServiceControlInfo(0x1e);
                                finish();
                            }
                        });
                break;
            case 21:
                // OK broadcasts 4 and Cancel 40 (0x28); the back key also sends 40.
                mWfdDialog.setMessage(getString(R.string.wfd_settings_cannot_proceed_cause_sbeam_busy));
                mWfdDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dlg_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                Log.d("WfdBrokerActivity", "OK is clicked...");
                                sendToWfdServiceControlInfo(0x4);
                                finish();
                            }
                        });
                mWfdDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dlg_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                Log.d("WfdBrokerActivity", "Cancel is clicked...");
                                sendToWfdServiceControlInfo(0x28);
                                finish();
                            }
                        });
                break;
            case 22:
                // OK passes 20 (0x14) to setWfdRestartOption. Cancel and the back key only close
                // the dialog.
                mWfdDialog.setMessage(getString(R.string.wfd_settings_ongoing_restart));
                mWfdDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dlg_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                Log.d("WfdBrokerActivity", "OK is clicked...");
                                mWfdManager
                                        .setWfdRestartOption(0x14);
                                finish();
                            }
                        });
                mWfdDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dlg_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                Log.d("WfdBrokerActivity", "Cancel is clicked...");
                                finish();
                            }
                        });
                break;
            case 23:
                // OK defers the update broadcast, with mUpdateURL, to onDestroy through flag 23.
                // Cancel and the back key send WIFI_DISPLAY_UPDATE_INPUT_FROM_APP right away.
                mWfdDialog.setMessage(getString(R.string.wfd_settings_update_dongle));
                mWfdDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dlg_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                Log.d("WfdBrokerActivity", "OK is clicked...");
                                mDialogFlag = 23;
                                finish();
                            }
                        });
                mWfdDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dlg_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                Log.d("WfdBrokerActivity", "Cancel is clicked...");
                                sendIntentToNative();
                                finish();
                            }
                        });
                break;
            case 24:
                // Message only: OK and the back key just close the activity.
                mWfdDialog.setMessage(getString(R.string.wfd_settings_terminates_no_busy));
                mWfdDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dlg_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                Log.d("WfdBrokerActivity", "OK is clicked..");
                                finish();
                            }
                        });
                break;
            case 25:
                // OK broadcasts 5 and Cancel 50 (0x32); the back key also sends 50.
                mWfdDialog
                        .setMessage(getString(R.string.wfd_settings_cannot_proceed_cause_split_window));
                mWfdDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dlg_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                Log.d("WfdBrokerActivity", "OK is clicked..");
                                sendToWfdServiceControlInfo(0x5);
                                finish();
                            }
                        });
                mWfdDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dlg_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                Log.d("WfdBrokerActivity", "Cancel is clicked...");
                                sendToWfdServiceControlInfo(0x32);
                                finish();
                            }
                        });
                break;
            case 28:
                mWfdDialog
                        .setMessage(getString(R.string.wfd_settings_unable_to_start_screen_mirroring_because_of_a_hardware_issue));
                mWfdDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dlg_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                Log.d("WfdBrokerActivity", "OK is clicked..");
                                finish();
                            }
                        });
                break;
            default:
                // An id with no case keeps no dialog reference and returns null.
                mWfdDialog = null;
                Log.e("WfdBrokerActivity", "onCreateDialog >> check id:" + id);
                return null;
        }

        // A back key press is handled per id like that dialog's Cancel. Checking ACTION_DOWN keeps
        // the matching key-up from running it again. Returning true consumes the event, while
        // other keys return false and get default handling.
        mWfdDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    Log.d("WfdBrokerActivity",
                            "Back Button is pressed... same process with cancel...");
                    // id is the onCreateDialog parameter captured by this listener, so each dialog
                    // applies its own back-key rule.
                    switch (id) {
                        case 17:
                            // P2p is busy
                            sendToWfdServiceControlInfo(0xa);
                            break;
                        // Returning true before finish() means the back key cannot leave the
                        // restart dialog.
                        case 18:
                            Log.d("WfdBrokerActivity", "Cancel is hooked when restart case...");
                            return true;
                        case 20:
                            sendToWfdServiceControlInfo(0x1e);
                            break;
                        case 21:
                            sendToWfdServiceControlInfo(0x28);
                            break;
                        case 23:
                            Log.d("WfdBrokerActivity", "Cancel is clicked...");
                            sendIntentToNative();
                            break;
                        // Falls into default, which only breaks, so finish() still follows.
                        case 25:
                            sendToWfdServiceControlInfo(0x32);
                        default:
                            break;
                    }
                    finish();
                    return true;
                }
                return false;
            }
        });

        return mWfdDialog;
    }

    /**
     * FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in packages that are in the
     * stopped state. The url extra may be null.
     */
    private void sendIntentToDongleUpdater() {
        Log.d("WfdBrokerActivity","sendIntentToDongleUpdater >> " + mUpdateURL);
        Intent intent = new Intent("com.samsung.wfd.LAUNCH_WFD_UPDATE");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("url", mUpdateURL);
        sendBroadcast(intent);
    }

    private void sendIntentToNative() {
        Log.d("WfdBrokerActivity", "sendIntentToNative");
        // A bare broadcast with no extras, sent from dialog 23's Cancel and back key.
        Intent intent = new Intent("android.intent.action.WIFI_DISPLAY_UPDATE_INPUT_FROM_APP");
        sendBroadcast(intent);
    }

    /**
     * Only 10 and 20 attach a "cause" extra. Any other value, such as the 0 from onDestroy after
     * dialog 16, starts the picker without one.
     */
    private void sendWfdPickerStartIntent(int cause) {
        Log.d("WfdBrokerActivity", "sendWfdPickerStartIntent");

        Intent wfdUpdateIntent = new Intent("com.samsung.wfd.PICK_WFD_NETWORK");
        wfdUpdateIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        switch (cause) {
            case 10: // AP connected
                wfdUpdateIntent.putExtra("cause", 10);
                Log.d("WfdBrokerActivity",
                        "putExtra >> cause::restart by AP connected");
                break;
            case 20: // ongoing
                wfdUpdateIntent.putExtra("cause", 20);
                Log.d("WfdBrokerActivity", "putExtra >> cause::restart by ongoing");
                break;
            default:
                Log.d("WfdBrokerActivity", "putExtra >> cause:" + cause);
                break;
        }
        startActivity(wfdUpdateIntent);
    }

    /**
     * The cause is the broadcast's only extra. OK and Cancel send 1 and 10 in dialog 17, 3 and 30
     * in dialog 20, 4 and 40 in dialog 21, and 5 and 50 in dialog 25. Dialog 19's OK also sends
     * 10.
     */
    private void sendToWfdServiceControlInfo(int cause) {
        Log.d("WfdBrokerActivity", "sendToWfdServiceControlInfo << " + cause);
        Intent serviceIntent = new Intent("android.intent.action.WIFIDISPLAY_CONTROL_FROM_BROKER");
        serviceIntent.putExtra("cause", cause);
        sendBroadcast(serviceIntent);
    }
}
