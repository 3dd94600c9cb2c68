/*
 * Writes usage events to the Android log at info level under the tag Analytics, joining the parts
 * with " / ", so sendEvent("weather", "refresh") logs "weather / refresh"; every caller shares one
 * instance.
 */
package com.brivanix.shadowsocks;

import android.content.Context;
import android.util.Log;

/**
 * Usage events. No analytics library is named, so each event is logged.
 */
public class Analytics {
    private static final Analytics instance = new Analytics();

    /**
     * The context is not used; each call returns the same object.
     */
    public static Analytics getInstance(Context context) {
        return instance;
    }

    public void sendEvent(String category, String action) {
        Log.i("Analytics", category + " / " + action);
    }

    public void sendEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }
}
