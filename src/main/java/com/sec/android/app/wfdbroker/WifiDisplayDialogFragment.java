/*
 * Shows one of several wireless display confirmation or error dialogs, chosen by an integer code
 * that newDialog stores in the fragment arguments. onCreateDialog sends the code to one of three
 * builders: the auto-connect progress dialog, the single-button error dialog, or the general
 * switch in createWfdDialog. It then attaches a Back-key handler that copies each dialog's cancel
 * action. Button handlers turn the global wireless display setting on or off, stop conflicting
 * features (P2P group, soft AP, IBSS, power saving, another mirroring app) and set mIsContinue. On
 * every dismissal onDismiss passes that flag to the Listener as ok() or cancel(), so any path that
 * should proceed must set the flag before it dismisses.
 */
package com.sec.android.app.wfdbroker;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.display.DisplayManager;
import android.hardware.display.WifiDisplayStatus;
import android.media.AudioManager;
import android.media.SamsungAudioManager;
import android.media.SoundPool;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class WifiDisplayDialogFragment extends DialogFragment {
    private static final String TAG = "WifiDisplayDialogFragment";
    private static final String KEY = "wfdbrokerkey";
    /**
     * Read once when the class loads. A true value swaps several titles and messages for the
     * alternative strings that carry the _chn suffix.
     */
    private static final boolean CHINA_WLAN = SystemProperties.get("ro.csc.country_code").equalsIgnoreCase("China");
    /**
     * Static, so a name set through setDeviceName is shared by every instance of the fragment,
     * including one the platform recreates. It is formatted into the auto-connect title.
     */
    private static String mDeviceName = "";
    private static final String DO_NOT_SHOW_AGAIN = "wfd_broker_do_not_show_again";

    /**
     * Dialog codes passed to newDialog. The value picks both the builder and the Back-key action.
     * Codes that onCreateDialog's switch does not list, such as DIALOG_TAG_TOUCH (26) or
     * DIALOG_HDMI_CONNECTED (34), make it log an error and return null.
     */
    private static final int DIALOG_AUTO_CONNECT = 12;
    private static final int DIALOG_ERROR_CONNECT_FAILED = 13;
    private static final int DIALOG_TERMINATE = 14;
    private static final int DIALOG_ERROR_CONNECTION_FAILED = 15;
    private static final int DIALOG_ERROR_CONNECT_DISCON = 16;
    private static final int DIALOG_P2P_BUSY = 17;
    private static final int DIALOG_RESTART = 18;
    private static final int DIALOG_HDMI_BUSY = 19;
    private static final int DIALOG_HOTSPOT_BUSY = 20;
    private static final int DIALOG_TAG_TOUCH = 26;
    private static final int DIALOG_TAG_COMPLETE = 27;
    private static final int DIALOG_INVALID_HDCP_KEY = 28;
    private static final int DIALOG_SIDE_SYNC_RUNNING = 30;
    private static final int DIALOG_LIMITED_PLAYBACK = 31;
    private static final int DIALOG_LIMITED_RECORDING = 32;
    private static final int DIALOG_POWER_SAVING_MODE_ENABLED = 33;
    private static final int DIALOG_HDMI_CONNECTED = 34;
    private static final int DIALOG_SCANNING_BYNFC = 35;
    private static final int DIALOG_ERROR_NETWORK_FAILED = 37;
    private static final int DIALOG_OXYGEN_ENABLED = 38;
    private static final int DIALOG_DONGLE_UPDATE = 23;
    private static final int DIALOG_DISCONNECT_NO_BUSY = 24;

    private DisplayManager mDisplayManager;
    private Listener mListener;
    /**
     * Holds the screen-bright wake lock taken each time the auto-connect dialog is shown. It is
     * acquired with a timeout, so it releases itself.
     */
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Set to true in onCreate and cleared whenever the user acts on the terminate dialog (OK,
     * Cancel or Back). For the terminate dialog, onDetach turns wireless display back on only
     * while this is still true or the keyguard is locked.
     */
    private boolean mIsHome = true;
    private Context mContext = null;
    private SoundPool mButtonSoundPool = null;
    /**
     * ID returned by SoundPool.load for the disconnect sound, which the load-complete callback
     * reads back to play it. It stays -1 until the first load starts.
     */
    private int mCurrentSoundID = -1;
    /**
     * Copy of the dialog code, kept so that onCancel, onDismiss and onDetach can branch on the
     * dialog type after creation.
     */
    private int mWfdDialogId;

    /**
     * Outcome handed to the Listener from onDismiss: true calls ok() and false calls cancel(). The
     * auto-connect builder and every Enable or Proceed button set it to true; cancel actions clear
     * it.
     */
    private boolean mIsContinue = false;

    /**
     * Receives the outcome once the dialog is dismissed. When a listener is set, exactly one of
     * these two methods runs for each dismissal.
     */
    public interface Listener {
        public void ok();
        public void cancel();
    }

    /**
     * Stores the code under "dlgnum" in the arguments rather than in a field, so the platform can
     * restore it when it recreates the fragment. The fragment is returned unshown; the caller must
     * add or show it.
     */
    public static WifiDisplayDialogFragment newDialog(int dlgNum) {
        WifiDisplayDialogFragment wfdDialogFragment = new WifiDisplayDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dlgnum", dlgNum);
        Log.d(TAG, "WifiDisplayDialogFragment dlgNum = " + dlgNum);
        wfdDialogFragment.setArguments(args);
        return wfdDialogFragment;
    }

    /**
     * Package-private. Lets the owner set the outcome that onDismiss will report, overriding
     * whatever the builders set, as long as it is called before the dismissal.
     */
    void setContinue(boolean isContinue) {
        mIsContinue = isContinue;
    }

    /**
     * Writes the static field, so the name applies to every instance. Call this before the
     * auto-connect dialog is built, because its title is formatted once in
     * createAutoConnectDialog.
     */
    public void setDeviceName(String name) {
        mDeviceName = name;
    }

    /**
     * The listener is a plain field and is not kept in the arguments. A fragment recreated by the
     * platform therefore has no listener, and onDismiss reports nothing until one is set again.
     */
    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    /**
     * Caches the host activity as mContext. Every helper below goes through it, so they only work
     * while the fragment is attached.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mIsHome = true;
        mDisplayManager = (DisplayManager)mContext.getSystemService(Context.DISPLAY_SERVICE);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Requires the fragment to come from newDialog. Without arguments, getArguments returns
        // null and this line throws.
        final int dlgNum = getArguments().getInt("dlgnum");
        mWfdDialogId = dlgNum;
        Dialog retDialog = null;

        Log.d(TAG, "onCreateDialog mWfdDialogId = " + mWfdDialogId);

        // Example routing: code 35 (DIALOG_SCANNING_BYNFC) shares the auto-connect dialog with 12.
        // Codes 28, 13 and 37 get the single-OK error dialog. The other listed codes go through
        // createWfdDialog, which sets its own message and buttons.
        switch (dlgNum) {
            case DIALOG_AUTO_CONNECT:
            case DIALOG_SCANNING_BYNFC:
                retDialog = createAutoConnectDialog();
                break;
            case DIALOG_INVALID_HDCP_KEY :
            case DIALOG_ERROR_CONNECT_FAILED :
            case DIALOG_ERROR_NETWORK_FAILED :
                retDialog = createErrorHandlingDialog(dlgNum);
                break;
            case DIALOG_TERMINATE:
            case DIALOG_ERROR_CONNECTION_FAILED:
            case DIALOG_ERROR_CONNECT_DISCON:
            case DIALOG_P2P_BUSY:
            case DIALOG_RESTART:
            case DIALOG_HDMI_BUSY:
            case DIALOG_HOTSPOT_BUSY:
            case DIALOG_SIDE_SYNC_RUNNING:
            case DIALOG_LIMITED_PLAYBACK:
            case DIALOG_LIMITED_RECORDING:
            case DIALOG_POWER_SAVING_MODE_ENABLED:
            case DIALOG_DONGLE_UPDATE:
            case DIALOG_DISCONNECT_NO_BUSY:
            case DIALOG_OXYGEN_ENABLED:
                retDialog = createWfdDialog(dlgNum);
                break;
            default:
                Log.e(TAG, "dialog type error");
                // Returns before the key listener is attached, because there is no dialog to
                // attach it to.
                return null;
        }
        // Consumes Back on ACTION_DOWN, so each code runs its own cancel handling instead of the
        // default cancel path, and onCancel does not run for this key. Key-up events and all other
        // keys return false and get the default handling.
        retDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                 if(keyCode==KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_DOWN){
                     switch (dlgNum) {
                         // Back on auto-connect clears the system property and the continue flag.
                         // It then falls into the terminate case, which leaves wireless display
                         // enabled and clears mIsHome. DIALOG_SCANNING_BYNFC is not listed and
                         // takes the default branch, so Back only dismisses it.
                         case DIALOG_AUTO_CONNECT:
                             {
                                 SystemProperties.set("wlan.wfd.autoconnect","false");
                                 mIsContinue = false;
                             }
                             // falls through to the terminate handling
                         case DIALOG_TERMINATE:
                             enableWifiDisplay(true);
                             mIsHome = false;
                             break;
                         case DIALOG_ERROR_CONNECT_FAILED:
                         case DIALOG_INVALID_HDCP_KEY :
                         case DIALOG_HDMI_BUSY:
                         case DIALOG_HOTSPOT_BUSY:
                         case DIALOG_P2P_BUSY:
                         case DIALOG_POWER_SAVING_MODE_ENABLED:
                         case DIALOG_OXYGEN_ENABLED:
                         case DIALOG_SIDE_SYNC_RUNNING:
                             // For these busy and failure dialogs, Back does the same as their
                             // Cancel button: it turns the global wireless display setting off.
                             enableWifiDisplay(false);
                             break;
                         // Returns true without dismissing, so Back is swallowed and the restart
                         // notice can only be closed with its OK button.
                         case DIALOG_RESTART:
                             Log.d(TAG, "Cancel is hooked when restart case...");
                             return true;
                         case DIALOG_DONGLE_UPDATE:
                             Log.d(TAG,"Cancel is clicked...");
                             // Back on the update dialog sends the same broadcast as its Cancel
                             // button before dismissing.
                             sendIntentToNative();
                             break;
                         default:
                             break;
                     }

                     // dismiss still triggers onDismiss, so the listener hears whatever
                     // mIsContinue holds after the case above has run.
                     dismiss();
                     Log.d(TAG, "Back Button is pressed... same process with cancel...");

                     return true;
                 }
                 else{
                     return false;
                 }
            }
        });


        return retDialog;
    }

    /**
     * Runs when the dialog is cancelled by a route other than the Back key consumed above, such as
     * a touch outside a cancelable dialog. Clearing the flag for both auto-connect codes makes
     * onDismiss report cancel().
     */
    public void onCancel(DialogInterface dialog)
    {
        Log.d(TAG, "onCancel");

        if(mWfdDialogId == DIALOG_AUTO_CONNECT || mWfdDialogId == DIALOG_SCANNING_BYNFC)
        {
            mIsContinue = false;
        }

        if(dialog!=null){
            dismissAllowingStateLoss();
        }
    }

    public void onStop() {
        Log.d(TAG, "onStop");

        // Reads the country and sales code system properties on every stop. The running-service
        // scan is reached only when both match, because && short-circuits.
        boolean isJp = SystemProperties.get("ro.csc.country_code").equalsIgnoreCase("JP");
        boolean isKDDI = SystemProperties.get("ro.csc.sales_code").equalsIgnoreCase("KDI");
        if (isJp && isKDDI && isAuSLServiceRunning()) {
        }

        super.onStop();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Every dismissal path passes through here: buttons, Back, cancel and the timer in the
        // terminate dialog. It is the single point where the outcome reaches the listener, and
        // without a listener the outcome is dropped.
        Log.d(TAG, "onDismiss - mWfdDialogId : " + mWfdDialogId + ", mIsContinue = " + mIsContinue);

        if(mListener != null){
            if(mIsContinue) {
                mListener.ok();
            } else {
                mListener.cancel();
            }
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach mWfdDialogId = " + mWfdDialogId);

        // Applies only to the terminate dialog while a display is still connected. If the user
        // never chose OK or Cancel (mIsHome still true), or the keyguard is locked, the setting is
        // written back to on so the connection is kept.
        if(mWfdDialogId == DIALOG_TERMINATE && isWfdConnected()) {
            KeyguardManager kgMgr = (KeyguardManager)mContext.getSystemService(Context.KEYGUARD_SERVICE);
            if(kgMgr.isKeyguardLocked() || mIsHome) {
                enableWifiDisplay(true);
            }
        }

        // Clears the flag for an auto-connect dialog that is detached with no active connection,
        // so the fragment does not keep a continue state for a connection that does not exist.
        if(mIsContinue && mWfdDialogId == DIALOG_AUTO_CONNECT && !isWfdConnected()) {
            mIsContinue = false;
        }

        super.onDetach();
    }

    /**
     * Opens the named preferences file in private mode (0), writes one boolean and commits
     * synchronously. The value is on disk when this returns, and the call blocks on the write.
     */
    public void writePreference(Context context, String fileName, String strKeyPrefDefName, boolean val) {
        SharedPreferences settings = context.getSharedPreferences(fileName, 0);
        SharedPreferences.Editor settingsEditor = settings.edit();
        settingsEditor.putBoolean(strKeyPrefDefName, val);
        settingsEditor.commit();
    }

    /**
     * Builds the progress dialog shown during a connection attempt. It has only a Cancel button.
     * mIsContinue is set to true while the dialog is built, so any dismissal that no cancel action
     * intercepts reports ok().
     */
    private AlertDialog createAutoConnectDialog() {

        Log.d(TAG, "createAutoConnectDialog");

        final AlertDialog autoConnectDialog =
            new AlertDialog.Builder(getActivity()).create();
        final View bodyView = getActivity().getLayoutInflater().inflate(R.layout.wfd_auto_connect_dialog, null);

        // The regional flag replaces the device-name title with a fixed title, so mDeviceName is
        // unused in that case.
        if(CHINA_WLAN) {
            autoConnectDialog.setTitle(R.string.wfd_settings_title_chn);
        } else {
            autoConnectDialog.setTitle(getString(R.string.wfd_auto_connect_title, mDeviceName));
        }
        autoConnectDialog.setView(bodyView);

        //Animation.
        autoConnectDialog.setOnShowListener(new DialogInterface.OnShowListener()

        {
            @Override
                public void onShow(DialogInterface dialog) {
                    // Looks the image up once the dialog is showing, because its content view is
                    // only installed by then. A null view skips the animation but still takes the
                    // wake lock.
                    ImageView aniImg = autoConnectDialog.findViewById(R.id.wfd_background_view);
                    if( aniImg != null ){
                        aniImg.setBackgroundResource(R.drawable.wfd_auto_connect_animation);
                        AnimationDrawable frameAnimation = (AnimationDrawable) aniImg.getBackground();
                        frameAnimation.start();
                    }


                    // Runs on every show, so a dialog shown again takes a new lock. Each lock
                    // still expires on its own timeout.
                    setWakeLock();
                }
        });
        
        mIsContinue = true;
        Log.d(TAG, "createAutoConnectDialog mIsContinue = " + mIsContinue);

        // The only button of this dialog. There is no positive action, because success is reported
        // through the flag set just above.
        autoConnectDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dlg_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG, "createAutoConnectDialog onClick dlg_cancel");
                    // Clearing the flag before dismiss is what makes onDismiss call cancel()
                    // instead of ok().
                    mIsContinue = false;

                    dialog.dismiss();
                }
        });
        return autoConnectDialog;
    }

    /**
     * The timeout passed to acquire is 90,000 ms, so after 90 s the system releases the lock even
     * if the dialog is still open. SCREEN_BRIGHT_WAKE_LOCK keeps the screen on and bright until
     * then.
     */
    private void setWakeLock() {
        mWakeLock = ((PowerManager)mContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);

        mWakeLock.acquire(90000);

        Log.d(TAG, "WfdPicker WakeLock...this will be released automatically 90 secs after...");
    }

    /**
     * Shared builder for codes 13, 37 and 28. A code not matched below leaves the dialog with a
     * title but no message.
     */
    private AlertDialog createErrorHandlingDialog(final int nErrorType) {
        Log.d(TAG, "createErrorHandlingDialog << " + nErrorType);

        final AlertDialog connectFailedDialog =
            new AlertDialog.Builder(getActivity()).create();

            if( CHINA_WLAN ) {
                connectFailedDialog.setTitle(R.string.wfd_settings_title_chn);
            } else {
                connectFailedDialog.setTitle(R.string.wfd_settings_title);
            }	

            if( nErrorType == DIALOG_ERROR_CONNECT_FAILED ) {
                connectFailedDialog.setMessage(getString(R.string.wfd_settings_connection_fail));
            } else if( nErrorType == DIALOG_ERROR_NETWORK_FAILED ) {
                connectFailedDialog.setMessage(getString(R.string.wfd_settings_network_fail));
            } else if( nErrorType == DIALOG_INVALID_HDCP_KEY ) {
                connectFailedDialog.setMessage(getString(R.string.wfd_settings_unable_to_start_screen_mirroring_because_of_a_hardware_issue));
            }

            // The OK button only dismisses and changes neither settings nor mIsContinue. onDismiss
            // therefore reports cancel() unless setContinue changed the flag.
            connectFailedDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dlg_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "createErrorHandlingDialog ok is clicked..");
                        dialog.dismiss();
                    }
            });

        return connectFailedDialog;
    }

    /**
     * Builds every remaining dialog type. Each case sets the message, sometimes replaces the
     * title, and adds buttons whose handlers change settings and mIsContinue before dismissing. A
     * code with no case gets a titled dialog with no message or buttons.
     */
    private AlertDialog createWfdDialog(final int dlgNum) {
        Log.d(TAG, "createWfdDialog << " + dlgNum);

        final AlertDialog wfdDialog =
            new AlertDialog.Builder(getActivity()).create();

        if( CHINA_WLAN ) {
            wfdDialog.setTitle(R.string.wfd_settings_title_chn);
        } else {
            wfdDialog.setTitle(getString(R.string.wfd_settings_title));
        }
        // Keeps the dialog cancelable, so touches outside it or other cancel routes reach
        // onCancel.
        wfdDialog.setCancelable(true);

        switch (dlgNum)
        {
              // Terminate confirmation. OK disconnects the active display and any DLNA device.
              // Cancel keeps wireless display enabled.
              case DIALOG_TERMINATE:
                {
                    wfdDialog.setMessage(getString(R.string.wfd_settings_terminates));
                    wfdDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dlg_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "terminate's OK is clicked...");
                            // Tells onDetach that the user has decided, so it does not turn the
                            // display back on unless the keyguard is locked.
                            mIsHome = false;

                            //disconnect wfd...
                            WifiDisplayStatus displayStatus = mDisplayManager.getWifiDisplayStatus();
                            // Disconnects only when a display is actually connected. Connecting or
                            // idle states are left alone.
                            if (displayStatus.getActiveDisplayState() == WifiDisplayStatus.DISPLAY_STATE_CONNECTED) {
                                mDisplayManager.disableWifiDisplay();
                            }

                            // Queries the DLNA state reflectively. If that lookup fails it returns
                            // false and the disconnect request is skipped.
                            if (isDLNADeviceConnected()) {
                                disconnectDLNA();
                            }
                            
                            // A 500 ms timer with a 500 ms interval, so onFinish runs once, on the
                            // thread that started the timer, about half a second after OK.
                            new CountDownTimer(500, 500) {
                                @Override
                                public void onTick(long millisUntilFinished) {

                                }

                                @Override
                                public void onFinish() {

                                    // Skips the disconnect sound when the ringer is silent or
                                    // vibrate, or the system stream volume is zero.
                                    if( isAudioSilent() ) {
                                        Log.i(TAG, "Silent mode or volume is zero");
                                    }
                                    else {
                                        // A pool with at most 4 simultaneous streams, on the
                                        // stream type returned for STREAM_NOTIFICATION, with
                                        // source quality 0.
                                        SoundPool buttonSoundPool = new SoundPool(4, SamsungAudioManager.stream(AudioManager.STREAM_NOTIFICATION), 0);
                                        // Play the sound once it has loaded.
                                        buttonSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                                            @Override
                                            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                                // Playback happens only from the load-complete
                                                // callback, at full volume on both channels, with no
                                                // loop, at normal rate.
                                                buttonSoundPool.play(mCurrentSoundID,	// soundID
                                                        1.0f,  	// leftVolume (range = 0.0 to 1.0)
                                                        1.0f,  	// rightVolume (range = 0.0 to 1.0)
                                                        1,    	// priority (currently ignored)
                                                        0,    	// loop
                                                        1.0f);  // playback rate (1.0 = normal playback, range 0.5 to 2.0)
                                            }
                                        });
                                        // Stores the ID that the callback passes to play. The
                                        // callback is delivered later through the looper, so the
                                        // ID is already assigned when it runs.
                                        mCurrentSoundID = buttonSoundPool.load(mContext.getApplicationContext(), R.raw.allshare_disconnect, 1);
                                    }
                                    
                                    dialog.dismiss();
                                }

                                private boolean isAudioSilent() {
                                    AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                                    int ringerMode = audioManager.getRingerMode();
                                    int systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);

                                    // Example: a vibrate ringer with system volume 5 gives true,
                                    // and so does a normal ringer with volume 0. Only a normal
                                    // ringer with a non-zero volume plays the sound.
                                    if ((systemVolume == 0) || (ringerMode != AudioManager.RINGER_MODE_NORMAL)) {
                                        return true;
                                    }
                                    return false;
                                }
                            }.start();

                            // Turns the global setting off and dismisses at once, before the timer
                            // fires. mIsContinue is not touched, so onDismiss reports cancel()
                            // unless setContinue changed it.
                            enableWifiDisplay(false);
                            dialog.dismiss();
                        }
                    });
                    wfdDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dlg_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "Cancel is clicked...");
                            // Clears mIsHome so onDetach skips its own re-enable, then writes the
                            // setting back to on directly.
                            mIsHome = false;
                            enableWifiDisplay(true);
                            dialog.dismiss();
                        }
                    });
                }
                break;
              // A plain failure notice. OK only dismisses and changes no setting.
              case DIALOG_ERROR_CONNECTION_FAILED:
                {
                    wfdDialog.setMessage(getString(R.string.wfd_settings_connection_fail));
                    wfdDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dlg_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "OK is clicked..");
                                dialog.dismiss();
                            }
                    });
                }
                break;
              // Tells the user wireless display has been turned off. OK only dismisses.
              case DIALOG_ERROR_CONNECT_DISCON:
                {
                    wfdDialog.setMessage(getString(R.string.wfd_settings_has_been_disabled));
                    wfdDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dlg_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "OK is clicked..");
                                dialog.dismiss();
                            }
                    });
                }
                break;
              // P2P conflict. Enable asks the platform to remove the current P2P group and reports
              // ok(). Cancel turns wireless display off and reports cancel().
              case DIALOG_P2P_BUSY:
                {
                    if( CHINA_WLAN ) {
                        wfdDialog.setMessage(getString(R.string.wfd_settings_cannot_proceed_cause_p2p_busy_chn));
                    } else {
                        wfdDialog.setMessage(getString(R.string.wfd_settings_cannot_proceed_cause_p2p_busy));
                    }
                    // Replaces the title set at the top of the method, whatever the regional flag
                    // chose.
                    wfdDialog.setTitle(getString(R.string.wfd_start_allshare));
                    wfdDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dlg_enable), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG,"OK is clicked...");
                            mIsContinue = true;
                            removeGroupP2p();
                            dialog.dismiss();
                        }
                    });
                    wfdDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dlg_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "Cancel is clicked...");
                            enableWifiDisplay(false);
                            dialog.dismiss();
                        }
                    });
                }
                break;
              // Restart notice. OK is the only way out, because the key listener swallows Back for
              // this code.
              case DIALOG_RESTART:
                {
                    if( CHINA_WLAN ) {
                        wfdDialog.setMessage(getString(R.string.wfd_settings_restart_chn));
                    } else {
                        wfdDialog.setMessage(getString(R.string.wfd_settings_restart));
                    }
                    wfdDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dlg_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "OK is clicked...");
                            dialog.dismiss();
                        }
                    });
                }
                break;
              // Uses the same hardware-issue message as the error builder, with a single OK button
              // that only dismisses.
              case DIALOG_INVALID_HDCP_KEY:
                {
                    wfdDialog.setMessage(getString(R.string.wfd_settings_unable_to_start_screen_mirroring_because_of_a_hardware_issue));

                    wfdDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dlg_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG,"OK is clicked..");
                            dialog.dismiss();
                        }
                    });
                }
                break;
                // HDMI conflict. Both the title and the message are replaced, and the only button
                // turns wireless display off.
                case DIALOG_HDMI_BUSY:
                {
                    wfdDialog.setTitle(getString(R.string.wfd_settings_disconnect_hdmi_cable));
                    wfdDialog.setMessage(getString(R.string.wfd_settings_unable_to_start_screen_mirroring_and_disconnect_hdmi_cable));


                    wfdDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dlg_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "OK is clicked...");
                            enableWifiDisplay(false);
                            dialog.dismiss();
                        }
                    });
                }
                break;
                // Soft AP conflict. Enable switches the access point off and reports ok(). Cancel
                // turns wireless display off.
                case DIALOG_HOTSPOT_BUSY:
                {

                    wfdDialog.setTitle(getString(R.string.wfd_start_allshare));

                    wfdDialog.setMessage(getString(R.string.wfd_settings_cannot_proceed_cause_hotspot_busy));


                    wfdDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dlg_enable), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "OK is clicked...");
                            mIsContinue= true;
                            setHotspotOff();
                            dialog.dismiss();
                        }
                    });
                    wfdDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dlg_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "Cancel is clicked...");
                            enableWifiDisplay(false);
                            dialog.dismiss();
                        }
                    });
                }
                break;
                // Update prompt. OK only dismisses, while Cancel sends the update-input broadcast
                // and then dismisses.
                case DIALOG_DONGLE_UPDATE:
                {
                    wfdDialog.setMessage(getString(R.string.wfd_settings_update_dongle));
                    wfdDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dlg_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "OK is clicked...");
                            dialog.dismiss();
                        }
                    });
                    wfdDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dlg_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Log.d(TAG, "Cancel is clicked...");

                            sendIntentToNative();

                            dialog.dismiss();
                        }
                    });
                }
                    break;
                // Disconnect notice with one OK button, which only dismisses.
                case DIALOG_DISCONNECT_NO_BUSY:
                {
                    wfdDialog.setMessage(getString(R.string.wfd_settings_terminates_no_busy));
                    wfdDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dlg_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "OK is clicked..");
                            dialog.dismiss();
                        }
                    });
                }
                    break;
                // Conflict with another running mirroring app. The message is built with
                // String.format, using a second string resource as its argument.
                case DIALOG_SIDE_SYNC_RUNNING:
                    {
                        wfdDialog.setMessage(String.format(getString(R.string.wfd_settings_sidesync_running), getResources().getString(R.string.wfd_settings_sidesync_title)));
                        wfdDialog.setTitle(getString(R.string.wfd_start_allshare));

                        // The negative button is registered before the positive one. AlertDialog
                        // places buttons by role, not by registration order.
                        wfdDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dlg_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "Cancel is clicked...");
                                enableWifiDisplay(false);
                                dialog.dismiss();
                            }
                        });
                        wfdDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dlg_enable), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "Proceed is clicked...");
                                // stop sidesync source and sink services
                                if (isSideSyncConnected()) {
                                    Intent sideSyncFirst = new Intent("com.sec.android.sidesync.source.action.STOP_SERVICE");
                                    sideSyncFirst.putExtra("REASON", "CAST_START");
                                    mContext.sendBroadcast(sideSyncFirst);

                                    Intent sideSyncSecond = new Intent("com.sec.android.sidesync.sink.action.STOP_SERVICE");
                                    sideSyncSecond.putExtra("REASON", "CAST_START");
                                    mContext.sendBroadcast(sideSyncSecond);
                                }

                                // finish sidesync app
                                Intent finishSideSyncIntent = new Intent("com.sec.android.sidesync.action.FINISH_SIDESYNC_APP");
                                finishSideSyncIntent.putExtra("FINISH_SIDESYNC_APP_REASON", "BY_SETTINGS_TETHERING");
                                mContext.sendBroadcast(finishSideSyncIntent);
                                // Reports ok() through onDismiss without waiting for the other app
                                // to stop.
                                mIsContinue = true;
                                dialog.dismiss();
                            }
                        });
                    }
                    break;
                // Playback limitation notice. OK turns wireless display off only when no display
                // is connected, so a running session is left alone.
                case DIALOG_LIMITED_PLAYBACK:
                    {
                        wfdDialog.setMessage(String.format(getString(R.string.wfd_settings_enable_fhd), getResources().getString(R.string.wfd_fhdstate_title)));

                        wfdDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dlg_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "OK is clicked..");
                                if(!isWfdConnected()) {
                                    enableWifiDisplay(false);
                                }
                                dialog.dismiss();
                            }
                        });
                    }
                    break;
                // Recording limitation notice with its own title. The OK handling is the same as
                // for limited playback.
                case DIALOG_LIMITED_RECORDING:
                    {
                        wfdDialog.setTitle(getString(R.string.wfd_unable_record_title));
                        wfdDialog.setMessage(String.format(getString(R.string.wfd_settings_recording_fhd), getResources().getString(R.string.wfd_fhdstate_title)));

                        wfdDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dlg_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "OK is clicked..");
                                if(!isWfdConnected()) {
                                    enableWifiDisplay(false);
                                }
                                dialog.dismiss();
                            }
                        });
                    }
                    break;
                // Power-saving conflict. Enable shows a short toast, reports ok() and writes mode
                // 0 through setPowerSavingMode. Cancel turns wireless display off.
                case DIALOG_POWER_SAVING_MODE_ENABLED:
                    {
                        wfdDialog.setTitle(getString(R.string.wfd_start_allshare));
                        wfdDialog.setMessage(getString(R.string.wfd_power_saving_confirmation));

                        wfdDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dlg_enable), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "OK is clicked...");
                                Toast.makeText(mContext.getApplicationContext(), getResources().getText(R.string.wfd_power_saving_mode_disabled), Toast.LENGTH_SHORT).show();
                                mIsContinue= true;
                                setPowerSavingMode(0);
                                dialog.dismiss();
                            }
                        });
                        wfdDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dlg_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "Cancel is clicked...");
                                enableWifiDisplay(false);
                                dialog.dismiss();
                            }
                        });

                    }
                    break;

                // Conflict reported under DIALOG_OXYGEN_ENABLED. Enable calls setOxygenOff and
                // reports ok(). Cancel turns wireless display off.
                case DIALOG_OXYGEN_ENABLED:
                {
                    wfdDialog.setMessage(getString(R.string.wfd_settings_cannot_proceed_cause_oxygen_enabled));
                    wfdDialog.setTitle(getString(R.string.wfd_start_allshare));
                    wfdDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dlg_enable), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "OK is clicked...");
                            mIsContinue = true;
                            setOxygenOff();
                            dialog.dismiss();
                        }
                    });
                    wfdDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dlg_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "Cancel is clicked...");
                            enableWifiDisplay(false);
                            dialog.dismiss();
                        }
                    });

                }
                break;
        }

        return wfdDialog;
    }
    

    /**
     * Sends a broadcast carrying the address from getDLNADeviceAddress under the extra
     * "ipAddress". If the reflective lookup fails, the address is null and the broadcast is still
     * sent.
     */
    private void disconnectDLNA() {
        Log.d(TAG, "disconnectDLNA");
        Intent dlnaIntent = new Intent("com.sec.android.screensharing.DLNA_DISCONNECTION_REQUEST");
        String ipAddress = getDLNADeviceAddress();
        dlnaIntent.putExtra("ipAddress", ipAddress);
        mContext.sendBroadcast(dlnaIntent);
        Log.d(TAG, "send Intent DLNA_DISCONNECTION_REQUEST : IPAddress = "+ ipAddress);
    }

    /**
     * Calls the method reflectively on the cached DisplayManager. If the method is missing or the
     * call fails, this only logs and returns null. Any other exception, including one thrown
     * inside the method, lands in the last catch.
     */
    private String getDLNADeviceAddress() {
        try {
            Class<?> c = Class.forName("android.hardware.display.DisplayManager");
            Method m = c.getMethod("getDLNADeviceAddress");
            return (String)m.invoke(mDisplayManager);
        } catch(ClassNotFoundException e) {
            Log.e(TAG, "ClassNotFoundException : " + e);
        } catch(NoSuchMethodException e) {
            Log.e(TAG, "NoSuchMethodException : " + e);
        } catch(IllegalAccessException e) {
            Log.e(TAG, "IllegalAccessException : " + e);
        } catch(Exception e) {
            Log.e(TAG,"Exception : " + e);
        }
        return null;
    }

    /**
     * Same reflective pattern as above. Any failure counts as not connected and returns false.
     */
    private boolean isDLNADeviceConnected() {
        try {
            Class<?> c = Class.forName("android.hardware.display.DisplayManager");
            Method m = c.getMethod("isDLNADeviceConnected");
            return (Boolean)m.invoke(mDisplayManager);
        } catch(ClassNotFoundException e) {
            Log.e(TAG, "ClassNotFoundException : " + e);
        } catch(NoSuchMethodException e) {
            Log.e(TAG, "NoSuchMethodException : " + e);
        } catch(IllegalAccessException e) {
            Log.e(TAG, "IllegalAccessException : " + e);
        } catch(Exception e) {
            Log.e(TAG,"Exception : " + e);
        }
        return false;
    }

    /**
     * Sends a bare broadcast with no extras. Both the update dialog's Cancel button and the Back
     * key use it.
     */
    private void sendIntentToNative() {
        Log.d(TAG, "sendIntentToNative");
        Intent intent = new Intent("android.intent.action.WIFI_DISPLAY_UPDATE_INPUT_FROM_APP");
        mContext.sendBroadcast(intent);
    }

    /**
     * Opens a new P2P channel on the main looper on every call and requests removal of the current
     * group. The callbacks are empty, so the dialog neither waits for nor reports the result. A
     * null manager skips the request.
     */
    private void removeGroupP2p() {
        WifiP2pManager p2pManager = (WifiP2pManager)mContext.getSystemService(Context.WIFI_P2P_SERVICE);
        if (p2pManager != null) {
            WifiP2pManager.Channel channel = p2pManager.initialize(mContext, mContext.getMainLooper(), null);
            p2pManager.removeGroup(channel, new WifiP2pManager.ActionListener() {
                public void onSuccess() {
                }public void onFailure(int reason) {}
            });
        }
    }

    /**
     * Passing a null configuration together with false asks WifiManager to turn the soft access
     * point off. A null manager makes this a no-op.
     */
    private void setHotspotOff() {
        WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifiManager.setWifiApEnabled(null, false);
        }
    }

    /**
     * Asks WifiManager to turn IBSS mode off. A null manager makes this a no-op.
     */
    private void setOxygenOff() {
        WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifiManager.setWifiIBSSEnabled(false);
        }
    }

    /**
     * Works in two steps. First it derives a flag from the settings app's metadata, which is only
     * logged. Then it resolves the global key name for low power mode by reflection, writes mode
     * under it, and broadcasts the change to the current user.
     */
    private void setPowerSavingMode(int mode){
        String definePowersavingMode = null;
        boolean zeroSettingsConcept = false;

        try {
            PackageManager pm = mContext.getPackageManager();
            if(pm != null){
                ApplicationInfo app = pm.getApplicationInfo("com.android.settings", PackageManager.GET_META_DATA);
                Bundle bundle = app.metaData;

                Log.d(TAG, "Metadata value : " + bundle.getString("settings_apk_name", "none"));
                // The flag becomes true only when the metadata value equals the string compared
                // here. A missing package or missing metadata falls into the catch, which leaves
                // it false.
                if(bundle.getString("settings_apk_name", "none").equals("SecSettings2")){
                    zeroSettingsConcept = true;
                }
            }
        } catch(Exception e) {
            Log.d(TAG, "Cannot get Metadata value", e);
            zeroSettingsConcept = false;
        }
        Log.d(TAG, "setPowerSavingMode zeroSettingsConcept=" + zeroSettingsConcept);

        try {
            Class<?> c = Class.forName("android.provider.Settings");
            // The instance is passed to Field.get, which ignores its argument for a static field,
            // so the key name comes from Settings.Global.LOW_POWER_MODE.
            Object obj = c.newInstance();

            Class<?> c_global = Class.forName("android.provider.Settings$Global");
            Field f = c_global.getField("LOW_POWER_MODE");
            Log.d(TAG, "powersaving field = " + f);
            definePowersavingMode = (String) f.get(obj);

        } catch(ClassNotFoundException e) {
            e.printStackTrace();
        } catch(IllegalAccessException e) {
            e.printStackTrace();
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "definePowersavingMode = " + definePowersavingMode);
            
        // Writes mode (0 from the power-saving dialog) under the resolved key name, then sends the
        // change broadcast with the extra changed set to "true".
        Settings.Global.putInt(mContext.getContentResolver(), definePowersavingMode , mode);  
        Intent intent = new Intent("com.samsung.settings.POWERSAVING_CHANGED");
        intent.putExtra("changed", "true" );
        mContext.sendBroadcastAsUser(intent, UserHandle.CURRENT);
    }

    /**
     * Writes only the global WIFI_DISPLAY_ON setting, 1 for on and 0 for off. Nothing else is
     * started or stopped here, and no change is made to mIsContinue.
     */
    private void enableWifiDisplay(boolean mode) {
        Log.d(TAG, "enableWifiDisplay enable=" + mode);
        if(mode)
            Settings.Global.putInt(mContext.getContentResolver(), Settings.Global.WIFI_DISPLAY_ON , 1);
        else{
            Settings.Global.putInt(mContext.getContentResolver(), Settings.Global.WIFI_DISPLAY_ON , 0);
        }
    }

    /**
     * Returns true only for DISPLAY_STATE_CONNECTED. A connecting or idle display counts as not
     * connected.
     */
    private boolean isWfdConnected() {
        WifiDisplayStatus displayStatus = mDisplayManager.getWifiDisplayStatus();
        if (displayStatus.getActiveDisplayState() == WifiDisplayStatus.DISPLAY_STATE_CONNECTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads a system setting with default 0 when it is absent. Any non-zero value counts as
     * connected.
     */
    private boolean isSideSyncConnected() {
        if (Settings.System.getInt(mContext.getContentResolver(), "sidesync_source_connect", 0) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Fetches every running service, with Integer.MAX_VALUE as the limit, and stops at the first
     * whose class name contains the given string. An empty list returns false.
     */
    private boolean isAuSLServiceRunning() {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        boolean isRunning = false;
        for (int i = 0; i < services.size(); i++) {
            if (services.get(i).service.getClassName().contains("com.sec.kddi.ausharelink.service")) {
                isRunning = true;
                Log.d(TAG, "isAuSLServiceRunning");
                break;
            }
        }
        return isRunning;
    }
}
