/*
 * Turns the device's last known network fix into a city name with the platform Geocoder, then
 * stores the coordinates and the city in PrefsStore, where getLocation prefers them over an
 * IP-based location. One call to load does the whole job synchronously. The Geocoder lookup can
 * block. Its IOException is logged, and nothing is saved.
 */
package com.brivanix.shadowsocks;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;

import com.brivanix.shadowsocks.util.PrefsStore;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Resolves the city of the device's last known location with the platform Geocoder and saves both.
 */
public class CityLocationLoader {
    private final Context context;

    public CityLocationLoader(Context context) {
        this.context = context;
    }

    /**
     * Saves nothing without a location permission, a fix or an address.
     */
    public void load() {
        // Either location permission is enough; the method returns here only when both fine and
        // coarse are denied.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the network provider's cached fix is read and no new fix is requested, so a device
        // without one saves nothing.
        Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location == null) {
            return;
        }
        try {
            // At most one address is asked for, and its locality comes in the language of the
            // default locale.
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                // Coordinates and city are saved together, so a fix with no address leaves any
                // earlier saved values untouched.
                PrefsStore.saveLocation(context, location.getLatitude(), location.getLongitude());
                PrefsStore.saveCityName(context, addresses.get(0).getLocality());
            }
        } catch (IOException e) {
            ShadowsocksApplication.handleException(e);
        }
    }
}
