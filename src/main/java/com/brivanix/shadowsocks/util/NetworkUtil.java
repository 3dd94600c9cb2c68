/*
 * Small view helpers: a temperature string with a separately sized number and degree sign, a
 * bitmap looked up by forecast icon code, and a check for a connected active network.
 */
package com.brivanix.shadowsocks.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

public class NetworkUtil {

    /**
     * The temperature with a degree sign, the number at numberSize dp and the sign at signSize dp.
     */
    public static SpannableString formatTemperature(int temperature, Context context, int numberSize, int signSize) {
        SpannableString text = new SpannableString(temperature + "°");
        // The sign is always the last char: for -5 the text is "-5°", sign is 2, the number spans
        // 0 to 2 and the sign spans 2 to 3.
        int sign = text.length() - 1;
        // The true flag makes the sizes dip, scaled by screen density.
        text.setSpan(new AbsoluteSizeSpan(numberSize, true), 0, sign, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new AbsoluteSizeSpan(signSize, true), sign, sign + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /**
     * The drawable named after a forecast icon code: "partly-cloudy-day" is no_partly_cloudy_day.
     */
    public static Bitmap getWeatherIcon(Context context, String iconCode) {
        // Dashes become underscores and "no_" is prefixed; getIdentifier returns 0 when no
        // drawable has that name.
        int id = context.getResources().getIdentifier("no_" + iconCode.replace('-', '_'), "drawable",
                context.getPackageName());
        return BitmapFactory.decodeResource(context.getResources(), id);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable; a network that exists but is
        // not connected also gives false.
        return info != null && info.isConnected();
    }
}
