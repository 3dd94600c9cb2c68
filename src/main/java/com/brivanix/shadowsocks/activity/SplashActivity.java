/*
 * Hosts a weather fragment and a settings fragment in two containers and shows one at a time,
 * switching with the two buttons. On start it opens the tab named by the intent and starts
 * RemindService. When the auto_connect preference is set, it also starts locating. As
 * SettingsFragment's listener it shows an about dialog with the version name and posts or cancels
 * a notification built from the cached forecast JSON and city. It also starts MyLocationService
 * when auto-connect is switched on.
 */
package com.brivanix.shadowsocks.activity;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.brivanix.shadowsocks.ShadowsocksApplication;
import com.brivanix.shadowsocks.entity.WeatherDataBean;
import com.brivanix.shadowsocks.fragment.SettingsFragment;
import com.brivanix.shadowsocks.fragment.WeatherFragment;
import com.brivanix.shadowsocks.service.MyLocationService;
import com.brivanix.shadowsocks.service.RemindService;
import com.brivanix.shadowsocks.util.PrefsStore;
import com.brivanix.vpn4.R;
import com.google.gson.Gson;

/**
 * The launcher: a weather tab and a settings tab, a button for each. The "tab" extra names the tab
 * to open, weather by default.
 */
public class SplashActivity extends FragmentActivity implements SettingsFragment.SettingsListener,
        View.OnClickListener {
    private View weatherTab;
    private View settingsTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        weatherTab = findViewById(R.id.weather_container);
        settingsTab = findViewById(R.id.settings_container);
        findViewById(R.id.weather_button).setOnClickListener(this);
        findViewById(R.id.settings_button).setOnClickListener(this);
        // Fragments are added only on a fresh start; after recreation the fragment managers
        // restore them, and adding them again would stack duplicates.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.weather_container, new WeatherFragment()).commit();
            getFragmentManager().beginTransaction().add(R.id.settings_container, new SettingsFragment()).commit();
        }
        // A missing extra is null, which showTab treats as the weather tab.
        showTab(getIntent().getStringExtra("tab"));
        startService(new Intent(this, RemindService.class));
        // This reads the separate UI_PREFERENCE file, not the PrefsStore file; a false or absent
        // value starts nothing.
        if (getSharedPreferences("UI_PREFERENCE", MODE_PRIVATE).getBoolean("auto_connect", false)) {
            setAutoConnect(true);
        }
    }

    private void showTab(String tab) {
        // Anything other than exactly "settings", null included, shows the weather tab, so exactly
        // one container is visible after each call.
        boolean settings = "settings".equals(tab);
        weatherTab.setVisibility(settings ? View.GONE : View.VISIBLE);
        settingsTab.setVisibility(settings ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons have this listener, so any id other than settings_button means the
        // weather button.
        showTab(v.getId() == R.id.settings_button ? "settings" : "weather");
    }

    @Override
    public void showAbout() {
        // If the package lookup fails, the dialog still shows, with a blank version.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ShadowsocksApplication.handleException(e);
        }
        new AlertDialog.Builder(this).setTitle(R.string.app_name)
                .setMessage(getString(R.string.version, version))
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Posts, or cancels, a notification with the cached city and current temperature.
     */
    @Override
    public void setNotification(boolean show) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (!show) {
            // Posting uses the same id 1, so cancelling removes the posted notification and
            // posting again replaces it.
            manager.cancel(1);
            return;
        }
        // The channel is created before each post because the builder below names it; low
        // importance keeps it silent.
        manager.createNotificationChannel(new NotificationChannel("weather", getString(R.string.app_name),
                NotificationManager.IMPORTANCE_LOW));
        WeatherDataBean weather = new Gson().fromJson(PrefsStore.getWeatherJson(this), WeatherDataBean.class);
        // The temperature is cut to an int, not rounded: 21.7 becomes "21°" and -3.6 becomes
        // "-3°". With no cached forecast or no current block the text is empty.
        String temperature = weather == null || weather.getCurrently() == null ? ""
                : (int) weather.getCurrently().getTemperature() + "°";
        manager.notify(1, new Notification.Builder(this, "weather").setSmallIcon(R.drawable.no_clear_day)
                .setContentTitle(PrefsStore.getCityName(this)).setContentText(temperature).build());
    }

    /**
     * Switched on, it locates now.
     */
    @Override
    public void setAutoConnect(boolean autoConnect) {
        // Turning it off does nothing here, and no service is stopped.
        if (autoConnect) {
            startService(new Intent(this, MyLocationService.class).putExtra("request", true));
        }
    }
}
