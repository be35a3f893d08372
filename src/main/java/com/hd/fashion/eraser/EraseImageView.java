package com.hd.fashion.eraser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a bitmap and erases it by touch. The bitmap given is kept as the original; erasing works
 * on a mutable copy whose erased pixels are transparent.
 * Modes: 0 nothing, 101 manual erase (a circle of radius around the brush point), 102 restore
 * (the original's pixels come back under the brush), 103 auto erase (when the finger lifts, the
 * area around the brush point whose colour is within threshold of the colour there is erased).
 * The brush point is offset pixels above the finger, so the finger does not hide it; radius and
 * offset are screen pixels, divided by the zoom scale. Each stroke or auto erase is one undo step.
 */
public class EraseImageView extends ImageView {

    /** Told whenever undo or redo becomes possible or impossible; may be called on any thread. */
    public interface UndoRedoListener {
        void onUndoStateChanged(boolean active);

        void onRedoStateChanged(boolean active);
    }

    private static final int MODE_MANUAL = 101;
    private static final int MODE_RESTORE = 102;
    private static final int MODE_AUTO = 103;

    private Bitmap original;
    private Bitmap working;
    private Canvas workCanvas;
    private int eraseMode;
    private boolean eraseEnabled;
    // Defaults match the seek bars' initial positions: radius 30, offset +200, threshold 30.
    private int radius = 30;
    private int offset = 200;
    private int threshold = 30;
    private float zoomScale = 1f;
    private UndoRedoListener undoRedoListener;
    private final List<Stroke> undoList = new ArrayList<>();
    private final List<Stroke> redoList = new ArrayList<>();
    private Stroke current;
    private float touchX, touchY;
    private boolean cursorShown;
    private final Paint brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix inverse = new Matrix();
    private final PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private final PorterDuffXfermode restoreMode = new PorterDuffXfermode(PorterDuff.Mode.SRC);

    /** One undo step: the mode, brush radius and threshold it used and its points (bitmap pixels). */
    private static final class Stroke {
        final int mode;
        final float radius;
        final int threshold;
        float[] points = new float[16];
        int size;

        Stroke(int mode, float radius, int threshold) {
            this.mode = mode;
            this.radius = radius;
            this.threshold = threshold;
        }

        void add(float x, float y) {
            if (size + 2 > points.length) {
                float[] grown = new float[points.length * 2];
                System.arraycopy(points, 0, grown, 0, size);
                points = grown;
            }
            points[size++] = x;
            points[size++] = y;
        }
    }

    public EraseImageView(Context context) {
        this(context, null);
    }

