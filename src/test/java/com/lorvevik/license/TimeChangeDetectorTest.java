/*
 * Checks that TimeChangeDetector.getRealTime gives a time near the wall clock on first use and
 * then moves with the device's uptime clock. After a shutdown broadcast it must anchor afresh to
 * the current time.
 */
package com.lorvevik.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;


import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class TimeChangeDetectorTest {

    @Test
    public void keepsBootMomentPlusUptimeUntilShutdown() {
        Application app = RuntimeEnvironment.getApplication();

        long before = System.currentTimeMillis();
        // The first read must fall between the wall-clock readings taken just before and just
        // after it.
        long first = TimeChangeDetector.getRealTime(app);
        assertTrue(first >= before && first <= System.currentTimeMillis());

        // Advancing the system clock by one hour must move the result by exactly 3,600,000 ms from
        // the first reading.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        assertEquals(first + 3600000, TimeChangeDetector.getRealTime(app));

        // Delivered through the manifest's registration, as the system sends it.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // Runs the queued broadcast delivery so the receiver acts before the next read.
        shadowOf(Looper.getMainLooper()).idle();

        before = System.currentTimeMillis();
        // After shutdown the result is anchored again to the current wall-clock time, not carried
        // on from the earlier value.
        long anchored = TimeChangeDetector.getRealTime(app);
        assertTrue(anchored >= before && anchored <= System.currentTimeMillis());
    }
}
