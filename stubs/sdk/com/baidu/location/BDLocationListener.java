/*
 * Stand-in for the Baidu location SDK (not served by any registry): what a LocationClient tells.
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);

    void onConnectHotSpotMessage(String connectWifiMac, int hotSpotState);
}
