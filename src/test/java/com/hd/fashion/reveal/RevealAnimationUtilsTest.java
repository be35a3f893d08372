/*
 * Checks RevealAnimationUtils' animator and listener on a CircularRevealFrameLayout, then how that
 * layout draws its circle. setUp pauses the choreographer, so frames run only when advance() idles
 * the main looper. It also gives each test a 100x100 layout that appends "start" and "end" to
 * reported after the layout's own handling. The animator tests read getRevealInfo() midway and
 * after the 300 ms duration, and the drawing test samples rendered pixels.
 */
package com.hd.fashion.reveal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A circular reveal run on CircularRevealFrameLayout with RevealAnimationUtils' listener.
 * Legacy graphics: under native graphics the platform half of the reveal never ends here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class RevealAnimationUtilsTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with this list empty.
     */
    private final List<String> reported = new ArrayList<>();
    private CircularRevealFrameLayout layout;

    @Before
    public void setUp() {
        // Frames run only as the test moves the clock, so the reveal can be seen midway.
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new CircularRevealFrameLayout(activity) {
            @Override
            public void onRevealStart() {
                super.onRevealStart();
                reported.add("start");
            }

            @Override
            public void onRevealEnd() {
                super.onRevealEnd();
                reported.add("end");
            }
        };
        layout.setBackgroundColor(Color.BLUE);
        layout.setCircularRevealScrimColor(Color.RED);
        activity.setContentView(layout, new ViewGroup.LayoutParams(100, 100));
        // 100 ms is 7 frame steps, enough to measure, lay out and draw the layout before a test
        // runs.
        advance(100);
    }

    /** What README's "Library parts" example does. */
    @Test
    public void revealGrowsToEndRadiusReportingStartAndEnd() {
        layout.setRevealInfo(new CircularRevealWidget.RevealInfo(50, 50, 0));
        Animator reveal = RevealAnimationUtils.createRevealAnimator(layout, 50, 50, 80);
        reveal.addListener(RevealAnimationUtils.createRevealListener(layout));
        reveal.setDuration(300);
        reveal.start();
        // 150 ms runs 10 steps, or 160 ms, about half the 300 ms duration, so start has been
        // reported and end not yet.
        advance(150);
        assertEquals(Arrays.asList("start"), reported);
        float radius = layout.getRevealInfo().radius;
        assertTrue(radius > 0 && radius < 80);
        // That makes 560 ms in all, past the end, so end fires and the circle lands exactly on the
        // target.
        advance(400);
        assertEquals(Arrays.asList("start", "end"), reported);
        CircularRevealWidget.RevealInfo end = layout.getRevealInfo();
        assertEquals(50, end.centerX, 0);
        assertEquals(50, end.centerY, 0);
        assertEquals(80, end.radius, 0);
    }

    @Test
    public void cancelReportsEndWhereItStoppedAndStartCircleIsRequired() {
        // setUp sets no RevealInfo, so there is no start circle to animate from.
        try {
            RevealAnimationUtils.createRevealAnimator(layout, 50, 50, 80);
            fail("no start circle accepted");
        } catch (IllegalStateException expected) {
            // a RevealInfo must be set first
        }
        layout.setRevealInfo(new CircularRevealWidget.RevealInfo(0, 0, 10));
        Animator reveal = RevealAnimationUtils.createRevealAnimator(layout, 100, 100, 30);
        reveal.addListener(RevealAnimationUtils.createRevealListener(layout));
        reveal.setDuration(300);
        reveal.start();
        advance(150);
        reveal.cancel();
        assertEquals(Arrays.asList("start", "end"), reported);
        // Centre and radius move together along the way from the start circle to the end one.
        CircularRevealWidget.RevealInfo info = layout.getRevealInfo();
        assertTrue(info.centerX > 0 && info.centerX < 100);
        assertEquals(info.centerX, info.centerY, 0.01);
        // One fraction f moves all three values, giving a centre of 100f and a radius of 10 + 20f,
        // so radius = 10 + centerX / 5; f = 0.5 gives centre 50 and radius 20.
        assertEquals(10 + info.centerX / 5, info.radius, 0.01);
    }

    /** The circle clips the layout; the scrim covers it only between start and end. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawsCircleWithScrimOnlyWhileRevealing() {
        layout.setRevealInfo(new CircularRevealWidget.RevealInfo(50, 50, 30));
        layout.onRevealStart();
        // (50, 50) lies inside the radius-30 circle, so the red scrim shows there; (5, 5) is about
        // 64 px from the centre, outside the circle, so nothing is drawn at that point.
        assertEquals(Color.RED, draw().getPixel(50, 50));
        assertEquals(Color.TRANSPARENT, draw().getPixel(5, 5));
        layout.onRevealEnd();
        assertEquals(Color.BLUE, draw().getPixel(50, 50));
        // Without a RevealInfo nothing is clipped, so the corner shows the blue background.
        layout.setRevealInfo(null);
        assertEquals(Color.BLUE, draw().getPixel(5, 5));
    }

    /**
     * A new bitmap each call starts transparent, so pixels the layout leaves undrawn read as
     * Color.TRANSPARENT.
     */
    private Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Moves the clock in frame-sized steps, one frame each. */
    private static void advance(long ms) {
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }
}
