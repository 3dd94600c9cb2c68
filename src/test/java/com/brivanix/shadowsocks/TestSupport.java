/*
 * Polls every 20 ms, up to 500 times (about 10 seconds), for a recorded broadcast with the given
 * action. On a match it idles the main looper so registered receivers handle it before the caller
 * asserts; otherwise it fails and lists what was sent. Any matching broadcast counts, including
 * one sent before the call.
 */
package com.brivanix.shadowsocks;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

/**
 * Waits for the broadcasts that network callbacks send from their own threads.
 */
public class TestSupport {

    public static void awaitBroadcast(String action) throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 500; i++) {
            for (Intent intent : shadowOf(application).getBroadcastIntents()) {
                if (action.equals(intent.getAction())) {
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
            Thread.sleep(20);
        }
        fail("no broadcast " + action + " in " + shadowOf(application).getBroadcastIntents());
    }
}
