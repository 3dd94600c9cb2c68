/*
 * Robolectric checks of the weather panel in SplashActivity, driven by the forecast JSON cached in
 * PrefsStore. One test loads a cache, changes it and sends "weather_success_action" to make the
 * panel reload. It then sends "weather_fail_action" to stop the spinner and show a toast. Another
 * test shows that a cache lacking sections keeps the spinner on. The last calls the
 * pull-to-refresh handler so a fetch from StubServer replaces the cache.
 */
package com.brivanix.shadowsocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivanix.shadowsocks.activity.SplashActivity;
import com.brivanix.shadowsocks.util.PrefsStore;
import com.brivanix.vpn4.R;
import com.bestgo.adsplugin.ads.AdHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherFragmentTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Only the current temperature varies. There is one hourly and one daily entry, and humidity
     * 0.657 and visibility 0 feed the 65% and None checks.
     */
    private static String forecast(double temperature) {
        return "{\"currently\":{\"summary\":\"Fog\",\"icon\":\"fog\",\"temperature\":" + temperature
                + ",\"humidity\":0.657,\"visibility\":0},\"hourly\":{\"data\":[{\"temperature\":1}]},"
                + "\"daily\":{\"data\":[{\"temperatureMin\":-6.5,\"temperatureMax\":2.9}]}}";
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static SwipeRefreshLayout refreshLayout(Activity activity) {
        return (SwipeRefreshLayout) activity.findViewById(R.id.refreshLayout);
    }

    @Test
    public void showsTheCacheAndReloadsOnBroadcasts() {
        PrefsStore.saveWeatherJson(context, forecast(-3.8));
        PrefsStore.saveCityName(context, "Oslo");
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.data_layout).getVisibility());
        assertFalse(refreshLayout(activity).isRefreshing());
        // Temperatures are cut toward zero, not rounded: -3.8 shows as -3° here, and 21.7 below as
        // 21°.
        assertEquals("-3°", text(activity, R.id.today_weather_temp));
        // 0.657 is 65.7%, which shows as 65%.
        assertEquals("65%", text(activity, R.id.humidity_text));
        assertEquals("None", text(activity, R.id.visibility_text));
        assertEquals("-6°", text(activity, R.id.today_weather_min));
        assertEquals("Oslo", text(activity, R.id.city));

        PrefsStore.saveWeatherJson(context, forecast(21.7));
        context.sendBroadcast(new Intent("weather_success_action"));
        // Delivers the broadcast to the receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("21°", text(activity, R.id.today_weather_temp));

        // A second load with the ad ready keeps one ad, and a daily section without days still shows.
        AdHelper.getInstance(context).loadNative(1);
        // Removing the only day leaves "data":[].
        PrefsStore.saveWeatherJson(context, forecast(5).replace("{\"temperatureMin\":-6.5,\"temperatureMax\":2.9}", ""));
        context.sendBroadcast(new Intent("weather_success_action"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.adView)).getChildCount());
        assertEquals("5°", text(activity, R.id.today_weather_temp));

        // Set by hand so that the fail broadcast's clearing of it can be seen.
        refreshLayout(activity).setRefreshing(true);
        context.sendBroadcast(new Intent("weather_fail_action"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(refreshLayout(activity).isRefreshing());
        assertEquals(context.getString(R.string.fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheMissingASectionKeepsTheSpinner() {
        // This cache has only currently, with no hourly or daily section.
        PrefsStore.saveWeatherJson(context, "{\"currently\":{\"temperature\":3}}");
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.data_layout).getVisibility());
        assertTrue(refreshLayout(activity).isRefreshing());
    }

    @Test
    public void pullToRefreshFetchesAsTheUser() throws Exception {
        StubServer.start();
        // A cached 99° that the final check expects the fetch to replace.
        PrefsStore.saveWeatherJson(context, forecast(99));
        PrefsStore.saveIpLocation(context, 52.52, 13.405);
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // SwipeRefreshLayout keeps its listener in the private field mListener. No swipe is
        // simulated, so calling the listener directly runs what a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refreshLayout(activity))).onRefresh();
        // The refresh action, not the plain success one, is expected when the fetch comes from the
        // user.
        TestSupport.awaitBroadcast("weather_refresh_action");
        assertEquals(context.getString(R.string.refresh_uccess), ShadowToast.getTextOfLatestToast());
        assertNotEquals("99°", text(activity, R.id.today_weather_temp));
    }
}
