/*
 * Every getter and setter opens the same private file, weather_store, so the values last across
 * runs and all the code shares them. apply() updates the in-memory copy at once and writes to disk
 * later, so a read right after a save sees the new value. Defaults stand in for keys never saved:
 * 0 for times, true for can-request, refresh setting and first enter, -1 for prompt time, and one
 * hour for the refresh period. Location is kept as a "latitude,longitude" string under two keys,
 * the device fix and the IP one, and getLocation merges them.
 */
package com.brivanix.shadowsocks.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the app saves between runs, in one private SharedPreferences file.
 */
public class PrefsStore {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("weather_store", Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor edit(Context context) {
        return prefs(context).edit();
    }

    public static String getWeatherJson(Context context) {
        return prefs(context).getString("weather_json", "");
    }

    public static void saveWeatherJson(Context context, String json) {
        edit(context).putString("weather_json", json).apply();
    }

    public static long getWeatherRequestTime(Context context) {
        return prefs(context).getLong("weather_request_time", 0);
    }

    public static void saveWeatherRequestTime(Context context, long time) {
        edit(context).putLong("weather_request_time", time).apply();
    }

    public static boolean isWeatherRequesting(Context context) {
        // Set true at the start of each weather request and false again in its finish step.
        return prefs(context).getBoolean("weather_requesting", false);
    }

    public static void setWeatherRequesting(Context context, boolean requesting) {
        edit(context).putBoolean("weather_requesting", requesting).apply();
    }

    public static long getWeatherRefreshTime(Context context) {
        return prefs(context).getLong("weather_refresh_time", 0);
    }

    public static void saveWeatherRefreshTime(Context context, long time) {
        edit(context).putLong("weather_refresh_time", time).apply();
    }

    public static boolean canRequestWeather(Context context) {
        // Defaults to true, so weather can be requested until something saves false.
        return prefs(context).getBoolean("can_request_weather", true);
    }

    public static void setCanRequestWeather(Context context, boolean canRequest) {
        edit(context).putBoolean("can_request_weather", canRequest).apply();
    }

    public static String getCityName(Context context) {
        // Blank when no city has been saved; WeatherManager saves the city only after a forecast
        // has parsed.
        return prefs(context).getString("city_name", "");
    }

    public static void saveCityName(Context context, String city) {
        edit(context).putString("city_name", city).apply();
    }

    public static void saveCityId(Context context, int id) {
        edit(context).putInt("city_id", id).apply();
    }

    public static void saveIp(Context context, String ip) {
        edit(context).putString("ip", ip).apply();
    }

    public static void saveLocation(Context context, double latitude, double longitude) {
        // The numbers are written with Double.toString, not a locale format, so the comma is
        // always only the separator: 52.52 and 13.405 become "52.52,13.405".
        edit(context).putString("location", latitude + "," + longitude).apply();
    }

    public static void saveIpLocation(Context context, double latitude, double longitude) {
        edit(context).putString("ip_location", latitude + "," + longitude).apply();
    }

    /**
     * The device's location, else the public IP's; null when neither is saved.
     */
    public static double[] getLocation(Context context) {
        // ip_location is read only as the default for location, so a saved device fix always wins.
        String location = prefs(context).getString("location", prefs(context).getString("ip_location", ""));
        if ("".equals(location)) {
            return null;
        }
        // Splitting "52.52,13.405" gives two parts that parse back to the same doubles.
        String[] parts = location.split(",");
        return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    public static void setAutoLocateSuccess(Context context, boolean success) {
        edit(context).putBoolean("auto_locate_success", success).apply();
    }

    public static void saveLocationTime(Context context, long time) {
        edit(context).putLong("location_time", time).apply();
    }

    /**
     * True only the first time it is asked.
     */
    public static boolean isFirstEnter(Context context) {
        // Every call writes false, so only the very first call returns the true default.
        boolean first = prefs(context).getBoolean("first_enter", true);
        edit(context).putBoolean("first_enter", false).apply();
        return first;
    }

    /**
     * -1 means no prompt time has been saved.
     */
    public static long getPromptTime(Context context) {
        return prefs(context).getLong("prompt_time", -1);
    }

    public static void saveBallShowTime(Context context, long time) {
        edit(context).putLong("ball_show_time", time).apply();
    }

    /**
     * A tap is the only thing that removes the ball, so the removal time is the last tap's time.
     */
    public static void saveBallClickTime(Context context, long time) {
        edit(context).putLong("ball_click_time", time).apply();
    }

    public static long getRemovingTime(Context context) {
        // Reads the click key, so it returns 0 until a tap has been saved.
        return prefs(context).getLong("ball_click_time", 0);
    }

    public static boolean getRefreshSetting(Context context) {
        return prefs(context).getBoolean("refresh_setting", true);
    }

    public static long getRefreshPeriod(Context context) {
        // Defaults to 60 * 60 * 1000 = 3,600,000 ms.
        return prefs(context).getLong("refresh_period", 60 * 60 * 1000L);
    }
}
