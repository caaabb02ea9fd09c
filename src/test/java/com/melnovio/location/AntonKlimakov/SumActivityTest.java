/*
 * Checks through Robolectric that three speed fixes give the expected maximum, average and
 * speeding count on the summary screen. It then clears the static trip totals and relaunches, so
 * the same figures must be restored rather than kept in memory.
 */
package com.melnovio.location.AntonKlimakov;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SumActivityTest extends AppTestBase {

    /**
     * Opens the summary the way the app does. The menu click makes MainActivity start an intent,
     * which Robolectric records instead of launching, so the test pauses the caller and builds
     * SumActivity from that intent itself.
     */
    private static SumActivity openSummary(ActivityController<MainActivity> main) {
        shadowOf(main.get()).clickMenuItem(R.id.speed_settings);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        return Robolectric.buildActivity(SumActivity.class, intent).setup().get();
    }

    private static void assertTotals(SumActivity summary) {
        assertEquals("108 km/h", text(summary, R.id.textMaxSpeedSum));
        // the samples 72, 108 and 36
        assertEquals("72 km/h", text(summary, R.id.textAverageSpeedSum));
        assertEquals("1", text(summary, R.id.textNumberSpeeding));
    }

    @Test
    public void summaryShowsTheTripTotalsAndTheySurviveANewStart() {
        ActivityController<MainActivity> main = launch();
        fix(20);
        fix(30);
        fix(10);
        assertTotals(openSummary(main));
        main.stop().destroy();

        // a new process: the totals come back from the preferences
        MainActivity.maxSpeedTrip = 0;
        // Static fields outlive the destroyed activity in this JVM, so zeroing them makes the
        // second check depend on stored values.
        MainActivity.countMoreSpeed = 0;
        assertTotals(openSummary(launch()));
    }
}
