/*
 * Stand-in for the Baidu location SDK (not served by any registry): one fix of the device,
 * with the city and the place name that the client found for it.
 */
package com.baidu.location;

public class BDLocation {
    private final double latitude;
    private final double longitude;
    private final String city;
    private final String locationDescribe;

    BDLocation(double latitude, double longitude, String city, String locationDescribe) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.city = city;
        this.locationDescribe = locationDescribe;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCity() {
        return city;
    }

    /** The place in words, such as "在北京天安门附近"; null when no place was found. */
    public String getLocationDescribe() {
        return locationDescribe;
    }
}
