/*
 * Stand-in for the device framework's Wi-Fi display service, registered as the "wfd" system service.
 * It holds the session's state for real: 3 and 4 are connecting, 5 is connected, 0 is not connected.
 */
package com.samsung.wfd;

public class WfdManager {
    private int mState;
    private WfdInfo mInfo;
    private boolean mRestart = false;
    private int mRestartOption = 0;

    public WfdManager(int state, WfdInfo info) {
        mState = state;
        mInfo = info;
    }

    public int getWfdState() {
        return mState;
    }

    public WfdInfo getWfdInfo() {
        return mInfo;
    }

    /** Ends the session: not connected, no coupled display. */
    public void setWfdTerminate() {
        mState = 0;
        mInfo = null;
    }

    /** Switching the feature off ends the session. */
    public void setWfdEnabledDialog(boolean enable) {
        if (!enable) {
            setWfdTerminate();
        }
    }

    public void setWfdRestart() {
        mRestart = true;
    }

    public void setWfdRestartOption(int option) {
        mRestartOption = option;
    }

    @Override
    public String toString() {
        return "state=" + mState + " restart=" + mRestart + " restartOption=" + mRestartOption;
    }
}
