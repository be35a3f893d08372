/*
 * A FrameLayout that hands its drawing, opacity and circular-reveal state (reveal info, scrim
 * colour, overlay drawable, start and end callbacks) to a CircularRevealDelegate built around the
 * view itself, so the reveal logic lives in the delegate and this class only forwards calls.
 */
package com.hd.fashion.reveal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;

/**
 * FrameLayout that supports a circular reveal animation by delegating its drawing and reveal
 * state to a helper.
 *
 */
public class CircularRevealFrameLayout  extends FrameLayout
        implements CircularRevealWidget {

    /**
     * Assigned only after super(context) returns, so it is null for any call that reaches this
     * view while FrameLayout is still being constructed.
     */
    private CircularRevealDelegate helper;

    public CircularRevealFrameLayout(Context context) {
        super(context);
        helper = new CircularRevealDelegate(this);
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void draw(Canvas canvas) {
        // A null helper means construction has not finished, so the plain FrameLayout drawing is
        // used instead.
        if (helper != null) {
            helper.draw(canvas);
        } else {
            super.draw(canvas);
        }
    }

    public Drawable getCircularRevealOverlayDrawable() {
        return helper.getOverlayDrawable();
    }

    @Override
    public int getCircularRevealScrimColor() {
        return helper.getScrimColor();
    }

    @Override
    public RevealInfo getRevealInfo() {
        return helper.getRevealInfo();
    }

    @Override
    public boolean isOpaque() {
        // Same null guard as draw: before the helper exists, opacity is whatever FrameLayout
        // reports.
        return helper != null ? helper.isOpaque() : super.isOpaque();
    }

    @Override
    public void onRevealEnd() {
        helper.onRevealEnd();
    }

    @Override
    public void onRevealStart() {
        helper.onRevealStart();
    }

    @Override
    public void setCircularRevealOverlayDrawable(Drawable drawable) {
        helper.setOverlayDrawable(drawable);
    }

    @Override
    public void setCircularRevealScrimColor(int color) {
        helper.setScrimColor(color);
    }

    @Override
    public void setRevealInfo(RevealInfo revealInfo) {
        helper.setRevealInfo(revealInfo);
    }
}
