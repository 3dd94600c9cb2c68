/*
 * Stand-in for the ad service's AdHelper: only the members this app calls. loadNative makes a slot
 * ready with a plain placeholder view, which getNativeView hands out once.
 */
package com.bestgo.adsplugin.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class AdHelper {
    private static AdHelper instance;
    private final Context context;
    private final Map<Integer, View> nativeViews = new HashMap<>();

    private AdHelper(Context context) {
        this.context = context;
    }

    public static synchronized AdHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AdHelper(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isNativeReady(int slot) {
        return nativeViews.containsKey(slot);
    }

    public View getNativeView(int slot) {
        return nativeViews.remove(slot);
    }

    public void loadNative(int slot) {
        TextView view = new TextView(context);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(120, 120, 120));
        view.setMinHeight(120);
        nativeViews.put(slot, view);
    }
}
