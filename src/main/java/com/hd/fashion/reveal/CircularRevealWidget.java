package com.hd.fashion.reveal;

import android.animation.TypeEvaluator;
import android.graphics.drawable.Drawable;
import android.util.Property;

/**
 * A view that can be revealed through a circle. The circle is its RevealInfo; animating that
 * value (see RevealAnimationUtils) grows or shrinks the visible part.
 */
public interface CircularRevealWidget {

    int getCircularRevealScrimColor();

    /** Colour drawn over the revealed circle while a reveal runs. */
    void setCircularRevealScrimColor(int color);

    /** A copy of the current circle, or null when none is set. */
    RevealInfo getRevealInfo();

    /** The values are copied; null removes the circle, so the whole view is drawn. */
    void setRevealInfo(RevealInfo revealInfo);

    void onRevealStart();

    void onRevealEnd();

    /** Drawn centred on the circle's centre, over the content. */
    void setCircularRevealOverlayDrawable(Drawable drawable);

    /**
     * Centre and radius of the reveal circle, in the view's own pixels.
     */
    class RevealInfo {
        public float centerX;
        public float centerY;
        public float radius;

        public RevealInfo(float centerX, float centerY, float radius) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.radius = radius;
        }

        public RevealInfo(RevealInfo other) {
            this(other.centerX, other.centerY, other.radius);
        }
    }

    /**
     * The animatable property: get and set go through the widget's getRevealInfo/setRevealInfo.
     */
    final class RevealProperties extends Property<CircularRevealWidget, RevealInfo> {
        public static final Property<CircularRevealWidget, RevealInfo> REVEAL_INFO =
                new RevealProperties();

        private RevealProperties() {
            super(RevealInfo.class, "revealInfo");
        }

        @Override
        public RevealInfo get(CircularRevealWidget widget) {
            return widget.getRevealInfo();
        }

        @Override
        public void set(CircularRevealWidget widget, RevealInfo value) {
            widget.setRevealInfo(value);
        }
    }

    /**
     * Moves centre and radius linearly from the start circle to the end circle. One instance of
     * RevealInfo is reused for every frame; the widget copies what it is given.
     */
    final class RevealEvaluators implements TypeEvaluator<RevealInfo> {
        public static final TypeEvaluator<RevealInfo> REVEAL_INFO_EVALUATOR =
                new RevealEvaluators();

        private final RevealInfo value = new RevealInfo(0f, 0f, 0f);

        private RevealEvaluators() {
        }

        @Override
        public RevealInfo evaluate(float fraction, RevealInfo start, RevealInfo end) {
            value.centerX = start.centerX + fraction * (end.centerX - start.centerX);
            value.centerY = start.centerY + fraction * (end.centerY - start.centerY);
            value.radius = start.radius + fraction * (end.radius - start.radius);
            return value;
        }
    }
}
