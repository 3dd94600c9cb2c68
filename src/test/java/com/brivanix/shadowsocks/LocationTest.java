/*
 * Robolectric tests of locating. They cover the IP path when the service is asked to request
 * weather, the device-fix path that names the city by default locale, a fix that is saved without
 * a city lookup or weather request, and CityLocationLoader's permission check. Each test starts
 * the stub server first and restores the default locale afterwards, because some tests change the
 * JVM-wide locale. setFix grants fine location, enables location and the provider, and simulates a
 * fix so that getLastKnownLocation returns it.
 */
package com.brivanix.shadowsocks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.brivanix.shadowsocks.service.MyLocationService;
import com.brivanix.shadowsocks.util.PrefsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * Robolectric gives each test a fresh application, so saved preferences do not carry over
     * between tests.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Captured at construction, before any test changes it, so the After method can put it back.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private void setFix(String provider, double latitude, double longitude) {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(provider, true);
        shadowOf(manager).simulateLocation(location);
    }

    @Test
    public void requestLocatesByIpAndAsksForWeather() throws Exception {
        // No fix and no permission are set, and the test expects the IP lookup's city and
        // coordinates followed by a weather broadcast.
        Robolectric.buildService(MyLocationService.class, new Intent().putExtra("request", true))
                .create().startCommand(0, 1);
        TestSupport.awaitBroadcast("weather_success_action");
        assertEquals("Berlin", PrefsStore.getCityName(context));
        assertArrayEquals(new double[]{52.52, 13.405}, PrefsStore.getLocation(context), 1e-9);
    }

    @Test
    public void deviceFixNamesTheCityByLanguage() throws Exception {
        setFix(LocationManager.GPS_PROVIDER, 52.5, 13.4);
        // The city name follows the default locale, so the same fix yields a different locality
        // once the locale is German.
        Locale.setDefault(Locale.ENGLISH);
        Robolectric.buildService(MyLocationService.class).create();
        TestSupport.awaitBroadcast("weather_success_action");
        assertEquals("Berlin", PrefsStore.getCityName(context));
        // Clears the broadcasts recorded during the first run, so the second wait needs a new one.
        shadowOf(context).clearBroadcastIntents();
        Locale.setDefault(Locale.GERMAN);
        Robolectric.buildService(MyLocationService.class).create();
        TestSupport.awaitBroadcast("weather_success_action");
        assertEquals("Mitte", PrefsStore.getCityName(context));
    }

    @Test
    public void failedFixIsSavedButNotLookedUp() throws Exception {
        // The test expects this fix to be stored exactly as given while no city and no weather
        // request time are saved.
        setFix(LocationManager.GPS_PROVIDER, 4.9E-324, 13.4);
        Robolectric.buildService(MyLocationService.class).create();
        // Waits a fixed time instead of for a broadcast, because success here means nothing
        // further is sent, and then runs the queued main-looper work.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Delta 0 works because Double.toString and parseDouble round-trip the values exactly.
        assertArrayEquals(new double[]{4.9E-324, 13.4}, PrefsStore.getLocation(context), 0);
        assertEquals("", PrefsStore.getCityName(context));
        // requestWeather saves the request time before anything else, so the default 0 shows that
        // it never ran.
        assertEquals(0, PrefsStore.getWeatherRequestTime(context));
    }

    /**
     * Robolectric's own Geocoder shadow answers per instance, and the loader makes its own.
     */
    @Implements(Geocoder.class)
    public static class SydneyGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ENGLISH);
            address.setLocality("Sydney");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = SydneyGeocoder.class)
    public void loaderSavesTheGeocodedCityOnlyWithPermission() {
        // No permission has been granted yet, so load returns at the permission check and saves
        // nothing.
        new CityLocationLoader(context).load();
        assertNull(PrefsStore.getLocation(context));
        // The loader reads only the network provider, so the fix has to be set on that provider.
        setFix(LocationManager.NETWORK_PROVIDER, -33.87, 151.21);
        new CityLocationLoader(context).load();
        assertEquals("Sydney", PrefsStore.getCityName(context));
        assertArrayEquals(new double[]{-33.87, 151.21}, PrefsStore.getLocation(context), 1e-9);
    }
}
