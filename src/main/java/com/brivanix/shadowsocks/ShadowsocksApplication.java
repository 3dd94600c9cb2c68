/*
 * The Application class; its only member logs caught exceptions with their stack trace at error
 * level.
 */
package com.brivanix.shadowsocks;

import android.app.Application;
import android.util.Log;

public class ShadowsocksApplication extends Application {

    /**
     * Logs an exception that the app catches and goes on from.
     */
    public static void handleException(Throwable e) {
        Log.e("ShadowsocksApplication", "handled exception", e);
    }
}
