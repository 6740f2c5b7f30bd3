/*
 * Stand-in for the Baidu location SDK (not served by any registry): the options of a LocationClient.
 * The stand-in uses the interval, GPS, and whether to look up the city and the place name; the other
 * setters are accepted and change nothing, since the device's own fixes need none of them.
 */
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy
    }

    int scanSpan;
    boolean openGps;
    boolean isNeedAddress;
    boolean isNeedLocationDescribe;

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    public void setIsNeedLocationDescribe(boolean isNeedLocationDescribe) {
        this.isNeedLocationDescribe = isNeedLocationDescribe;
    }

    public void setLocationMode(LocationMode mode) {
    }

    public void setAddrType(String addrType) {
    }

    public void disableCache(boolean disable) {
    }

    public void setCoorType(String coorType) {
    }

    public void setLocationNotify(boolean notify) {
    }

    public void setIsNeedLocationPoiList(boolean isNeedPoiList) {
    }

    public void setIgnoreKillProcess(boolean ignore) {
    }

    public void SetIgnoreCacheException(boolean ignore) {
    }

    public void setEnableSimulateGps(boolean enable) {
    }
}
