/*
 * Opens the stopwatch through FromStartPage and drives it by touching the start button and
 * clicking lap and reset. Time is simulated by advancing the paused main looper's clock, so the
 * counter's periodic updates run without real waiting. The test checks the running and stopped
 * counter, the lap list on the second pager page, and that reset clears both.
 */
package org.test.flashtest.stopwatch;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.test.flashtest.stopwatch.fragments.LapTimesFragment;

import java.time.Duration;

import tools.FromStartPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stopwatch that the start page opens: start, lap, stop, reset. */
@RunWith(RobolectricTestRunner.class)
public class StopwatchTest {

    /**
     * Sends a down and an up at the same instant at point (1, 1), then idles the main looper so
     * the work posted by the touch runs.
     */
    private static void touch(View button) {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void runFor(long millis) {
        // idleFor moves the looper's clock forward by millis and runs every task that falls due in
        // that span, as if that much time had passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startLapStopAndReset() {
        UltimateStopwatchActivity watch = FromStartPage.open(31, UltimateStopwatchActivity.class).get();
        TextView counter = watch.findViewById(R.id.counter_text);
        TextView start = watch.findViewById(R.id.startButton);
        View lap = watch.findViewById(R.id.saveButton);
        View reset = watch.findViewById(R.id.resetButton);
        assertFalse(reset.isEnabled());

        touch(start);
        assertEquals(watch.getString(R.string.stwa_pause), start.getText().toString());
        runFor(1500);
        // After 1500 ms the counter shows one whole second; only the "00:00:01." prefix is
        // checked, not the fraction.
        assertTrue(counter.getText().toString(), counter.getText().toString().startsWith("00:00:01."));

        // a lap: the lap page shows it
        lap.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = watch.findViewById(R.id.stwa_pager);
        // A lap switches the pager to page 1, the lap page.
        assertEquals(1, pager.getCurrentItem());
        LapTimesFragment laps = null;
        // The last LapTimesFragment found among the fragments is the one used.
        for (Fragment fragment : watch.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LapTimesFragment) {
                laps = (LapTimesFragment) fragment;
            }
        }
        assertEquals(1, laps.getListAdapter().getCount());
        assertTrue(laps.getListAdapter().getItem(0).toString(), laps.getListAdapter().getItem(0).toString().startsWith("Lap 1 00:00:01."));

        // back on the watch's page; stopped, the time stands still
        pager.setCurrentItem(0);
        // 1500 ms plus these 500 ms make 2000 ms of running, so the stopped counter starts with
        // "00:00:02.".
        runFor(500);
        touch(start);
        assertEquals(watch.getString(R.string.stwa_start), start.getText().toString());
        String stopped = counter.getText().toString();
        assertTrue(stopped, stopped.startsWith("00:00:02."));
        // Two more seconds with the watch stopped must leave the text unchanged.
        runFor(2000);
        assertEquals(stopped, counter.getText().toString());

        // reset: back to zero, the laps are gone
        reset.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:00:00.00", counter.getText().toString());
        assertFalse(reset.isEnabled());
        // The lap page is shown again and the looper idled, so the earlier fragment's adapter
        // reflects the reset.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, laps.getListAdapter().getCount());
    }
}
