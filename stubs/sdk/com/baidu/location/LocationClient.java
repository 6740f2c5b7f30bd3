/*
 * Stand-in for the Baidu location SDK (not served by any registry): it takes the device's fixes from
 * android.location.LocationManager, finds the city and the place name with Geocoder, and hands each
 * fix to the registered listeners until stop().
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {
    private final Context context;
    private final LocationManager locationManager;
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();

    private final LocationListener deviceListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            BDLocation fix = toBDLocation(location);
            for (BDLocationListener listener : new ArrayList<>(listeners)) {
                listener.onReceiveLocation(fix);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        for (String provider : locationManager.getProviders(true)) {
            if (option.openGps || !LocationManager.GPS_PROVIDER.equals(provider)) {
                // scanSpan is passed as the minimum time between updates, so a span of 0 asks for
                // continuous fixes in this stub. Baidu's client treats 0 as a single fix and
                // ignores spans under 1000 ms.
                locationManager.requestLocationUpdates(provider, option.scanSpan, 0, deviceListener, Looper.getMainLooper());
            }
        }
    }

    public void stop() {
        locationManager.removeUpdates(deviceListener);
    }

    private BDLocation toBDLocation(Location location) {
        String city = null;
        String describe = null;
        if (option.isNeedAddress || option.isNeedLocationDescribe) {
            try {
                List<Address> addresses = new Geocoder(context, Locale.CHINA)
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    String place = address.getFeatureName() != null ? address.getFeatureName() : address.getAddressLine(0);
                    city = option.isNeedAddress ? address.getLocality() : null;
                    describe = option.isNeedLocationDescribe && place != null ? "在" + place + "附近" : null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return new BDLocation(location.getLatitude(), location.getLongitude(), city, describe);
    }
}
