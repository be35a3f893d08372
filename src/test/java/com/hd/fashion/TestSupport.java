package com.hd.fashion;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared by the tests: the API server stand-in, and waiting for background work to post back. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Starts the API server stand-in once per test JVM on the port the app's setting names. The mark
     * is a system property because each Robolectric sandbox has its own copy of this class.
     */
    public static synchronized void startServer() {
        if (System.getProperty("test.apiServer") == null) {
            stubserver.ApiServer.start(8765, new File("stubs/server/data"));
            System.setProperty("test.apiServer", "1");
        }
    }

    /** Runs the main looper until the condition holds or ten seconds pass; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
