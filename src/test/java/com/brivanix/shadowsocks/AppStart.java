/*
 * Runs the app's start in Robolectric with native graphics on a 360 by 900 dp screen and reports
 * what the weather screen showed. Robolectric only records startService calls, so the loop builds
 * and starts each recorded service itself. It then idles the main looper so that posted work and
 * broadcasts run, and sleeps so that background threads can make progress. It stops as soon as
 * data_layout is visible or after 30 s, and prints and saves the screen either way.
 */
package com.brivanix.shadowsocks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivanix.shadowsocks.activity.SplashActivity;
import com.brivanix.vpn4.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.StubServer;

/**
 * The start, outside the test suite: launches SplashActivity as the launcher would, with the stub
 * server running, starts the services it asks for, runs the main looper until the weather shows or
 * 30 s pass, then prints the weather screen's texts and saves it as target/weather.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer.start();
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View dataLayout = activity.findViewById(R.id.data_layout);
        long deadline = System.currentTimeMillis() + 30000;
        while (dataLayout.getVisibility() != View.VISIBLE && System.currentTimeMillis() < deadline) {
            Intent intent;
            // Each pass drains all recorded starts, so services started by other services also
            // run.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // create and then startCommand, with flags 0 and start id 1, mirror the way the
                // system starts a service.
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            }
            // Runs the queued main-looper work, including broadcasts sent from other threads.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        printTexts(dataLayout);
        // The decor view covers the whole window, so the picture shows the full screen.
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if target does
        // not exist.
        try (FileOutputStream out = new FileOutputStream("target/weather.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/weather.png");
    }

    private void printTexts(View view) {
        if (view instanceof TextView) {
            // Each text is printed after its view's id entry name.
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