    public EraseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
        brushPaint.setStrokeJoin(Paint.Join.ROUND);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setStrokeWidth(3f);
        cursorPaint.setColor(Color.RED);
    }

    /** Keeps bm as the original and shows an editable copy of it; the history is cleared. */
    @Override
    public void setImageBitmap(Bitmap bm) {
        original = bm;
        working = bm == null ? null : bm.copy(Bitmap.Config.ARGB_8888, true);
        workCanvas = working == null ? null : new Canvas(working);
        undoList.clear();
        redoList.clear();
        super.setImageBitmap(working);
    }

    public void setEraseEnabled(boolean enabled) {
        eraseEnabled = enabled;
    }

    public void setEraseMode(int mode) {
        eraseMode = mode;
    }

    public int getEraseMode() {
        return eraseMode;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getRadiusErase() {
        return radius;
    }

    public void setOffsetErase(int offset) {
        this.offset = offset;
    }

    public int getOffsetErase() {
        return offset;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setZoomScale(float scale) {
        zoomScale = scale;
    }

    public void setUndoRedoListener(UndoRedoListener listener) {
        undoRedoListener = listener;
    }

    /** Takes back the last step: the copy is rebuilt from the original and the remaining steps. */
    public void undo() {
        if (undoList.isEmpty() || working == null) {
            return;
        }
        redoList.add(undoList.remove(undoList.size() - 1));
        working.eraseColor(Color.TRANSPARENT);
        workCanvas.drawBitmap(original, 0, 0, null);
        for (Stroke stroke : undoList) {
            apply(stroke, 0);
        }
        historyChanged();
    }

    public void redo() {
        if (redoList.isEmpty() || working == null) {
            return;
        }
        Stroke stroke = redoList.remove(redoList.size() - 1);
        apply(stroke, 0);
        undoList.add(stroke);
        historyChanged();
    }

    /** A copy of the current image; erased pixels are transparent. Safe to call off the UI thread. */
    public Bitmap getFinalBitmap() {
        return working == null ? null : working.copy(Bitmap.Config.ARGB_8888, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Disabled or in mode 0 the touch is left to the parent (the zoom handler).
        if (!eraseEnabled || eraseMode == 0 || working == null) {
            return false;
        }
        touchX = event.getX();
        touchY = event.getY();
        cursorShown = true;
        // View pixels to bitmap pixels, through the inverse of the image's draw matrix.
        float[] p = {touchX - getPaddingLeft(), touchY - offset / zoomScale - getPaddingTop()};
        getImageMatrix().invert(inverse);
        inverse.mapPoints(p);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                current = new Stroke(eraseMode, inverse.mapRadius(radius / zoomScale), threshold);
                current.add(p[0], p[1]);
                if (eraseMode != MODE_AUTO) {
                    apply(current, 0);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null && current.mode != MODE_AUTO) {
                    current.add(p[0], p[1]);
                    apply(current, current.size - 4);
                } else if (current != null) {
                    current.points[0] = p[0];
                    current.points[1] = p[1];
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (current != null) {
                    if (current.mode == MODE_AUTO) {
                        current.points[0] = p[0];
                        current.points[1] = p[1];
                        apply(current, 0);
                    }
                    undoList.add(current);
                    redoList.clear();
                    current = null;
                    historyChanged();
                }
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (eraseEnabled && eraseMode != 0 && cursorShown) {
            float y = touchY - offset / zoomScale;
            canvas.drawCircle(touchX, y, radius / zoomScale, cursorPaint);
            canvas.drawLine(touchX, touchY, touchX, y, cursorPaint);
        }
    }

    /**
     * Draws a stroke on the copy from point index from (in floats) on: a dot at the first point,
     * then round-capped lines. Manual clears the pixels, restore copies the original's back.
     */
    private void apply(Stroke stroke, int from) {
        if (stroke.mode == MODE_AUTO) {
            autoErase(Math.round(stroke.points[0]), Math.round(stroke.points[1]), stroke.threshold);
            return;
        }
        if (stroke.mode == MODE_RESTORE) {
            brushPaint.setXfermode(restoreMode);
            brushPaint.setShader(new BitmapShader(original, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        } else {
            brushPaint.setXfermode(clearMode);
            brushPaint.setShader(null);
        }
        float[] pts = stroke.points;
        if (from == 0) {
            brushPaint.setStyle(Paint.Style.FILL);
            workCanvas.drawCircle(pts[0], pts[1], stroke.radius, brushPaint);
        }
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeWidth(stroke.radius * 2);
        for (int i = Math.max(from, 0); i + 3 < stroke.size; i += 2) {
            workCanvas.drawLine(pts[i], pts[i + 1], pts[i + 2], pts[i + 3], brushPaint);
        }
    }

    /**
     * Clears the connected area around (x, y) whose pixels differ from the colour at (x, y) by at
     * most threshold in each of red, green and blue. Already transparent pixels bound the area.
     */
    private void autoErase(int x, int y, int threshold) {
        int w = working.getWidth();
        int h = working.getHeight();
        if (x < 0 || y < 0 || x >= w || y >= h) {
            return;
        }
        int[] pixels = new int[w * h];
        working.getPixels(pixels, 0, w, 0, 0, w, h);
        int seed = pixels[y * w + x];
        if (Color.alpha(seed) == 0) {
            return;
        }
        int[] stack = new int[w * h];
        int top = 0;
        pixels[y * w + x] = 0;
        stack[top++] = y * w + x;
        while (top > 0) {
            int i = stack[--top];
            int px = i % w;
            int[] next = {px > 0 ? i - 1 : -1, px < w - 1 ? i + 1 : -1, i - w, i + w};
            for (int n : next) {
                if (n >= 0 && n < pixels.length && similar(pixels[n], seed, threshold)) {
                    pixels[n] = 0;
                    stack[top++] = n;
                }
            }
        }
        working.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    private static boolean similar(int color, int seed, int threshold) {
        return Color.alpha(color) != 0
                && Math.abs(Color.red(color) - Color.red(seed)) <= threshold
                && Math.abs(Color.green(color) - Color.green(seed)) <= threshold
                && Math.abs(Color.blue(color) - Color.blue(seed)) <= threshold;
    }

    private void historyChanged() {
        if (undoRedoListener != null) {
            undoRedoListener.onUndoStateChanged(!undoList.isEmpty());
            undoRedoListener.onRedoStateChanged(!redoList.isEmpty());
        }
    }
}
