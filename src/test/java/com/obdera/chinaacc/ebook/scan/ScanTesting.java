package com.obdera.chinaacc.ebook.scan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obdera.chinaacc.ebook.app.entity.PageExtra;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Small helpers of the scan tests: the signed-in member and waiting for the stand-in server. */
final class ScanTesting {

    static final String UID = "100001";

    private ScanTesting() {
    }

    static void signIn() {
        PageExtra.setReadingActive(true);
        PageExtra.setBookId(UID);
        PageExtra.setSectionId("student");
    }

    static void signOut() {
        PageExtra.setReadingActive(false);
    }

    /** Runs the main looper until the condition holds (up to 5 s of network time). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the stand-in server");
            }
            Thread.sleep(20);
        }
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
