/*
 * Robolectric checks of RemindService's floating ball and of its weather refresh. The first test
 * shifts the default time zone so the local hour is 8 and starts the service. It then waits on the
 * main looper until the static RemindService.floatView is attached and taps it. It expects the tap
 * to open SplashActivity on the weather tab, save today as the removing time and detach the view.
 * checkShowTime must keep that view until the saved tap is a day old. The default zone is
 * process-wide, so restoreTimeZone puts the captured one back after each test.
 */
package com.brivanix.shadowsocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.brivanix.shadowsocks.activity.SplashActivity;
import com.brivanix.shadowsocks.service.RemindService;
import com.brivanix.shadowsocks.util.DateUtil;
import com.brivanix.shadowsocks.util.PrefsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RemindServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Read when JUnit builds the test instance, before setMorning changes the default, so this is
     * the zone to restore.
     */
    private final TimeZone timeZone = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(timeZone);
    }

    /**
     * Moves the clock's zone so that it is 8 o'clock, inside the morning window.
     */
    private static void setMorning() {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset in hours is ((8 - utcHour + 36) % 24) - 12, always in -12..11. The +36 keeps
        // the left side positive, since Java's % keeps the sign. At 20 UTC: (24 % 24) - 12 = -12,
        // and 20 - 12 = 8. At 3 UTC: (41 % 24) - 12 = 5, and 3 + 5 = 8.
        TimeZone.setDefault(new SimpleTimeZone(((8 - utcHour + 36) % 24 - 12) * 3600000, "morning"));
    }

    private static void tap(View view) {
        // A press and release at one point and one instant, sent through dispatchTouchEvent so the
        // view's own touch handling runs.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void morningBallOpensWeatherAndStaysAwayAfterItsTap() throws Exception {
        setMorning();
        // floatView is static and can still hold a view from an earlier test, so it is cleared
        // here; the wait below then sees only this service's view.
        RemindService.floatView = null;
        RemindService service = Robolectric.buildService(RemindService.class).create().startCommand(0, 1).get();
        // Up to 250 rounds of 20 ms, idling the main looper each round so work the service posted
        // can run. If time runs out, the checks below fail.
        for (int i = 0; i < 250 && (RemindService.floatView == null || !RemindService.floatView.isAttachedToWindow()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View ball = RemindService.floatView;
        assertTrue(ball.isAttachedToWindow());
        service.checkShowTime();
        // A ball that is already shown must be left in place, not made again.
        assertSame(ball, RemindService.floatView);

        tap(ball);
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("weather", opened.getStringExtra("tab"));
        assertEquals(DateUtil.formatDate(System.currentTimeMillis()), DateUtil.formatDate(PrefsStore.getRemovingTime(context)));
        // Lets the removal posted by the tap run before the detached check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ball.isAttachedToWindow());

        service.checkShowTime();
        // On the same day as the tap, no new ball is made.
        assertSame(ball, RemindService.floatView);

        // The next day, with the tap a day old, the ball shows again.
        PrefsStore.saveBallClickTime(context, System.currentTimeMillis() - 24 * 3600000L);
        service.checkShowTime();
        assertNotSame(ball, RemindService.floatView);
    }

    @Test
    public void creationRefreshesTheSavedLocationsWeather() throws Exception {
        StubServer.start();
        Robolectric.buildService(RemindService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        // Without a saved location, no weather request time is expected to be recorded.
        assertEquals(0, PrefsStore.getWeatherRequestTime(context));
        PrefsStore.saveIpLocation(context, 52.52, 13.405);
        Robolectric.buildService(RemindService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        // StubServer answers on another thread, so the success broadcast has to be waited for.
        TestSupport.awaitBroadcast("weather_success_action");
    }
}
