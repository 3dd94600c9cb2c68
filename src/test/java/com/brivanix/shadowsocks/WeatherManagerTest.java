package com.brivanix.shadowsocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.brivanix.shadowsocks.util.PrefsStore;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertTrue(PrefsStore.isWeatherRequesting(context));
        TestSupport.awaitBroadcast("weather_success_action");
        assertEquals(3, JsonParser.parseString(PrefsStore.getWeatherJson(context)).getAsJsonObject()
                .getAsJsonObject("daily").getAsJsonArray("data").size());
        assertEquals("Berlin", PrefsStore.getCityName(context));
        assertFalse(PrefsStore.isWeatherRequesting(context));
    }
}
