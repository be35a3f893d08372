package com.hd.fashion.util;

import android.os.SystemClock;

/**
 * One time window for the whole app: start(millis) opens it, isActive() is true until it has
 * passed. The splash screen uses it for its "press back again to exit" window.
 */
public class ClickThrottle {
    private static long activeUntil;

    public static boolean isActive() {
        return SystemClock.uptimeMillis() < activeUntil;
    }

    public static void start(long millis) {
        activeUntil = SystemClock.uptimeMillis() + millis;
    }
}
