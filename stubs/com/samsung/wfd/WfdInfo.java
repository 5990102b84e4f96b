/*
 * Stand-in for the device framework's WfdInfo: the Wi-Fi display that the "wfd" service is coupled
 * with.
 */
package com.samsung.wfd;

public class WfdInfo {
    public String coupledDeviceAddress;
    public String deviceName;
}
