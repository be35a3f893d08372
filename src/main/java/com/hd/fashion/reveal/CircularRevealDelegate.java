package com.hd.fashion.reveal;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Reveal state and drawing for a CircularRevealWidget layout. The layout's own draw is replaced
 * by draw(Canvas): background and children are drawn clipped to the reveal circle, the scrim
 * colour is laid over the circle while a reveal runs, and the overlay drawable is drawn centred
 * on the circle's centre. Without a RevealInfo the layout is drawn whole.
 */
public class CircularRevealDelegate {
    private final ViewGroup view;
    private final Path revealPath = new Path();
    private final Paint scrimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CircularRevealWidget.RevealInfo revealInfo;
    private Drawable overlayDrawable;
    private int scrimColor = Color.TRANSPARENT;
    private boolean revealing;

    public CircularRevealDelegate(ViewGroup view) {
        this.view = view;
    }

    public void draw(Canvas canvas) {
        if (revealInfo == null) {
            drawContent(canvas);
            return;
        }
        int save = canvas.save();
        revealPath.reset();
        revealPath.addCircle(revealInfo.centerX, revealInfo.centerY, revealInfo.radius,
                Path.Direction.CW);
        canvas.clipPath(revealPath);
        drawContent(canvas);
        // The scrim tints the revealed circle only while the animation runs.
        if (revealing && Color.alpha(scrimColor) != 0) {
            scrimPaint.setColor(scrimColor);
            canvas.drawCircle(revealInfo.centerX, revealInfo.centerY, revealInfo.radius,
                    scrimPaint);
        }
        canvas.restoreToCount(save);
        if (overlayDrawable != null) {
            if (overlayDrawable.getBounds().isEmpty()) {
                overlayDrawable.setBounds(0, 0, overlayDrawable.getIntrinsicWidth(),
                        overlayDrawable.getIntrinsicHeight());
            }
            save = canvas.save();
            canvas.translate(revealInfo.centerX - overlayDrawable.getBounds().width() / 2f,
                    revealInfo.centerY - overlayDrawable.getBounds().height() / 2f);
            overlayDrawable.draw(canvas);
            canvas.restoreToCount(save);
        }
    }

    /**
     * What FrameLayout would draw: the background, then each visible child at its position with
     * its own transform and alpha.
     */
    private void drawContent(Canvas canvas) {
        Drawable background = view.getBackground();
        if (background != null) {
            background.setBounds(0, 0, view.getWidth(), view.getHeight());
            background.draw(canvas);
        }
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) continue;
            int save = canvas.save();
            canvas.translate(child.getLeft() - view.getScrollX(), child.getTop() - view.getScrollY());
            canvas.concat(child.getMatrix());
            if (child.getAlpha() < 1f) {
                canvas.saveLayerAlpha(0, 0, child.getWidth(), child.getHeight(),
                        Math.round(child.getAlpha() * 255));
            }
            child.draw(canvas);
            canvas.restoreToCount(save);
        }
    }

    public Drawable getOverlayDrawable() {
        return overlayDrawable;
    }

    public void setOverlayDrawable(Drawable drawable) {
        overlayDrawable = drawable;
        view.invalidate();
    }

    public int getScrimColor() {
        return scrimColor;
    }

    public void setScrimColor(int color) {
        scrimColor = color;
        view.invalidate();
    }

    /** A copy, so the caller cannot change the circle in place; null when none is set. */
    public CircularRevealWidget.RevealInfo getRevealInfo() {
        return revealInfo == null ? null : new CircularRevealWidget.RevealInfo(revealInfo);
    }

    /** Copies the values: the animator's evaluator hands the same instance every frame. */
    public void setRevealInfo(CircularRevealWidget.RevealInfo info) {
        revealInfo = info == null ? null : new CircularRevealWidget.RevealInfo(info);
        view.invalidate();
    }

    /**
     * Opaque only when nothing is cut away (no reveal circle), the background is opaque and the
     * view is fully visible, as FrameLayout itself decides.
     */
    public boolean isOpaque() {
        Drawable background = view.getBackground();
        return revealInfo == null && background != null
                && background.getOpacity() == PixelFormat.OPAQUE && view.getAlpha() >= 1f;
    }

    public void onRevealStart() {
        revealing = true;
        view.invalidate();
    }

    public void onRevealEnd() {
        revealing = false;
        view.invalidate();
    }
}
