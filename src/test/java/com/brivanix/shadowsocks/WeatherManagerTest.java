/*
 * Checks WeatherManager against StubServer; each test starts the server, and later start calls
 * return at once. A request with coordinates must set the requesting flag, then on success cache
 * the forecast cut to the days asked, along with the city and a refresh time, and clear the flag.
 * An out-of-range latitude must fail and cache nothing. A user refresh must be reported once. With
 * no saved location, MyLocationService must be started instead.
 */
package com.brivanix.shadowsocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.brivanix.shadowsocks.service.MyLocationService;
import com.brivanix.shadowsocks.util.PrefsStore;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    @Test
    public void cachesForecastCutToTheDaysAsked() throws Exception {
        WeatherManager.getInstance().requestWeather(52.52, 13.405, context, false, 3, "Berlin");
        // The flag must already be set when the call returns, before any answer arrives.
        assertTrue(PrefsStore.isWeatherRequesting(context));
        TestSupport.awaitBroadcast("weather_success_action");
        // StubServer returns eight daily entries; with 3 days asked, only three remain.
        assertEquals(3, JsonParser.parseString(PrefsStore.getWeatherJson(context)).getAsJsonObject()
                .getAsJsonObject("daily").getAsJsonArray("data").size());
        assertEquals("Berlin", PrefsStore.getCityName(context));
        assertTrue(PrefsStore.getWeatherRefreshTime(context) > 0);
        assertFalse(PrefsStore.isWeatherRequesting(context));
    }

    @Test
    public void userRefreshIsHandedOnToOneRequestOfTheSavedLocation() throws Exception {
        PrefsStore.saveIpLocation(context, 35.69, 139.69);
        WeatherManager.getInstance().setUserRefresh(true);
        // With the user-refresh flag set, this request is expected to broadcast the refresh
        // action. The next one, without setting the flag again, gives the plain success action.
        WeatherManager.requestWeather(context, 5);
        TestSupport.awaitBroadcast("weather_refresh_action");
        WeatherManager.requestWeather(context, 5);
        TestSupport.awaitBroadcast("weather_success_action");
    }

    @Test
    public void errorStatusFailsAndCachesNothing() throws Exception {
        // Latitude 200 is out of range, so StubServer answers 404 and the request is expected to
        // broadcast failure.
        WeatherManager.getInstance().requestWeather(200, 0, context, false, 5, "Nowhere");
        TestSupport.awaitBroadcast("weather_fail_action");
        assertEquals("", PrefsStore.getWeatherJson(context));
        assertFalse(PrefsStore.isWeatherRequesting(context));
    }

    @Test
    public void withoutSavedLocationItLocatesFirst() {
        WeatherManager.refreshWeather(context, true);
        // With no saved location, refreshWeather starts nothing.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        // Unlike refreshWeather above, this starts MyLocationService with the request extra set to
        // true.
        WeatherManager.requestWeather(context, 5);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MyLocationService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("request", false));
    }
}
