/*
 * Moves Robolectric's main looper and clock forward step by step until a test's condition holds,
 * so a test can wait on posted, delayed and background work.
 */
package com.obdera.chinaacc.ebook.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Waiting in a test for what the app does on the main looper, on its own threads and over the network. */
public final class Wait {

    private Wait() {
    }

    /**
     * Runs the main looper, its clock moving on 100 ms a step (delayed posts fall due, endless
     * animations don't run on), until the condition holds; fails the test after about 10 s.
     */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // 200 steps give 20 s of looper clock and at least 10 s of real sleep.
        for (int i = 0; i < 200; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after idle(), so work the looper has just run counts. A
            // condition that is already true still costs one step.
            if (condition.getAsBoolean()) {
                return;
            }
            // The real sleep gives the app's own threads and sockets time, because they don't
            // follow the shadow clock.
            Thread.sleep(50);
        }
        throw new AssertionError("timed out: still not so after 10 s");
    }
}
