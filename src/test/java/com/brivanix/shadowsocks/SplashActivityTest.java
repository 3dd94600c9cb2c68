/*
 * Robolectric checks of SplashActivity's launch: which panels show, which services start, and how
 * the settings fragment's notification and about entries behave. Started services are taken from
 * the shadow application's queue one at a time. The asserts therefore follow the order in which
 * the activity starts them.
 */
package com.brivanix.shadowsocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.TextView;

import com.brivanix.shadowsocks.activity.SplashActivity;
import com.brivanix.shadowsocks.service.MyLocationService;
import com.brivanix.shadowsocks.service.RemindService;
import com.brivanix.shadowsocks.util.PrefsStore;
import com.brivanix.vpn4.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();

    private String nextStartedService() {
        // getNextStartedService removes the entry it returns. It returns null when nothing is
        // queued, and then getComponent throws.
        return shadowOf(context).getNextStartedService().getComponent().getClassName();
    }

    @Test
    public void launchShowsWeatherStartsTheBallAndLocatesWithNothingCached() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.weather_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.settings_container).getVisibility());
        // With no cached forecast, the data layout stays invisible.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.data_layout).getVisibility());
        // RemindService is expected first, then MyLocationService, which locates because nothing
        // is cached.
        assertEquals(RemindService.class.getName(), nextStartedService());
        assertEquals(MyLocationService.class.getName(), nextStartedService());
        activity.findViewById(R.id.settings_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_container).getVisibility());
    }

    @Test
    public void tabExtraOpensSettingsAndAutoConnectLocates() {
        // The request time is made non-zero so that, going by the test's name, MyLocationService
        // starts because of the auto_connect flag. The flag is written with commit before launch.
        PrefsStore.saveWeatherRequestTime(context, 1);
        context.getSharedPreferences("UI_PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("auto_connect", true).commit();
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class,
                new Intent(context, SplashActivity.class).putExtra("tab", "settings")).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.weather_container).getVisibility());
        assertEquals(RemindService.class.getName(), nextStartedService());
        assertEquals(MyLocationService.class.getName(), nextStartedService());
    }

    @Test
    public void settingsReachTheActivity() {
        PrefsStore.saveCityName(context, "Tokyo");
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The settings fragment sits in the settings container, so it is found by that id.
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_container);
        Preference notification = settings.findPreference("notification");
        // The change listener is called directly with true. It must accept the change and post
        // notification 1, titled with the saved city.
        assertTrue(notification.getOnPreferenceChangeListener().onPreferenceChange(notification, true));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Tokyo", shadowOf(shadowOf(manager).getNotification(1)).getContentTitle());
        notification.getOnPreferenceChangeListener().onPreferenceChange(notification, false);
        // Switching off must cancel it and leave no notification.
        assertEquals(0, shadowOf(manager).size());
        Preference about = settings.findPreference("about");
        about.getOnPreferenceClickListener().onPreferenceClick(about);
        // The about entry must open a dialog, read back through Robolectric's record of the latest
        // one, that shows the version text.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 1.0", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
