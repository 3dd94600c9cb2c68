/*
 * Fetches a forecast over HTTP for a latitude and longitude, keeps at most the asked number of
 * daily entries, and caches the JSON with the city and refresh time in PrefsStore. Every request
 * ends in finish, which clears the requesting flag and sends one broadcast. The static
 * requestWeather reads the saved location and passes it to the instance method, or starts
 * MyLocationService when none is saved. The user-refresh flag is shared state on the single
 * instance: setUserRefresh sets it, and the next static requestWeather consumes it. OkHttp runs
 * the callbacks on its own thread, so the saves and the broadcast happen off the main thread.
 */
package com.brivanix.shadowsocks;

import android.content.Context;
import android.content.Intent;

import com.brivanix.shadowsocks.service.MyLocationService;
import com.brivanix.shadowsocks.util.PrefsStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Fetches the forecast, caches it in PrefsStore and tells the screens by broadcast:
 * "weather_success_action", "weather_refresh_action" after the user's pull, or "weather_fail_action".
 */
public class WeatherManager {
    private static final WeatherManager instance = new WeatherManager();
    /**
     * Set by setUserRefresh, then read and cleared by the static requestWeather; it only changes
     * which success broadcast is sent.
     */
    private boolean userRefresh = false;

    public static WeatherManager getInstance() {
        return instance;
    }

    /**
     * Marks the next request for the saved location as the user's pull to refresh.
     */
    public void setUserRefresh(boolean userRefresh) {
        this.userRefresh = userRefresh;
    }

    /**
     * Requests weather for the saved location and city; with none saved, MyLocationService locates
     * first and then requests it.
     */
    public static void requestWeather(Context context, int days) {
        // The flag is cleared before the branch, so it covers at most one request, even when the
        // no-location branch starts the service instead.
        boolean userRefresh = instance.userRefresh;
        instance.userRefresh = false;
        double[] location = PrefsStore.getLocation(context);
        if (location == null) {
            context.startService(new Intent(context, MyLocationService.class).putExtra("request", true));
        } else {
            instance.requestWeather(location[0], location[1], context, userRefresh, days,
                    PrefsStore.getCityName(context));
        }
    }

    /**
     * Refreshes the weather of the saved location while the refresh setting is on.
     */
    public static void refreshWeather(Context context, boolean refreshSetting) {
        // Both conditions must hold, so with no saved location nothing is requested; a refresh
        // always asks for 5 days.
        if (refreshSetting && PrefsStore.getLocation(context) != null) {
            requestWeather(context, 5);
        }
    }

    public void requestWeather(double latitude, double longitude, final Context context,
                               final boolean userRefresh, final int days, final String city) {
        // The flag and the request time are written before the call goes out, and finish clears
        // the flag again on each path that reaches it.
        PrefsStore.setWeatherRequesting(context, true);
        PrefsStore.saveWeatherRequestTime(context, System.currentTimeMillis());
        String url = "https://api.darksky.net/forecast/YOUR_DARKSKY_KEY/" + latitude + "," + longitude
                + "?units=si&exclude=minutely,flags";
        Request request = new Request.Builder().url(url).build();
        // enqueue returns at once; later, one of onFailure or onResponse runs on an OkHttp thread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                ShadowsocksApplication.handleException(e);
                finish(context, "weather_fail_action");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // A response that is not successful, or whose body fails to parse, keeps this
                // failure action.
                String action = "weather_fail_action";
                if (response.isSuccessful()) {
                    try {
                        JsonObject weather = JsonParser.parseString(response.body().string()).getAsJsonObject();
                        JsonArray daily = weather.getAsJsonObject("daily").getAsJsonArray("data");
                        // Trims from the end by removing index days until only days entries
                        // remain: with 8 entries and days 5, index 5 is removed three times, which
                        // leaves entries 0 to 4.
                        while (daily.size() > days) {
                            daily.remove(days);
                        }
                        // The trimmed JSON is what gets cached. The city and refresh time are
                        // saved only after a successful parse, so a failed request keeps the
                        // previous forecast and city.
                        PrefsStore.saveWeatherJson(context, weather.toString());
                        PrefsStore.saveCityName(context, city);
                        PrefsStore.saveWeatherRefreshTime(context, System.currentTimeMillis());
                        // The action depends on the userRefresh captured when the call was made,
                        // not on the current flag.
                        action = userRefresh ? "weather_refresh_action" : "weather_success_action";
                    } catch (RuntimeException e) {
                        // JSON that does not parse, or has no daily data, is a failure.
                        ShadowsocksApplication.handleException(e);
                    }
                }
                finish(context, action);
            }
        });
    }

    private static void finish(Context context, String action) {
        // The flag is cleared before the broadcast, so a receiver that checks isWeatherRequesting
        // already sees the request as done.
        PrefsStore.setWeatherRequesting(context, false);
        context.sendBroadcast(new Intent(action));
    }
}
