/*
 * Two static helpers shared by the scan tests: later runs the main looper's clock forward, and
 * nextStarted takes the oldest started activity intent off the queue, giving null when none is
 * left.
 */
package com.obdera.chinaacc.ebook.scan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Small helpers of the scan tests: the clock and the screens started. */
final class ScanTesting {

    private ScanTesting() {
    }

    /** Lets the main looper's clock run on by ms (delayed posts fire). */
    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The next activity any screen started (oldest first). */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
