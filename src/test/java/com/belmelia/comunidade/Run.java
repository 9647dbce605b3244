package com.belmelia.comunidade;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Drives the app's screens in tests: simulated time on the main looper, real time for the
 * replacement server's answers (DataComm threads).
 */
public final class Run {

    /**
     * Grants the location permission (HostApp already dropped what earlier tests left).
     */
    public static void fresh() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Runs the main looper 500 ms per step until the condition holds; fails after the steps.
     */
    public static void until(BooleanSupplier condition, int steps) throws InterruptedException {
        for (int i = 0; i < steps && !condition.getAsBoolean(); i++)
            step();
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * The next activity the app starts, waiting at most that many steps; null if none.
     */
    public static Intent nextActivity(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            step();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null)
                return next;
        }
        return null;
    }

    public static void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(50);
    }
}
