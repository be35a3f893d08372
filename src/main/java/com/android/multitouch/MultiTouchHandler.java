package com.android.multitouch;

import android.view.MotionEvent;
import android.view.View;

/**
 * Moves the touched view with one finger, and pinch-scales and rotates it with two. The result
 * goes into the view's own translation, scale and rotation, and a new handler starts from whatever
 * transform the view already has. Each of the three flags switches its part off on its own; all
 * start enabled. The callback may be null.
 */
public class MultiTouchHandler implements View.OnTouchListener {
    private final MultiTouchCallback callback;
    private boolean scaleEnabled = true;
    private boolean rotateEnabled = true;
    private boolean translateEnabled = true;
    /**
     * Pointers used by the last move, 0 after any down or up so the next move only takes new
     * reference values. Positions are in the parent's coordinates.
     */
    private int lastCount;
    private float lastX;
    private float lastY;
    private float lastSpan;
    private float lastAngle;

    public MultiTouchHandler(MultiTouchCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The callback sees the event first, so flags it changes on a down govern this gesture.
        if (callback != null) {
            callback.onViewTouched(view, event);
        }
        if (event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            lastCount = 0;
            return true;
        }
        // Event coordinates are local to the transformed view. Mapping them through the view's
        // matrix gives parent coordinates, so changing the transform does not feed back.
        int count = Math.min(event.getPointerCount(), 2);
        float[] points = new float[4];
        for (int i = 0; i < count; i++) {
            points[i * 2] = event.getX(i);
            points[i * 2 + 1] = event.getY(i);
        }
        view.getMatrix().mapPoints(points);
        float x = (points[0] + points[(count - 1) * 2]) / 2f;
        float y = (points[1] + points[(count - 1) * 2 + 1]) / 2f;
        float dx = points[2] - points[0];
        float dy = points[3] - points[1];
        float span = (float) Math.hypot(dx, dy);
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        if (count == lastCount) {
            if (isTranslateEnabled()) {
                view.setTranslationX(view.getTranslationX() + x - lastX);
                view.setTranslationY(view.getTranslationY() + y - lastY);
            }
            if (count == 2 && isScaleEnabled() && lastSpan > 0f) {
                float factor = span / lastSpan;
                view.setScaleX(view.getScaleX() * factor);
                view.setScaleY(view.getScaleY() * factor);
            }
            if (count == 2 && isRotateEnabled()) {
                view.setRotation(view.getRotation() + angle - lastAngle);
            }
        }
        lastCount = count;
        lastX = x;
        lastY = y;
        lastSpan = span;
        lastAngle = angle;
        return true;
    }

    public boolean isScaleEnabled() {
        return scaleEnabled;
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
    }

    public boolean isRotateEnabled() {
        return rotateEnabled;
    }

    public void setRotateEnabled(boolean rotateEnabled) {
        this.rotateEnabled = rotateEnabled;
    }

    public boolean isTranslateEnabled() {
        return translateEnabled;
    }

    public void setTranslateEnabled(boolean translateEnabled) {
        this.translateEnabled = translateEnabled;
    }
}
